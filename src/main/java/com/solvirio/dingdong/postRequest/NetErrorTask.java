package com.solvirio.dingdong.postRequest;

/**
 * Posted to the main thread. Passes the HTTP status and reason phrase to the requester's current
 * callback.
 */
final class NetErrorTask implements Runnable {
    final HttpPostTask outer;
    private final String responseMessage;
    private final int responseCode;

    NetErrorTask(HttpPostTask httpPostTask, int code, String msg) {
        outer = httpPostTask;
        responseCode = code;
        responseMessage = msg;
    }

    @Override
    public final void run() {
        outer.outer.callback.onNetError(responseCode, responseMessage);
    }
}
