/*
 * Carries an HTTP status code and message to the main thread and hands them to the request's
 * onNetError callback. It reaches the callback through the task's requester, with -1 as the code
 * when no status arrived.
 */
package com.solvirio.dingdong.postRequest;

final class NetErrorTask implements Runnable {
    final HttpPostTask task;
    private final String responseMessage;
    private final int responseCode;

    NetErrorTask(HttpPostTask httpPostTask, int code, String msg) {
        task = httpPostTask;
        responseCode = code;
        responseMessage = msg;
    }

    @Override
    public final void run() {
        task.requester.callback.onNetError(responseCode, responseMessage);
    }
}
