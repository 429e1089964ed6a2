/*
 * Runs a two-way message bridge between native code and the page's script. A call from native
 * becomes a JSON message evaluated in the page, and its callback is kept in responseCallbacks
 * under a fresh id. The page's queued messages come back as one encoded JSON array.
 * handlerReturnData sorts that array into answers for those callbacks and calls to the handlers in
 * messageHandlers. injectScript, flushMessageQueue and handlerReturnData are package-private, for
 * the web view client to call as the page loads and signals.
 */
package com.selbevia.midunovel.nativead.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView that speaks with its page through the bridge script (assets/WebViewJavascriptBridge.js),
 * injected when a page has loaded. The page queues its messages and signals yy://__QUEUE_MESSAGE__/;
 * native then fetches the queue, which comes back as yy://return/_fetchQueue/&lt;messages&gt;. Native
 * sends a message by evaluating WebViewJavascriptBridge._handleMessageFromNative('&lt;message&gt;').
 * A message is {handlerName, data, callbackId} or the answer {responseId, responseData}.
 */
public class BridgeWebView extends WebView {
    /**
     * Read from the app's assets once and cached in sScript.
     */
    static final String SCRIPT = "WebViewJavascriptBridge.js";
    static final String SCHEME = "yy://";
    /**
     * Everything after this prefix is the URL-encoded JSON array of queued messages.
     */
    static final String RETURN_DATA = "yy://return/_fetchQueue/";

    /**
     * Static, so the script is read once per process and shared by every bridge view.
     */
    private static String sScript;

    /**
     * One handler per name: registering a name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    /**
     * An entry leaves only when the page answers; callbacks that are never answered stay.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /**
     * Per view and only ever increased, so ids run JAVA_CB_1, JAVA_CB_2 and so on.
     */
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the handler the page registered under that name; the callback, when given, gets the
     * page's answer.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        try {
            JSONObject message = new JSONObject();
            message.put("handlerName", handlerName);
            // With null data the key is left out, and the page receives no data.
            if (data != null) {
                message.put("data", data);
            }
            if (callBack != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId);
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
            dispatchMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void injectScript() {
        try {
            // Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8.
            if (sScript == null) {
                InputStream in = getContext().getAssets().open(SCRIPT);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                sScript = out.toString("UTF-8");
            }
            // Run on every call, since each new page needs its own copy of the bridge.
            evaluateJavascript(sScript, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page has queued messages: ask for them.
     */
    void flushMessageQueue() {
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", null);
    }

    /**
     * The page's queue: answers go to the callbacks of callHandler, calls to the registered
     * handlers, whose answer goes back to the page when it asked for one.
     */
    void handlerReturnData(String url) {
        try {
            JSONArray messages = new JSONArray(Uri.decode(url.substring(RETURN_DATA.length())));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String responseId = message.optString("responseId");
                // optString gives an empty string for a missing key, so a message without
                // responseId is a call, not an answer.
                if (!responseId.isEmpty()) {
                    // Removed before use, so a repeated answer with the same id finds nothing.
                    CallBackFunction callBack = responseCallbacks.remove(responseId);
                    if (callBack != null) {
                        callBack.onCallBack(message.optString("responseData", null));
                    }
                    continue;
                }
                final String callbackId = message.optString("callbackId");
                BridgeHandler handler = messageHandlers.get(message.optString("handlerName"));
                // Calls to a name with no registered handler are dropped without an answer.
                if (handler == null) {
                    continue;
                }
                handler.handler(message.optString("data", null), new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        // An empty callbackId means the page wanted no answer, so nothing is sent.
                        if (callbackId.isEmpty()) {
                            return;
                        }
                        try {
                            JSONObject response = new JSONObject();
                            response.put("responseId", callbackId);
                            response.put("responseData", data);
                            dispatchMessage(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchMessage(JSONObject message) {
        // Backslashes are doubled before quotes are escaped, so the quote escapes are not doubled
        // in turn. For example, a'b becomes a\'b, which keeps the JSON intact inside the
        // single-quoted script string.
        String json = message.toString().replace("\\", "\\\\").replace("'", "\\'");
        // evaluateJavascript must be called on the WebView's thread, usually the main thread.
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative('" + json + "');", null);
    }

    /** The constructors a layout (or a subclass such as FoxSdkWebView) uses. */
    public BridgeWebView(Context context, AttributeSet attrs) {
        // Passes the platform's default WebView style attribute, as the framework's own
        // two-argument constructor does.
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * Sets up JavaScript and the bridge client like the one-argument constructor, so every
     * constructor yields a working bridge.
     */
    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }
}
