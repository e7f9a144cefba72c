// The page side of WebViewJavascriptBridge: send(handlerName, data, callback) to native code,
// registerHandler(name, handler) for calls from native code.
(function () {
    if (window.WebViewJavascriptBridge) { return; }
    var callbacks = {}, handlers = {}, uniqueId = 1;
    function send(handlerName, data, callback) {
        var message = { handlerName: handlerName, data: typeof data === 'string' ? data : JSON.stringify(data) };
        if (callback) {
            message.callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[message.callbackId] = callback;
        }
        window.WebViewJavascriptBridgeNative.send(JSON.stringify(message));
    }
    function registerHandler(name, handler) { handlers[name] = handler; }
    function _handleMessageFromNative(text) {
        var message = JSON.parse(text);
        if (message.responseId) {
            var callback = callbacks[message.responseId];
            if (callback) { callback(message.responseData); delete callbacks[message.responseId]; }
        } else if (handlers[message.handlerName]) {
            handlers[message.handlerName](message.data);
        }
    }
    window.WebViewJavascriptBridge = { send: send, registerHandler: registerHandler, _handleMessageFromNative: _handleMessageFromNative };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
