package com.solvirio.dingdong.postRequest;

import com.solvirio.dingdong.response.ApiResponse;

/**
 * Runs on the main thread. The parsed response reaches only onSuccess; onFail gets just the code
 * and message.
 */
final class ResultTask implements Runnable {
    final PostRequester outer;
    private final int code;
    private final ApiResponse response;
    private final String data;
    private final String message;

    ResultTask(PostRequester postRequester, String str, ApiResponse o,
               int i, String msg) {
        outer = postRequester;
        data = str;
        response = o;
        code = i;
        message = msg;
    }

    @Override
    public final void run() {
        // a non-zero code marks a failed read, reported through onFail
        if (data != null && code == 0) {
            outer.callback.onSuccess(response);
        } else {
            outer.callback.onFail(code, message);
        }
    }
}
