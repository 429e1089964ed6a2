/*
 * Stands in for a page's JavaScript, since Robolectric's WebView loads nothing. The constructor
 * fetches the last loaded URL over HTTP. run finds a named function's body in that text and
 * replays each TAHandler call in it by reflection on the object the SDK registered. answer does
 * the same for the function the SDK last invoked through a javascript: URL. Functions must start
 * with "function name() {", put each call on its own line and close with a brace alone on a line.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a page's side where Robolectric's WebView loads and runs nothing: the page the SDK loaded
 * is fetched from the stand-in as the WebView would, and a function of its script is played by
 * making its calls on the JavaScript interface object the SDK registered (one call a line:
 * TAHandler.name('text') or TAHandler.name(1, 2, 3, 4)).
 */
public final class PageScript {
    /**
     * MULTILINE makes ^ and $ match per line, so only lines holding a whole call match; group 1 is
     * the method name and group 2 the raw arguments.
     */
    private static final Pattern CALL = Pattern.compile("^TAHandler\\.(\\w+)\\((.*)\\);$", Pattern.MULTILINE);

    private final WebView webView;
    private final String page;

    /** Loads the page the web view was last given, from the stand-in; fails unless it is served. */
    public PageScript(WebView webView) throws Exception {
        this.webView = webView;
        // Only an http URL the server answers works, so the constructor must run while the page
        // itself, not a javascript: call, was the last thing loaded.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("page not served: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream; the buffer is never empty, so read
            // never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            page = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Plays a function of the page's script; returns its calls as the page would make them. */
    public List<String> run(String function) throws Exception {
        // The match is non-greedy up to the first newline followed by "}", so the body ends at the
        // first closing brace that starts a line; for example, "function onShow()
        // {\nTAHandler.close();\n}" gives "TAHandler.close();".
        Matcher body = Pattern.compile("function " + function + "\\(\\) \\{\n(.*?)\n\\}", Pattern.DOTALL).matcher(page);
        if (!body.find()) {
            throw new AssertionError("the page has no function " + function);
        }
        Object handler = shadowOf(webView).getJavascriptInterface("TAHandler");
        List<String> calls = new ArrayList<>();
        for (Matcher call = CALL.matcher(body.group(1)); call.find(); ) {
            String args = call.group(2);
            // No arguments give an empty array, and a quoted argument gives one string without its
            // quotes; otherwise the text is split on ", ", so "1, 2, 3, 4" gives four strings.
            Object[] values = args.isEmpty() ? new Object[0] : args.startsWith("'")
                    ? new Object[]{args.substring(1, args.length() - 1)} : Arrays.asList(args.split(", ")).toArray();
            for (Method method : handler.getClass().getMethods()) {
                // Methods are matched by name and argument count only, so every overload with that
                // count is invoked.
                if (method.getName().equals(call.group(1)) && method.getParameterCount() == values.length) {
                    for (int i = 0; i < values.length; i++) {
                        // A string becomes an Integer where the parameter is int; other parameters
                        // take the string as it is.
                        values[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf((String) values[i]) : values[i];
                    }
                    calls.add(call.group(0));
                    method.invoke(handler, values);
                }
            }
        }
        return calls;
    }

    /** Plays the function the SDK last called on the page (its javascript:name() load). */
    public List<String> answer() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        if (!url.startsWith("javascript:")) {
            throw new AssertionError("the page was not called: " + url);
        }
        // The name runs up to the first "(", so "javascript:onReward()" plays onReward.
        return run(url.substring("javascript:".length(), url.indexOf('(')));
    }
}
