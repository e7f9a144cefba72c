/*
 * Delivers a finished read to the request's callback on the main thread: onSuccess gets the parsed
 * response, and onFail gets the code and message.
 */
package com.solvirio.dingdong.postRequest;

import com.solvirio.dingdong.response.ApiResponse;

final class ResultTask implements Runnable {
    final PostRequester requester;
    private final int code;
    private final ApiResponse response;
    private final String data;
    private final String message;

    ResultTask(PostRequester requester, String data, ApiResponse response,
               int code, String message) {
        this.requester = requester;
        this.data = data;
        this.response = response;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        // a non-zero code marks a failed read, reported through onFail
        if (data != null && code == 0) {
            // HttpPostTask pairs code 0 only with a non-null body string, so every completed parse
            // takes this branch.
            requester.callback.onSuccess(response);
        } else {
            // Code 1 from a failed read or parse lands here with the exception message; the parsed
            // response is not passed on.
            requester.callback.onFail(code, message);
        }
    }
}
