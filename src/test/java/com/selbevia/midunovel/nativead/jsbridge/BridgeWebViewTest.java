/*
 * Drives the JavaScript bridge of BridgeWebView from its native side only, because Robolectric's
 * WebView runs no script. The tests play the URLs the bridge script would navigate to through the
 * WebViewClient the view installs, and then read back the last JavaScript the view evaluated. The
 * three tests cover a page-to-native call with its answer, a native-to-page call with its reply,
 * and the script injected once a page finishes loading.
 */
package com.selbevia.midunovel.nativead.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The bridge's native side: what it evaluates in the page, and what a message of the page does.
 * (Robolectric's WebView runs no script; the messages are those the bridge script sends.)
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {
    private BridgeWebView view;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BridgeWebView(activity);
    }

    private boolean navigate(String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private String evaluated() {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void thePagesCallReachesItsHandlerAndTheAnswerGoesBack() {
        view.registerHandler("greet", (data, function) -> {
            got.add(data);
            function.onCallBack("it's \\ done");
        });

        // The queue signal only makes the bridge ask the page for its queue; the queued messages
        // arrive with the next, return URL.
        assertTrue(navigate("yy://__QUEUE_MESSAGE__/"));
        assertEquals("WebViewJavascriptBridge._fetchQueue();", evaluated());
        // The queue is URI-encoded, and the "100%" must come back intact after decoding; the
        // second message names no registered handler and must be skipped without breaking the
        // first.
        assertTrue(navigate("yy://return/_fetchQueue/" + Uri.encode(
                "[{\"handlerName\":\"greet\",\"data\":{\"name\":\"100%\"},\"callbackId\":\"cb_1\"},{\"handlerName\":\"unknown\"}]")));

        assertEquals("[{\"name\":\"100%\"}]", got.toString());
        // The single backslash the handler answers becomes four: JSON doubles it, and escaping for
        // the single-quoted JS string doubles it again. The apostrophe gains a backslash, while
        // JSON's double quotes stay bare inside the single quotes.
        assertEquals("WebViewJavascriptBridge._handleMessageFromNative('{\"responseId\":\"cb_1\",\"responseData\":\"it\\'s \\\\\\\\ done\"}');",
                evaluated());
        // Ordinary page URLs are not claimed, so the WebView loads them itself.
        assertFalse(navigate("https://example.com/page"));
    }

    @Test
    public void callHandlerReachesThePageAndItsAnswerTheCallbackOnce() throws Exception {
        view.callHandler("moreBenefits", "{}", got::add);
        String js = evaluated();
        String prefix = "WebViewJavascriptBridge._handleMessageFromNative('";
        assertTrue(js.startsWith(prefix));
        // Strips the call prefix and the closing "');" so the rest parses as the JSON message that
        // was sent to the page.
        JSONObject message = new JSONObject(js.substring(prefix.length(), js.length() - "');".length()));
        assertEquals("moreBenefits", message.getString("handlerName"));
        assertEquals("{}", message.getString("data"));

        String answer = "[{\"responseId\":\"" + message.getString("callbackId") + "\",\"responseData\":\"refreshed\"}]";
        navigate("yy://return/_fetchQueue/" + Uri.encode(answer));
        // The same response delivered twice must reach the callback once: after the first
        // delivery, its callbackId no longer matches a pending callback.
        navigate("yy://return/_fetchQueue/" + Uri.encode(answer));
        assertEquals("[refreshed]", got.toString());

        view.callHandler("closeH5Modal", null, null);
        // With null data and a null callback, the message carries only the handler name, with
        // neither a data field nor a callbackId.
        assertEquals(prefix + "{\"handlerName\":\"closeH5Modal\"}');", evaluated());
    }

    @Test
    public void eachLoadedPageGetsTheBridgeScript() throws Exception {
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://example.com/page");
        try (InputStream in = view.getContext().getAssets().open("WebViewJavascriptBridge.js")) {
            // The "\A" delimiter makes Scanner return the whole asset in one token, so the
            // injected script must equal the file byte for byte.
            assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), evaluated());
        }
    }
}
