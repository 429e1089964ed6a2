// The page side of the SDK's JS bridge (nativead.jsbridge.BridgeWebView), injected when a page
// has loaded. The page calls WebViewJavascriptBridge.callHandler(name, data, callback) and
// registerHandler(name, function (data, answer) {...}); it is told by the event
// WebViewJavascriptBridgeReady.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    document.documentElement.appendChild(frame);
    var sendQueue = [];
    var handlers = {};
    var callbacks = {};
    var uniqueId = 1;

    function send(message) {
        sendQueue.push(message);
        frame.src = 'yy://__QUEUE_MESSAGE__/';
    }

    window.WebViewJavascriptBridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            var message = {handlerName: name, data: data};
            if (callback) {
                message.callbackId = 'cb_' + (uniqueId++);
                callbacks[message.callbackId] = callback;
            }
            send(message);
        },
        _fetchQueue: function () {
            var queue = JSON.stringify(sendQueue);
            sendQueue = [];
            frame.src = 'yy://return/_fetchQueue/' + encodeURIComponent(queue);
        },
        _handleMessageFromNative: function (json) {
            var message = JSON.parse(json);
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                }
                return;
            }
            var handler = handlers[message.handlerName];
            if (handler) {
                handler(message.data, function (responseData) {
                    if (message.callbackId) {
                        send({responseId: message.callbackId, responseData: responseData});
                    }
                });
            }
        }
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
