/*
 * Maps the reply to a singer-info request onto notifyQrySingerInfoResult, which takes a code and a
 * string.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.util.Logger;

class SingerInfoListener implements RequestCallback {
    final DingDongApi api;

    SingerInfoListener(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onSuccess(ApiResponse t) {
        Logger.debug("zpp", "----------singer 1-----------");
        // Code 0 with the data string only when the reply succeeds and its data is a String; a
        // success carrying any other data type counts as failure, code 1 with null.
        if (t.isSuccess() && (t.data instanceof String)) {
            this.api.notifyQrySingerInfoResult(0, (String) t.data);
        } else {
            this.api.notifyQrySingerInfoResult(1, null);
        }
    }

    @Override
    public void onFail(int code, String msg) {
        Logger.debug("zpp", "----------singer 3-----------");
        // A server failure also gives code 1 with null, the same as a bad reply.
        this.api.notifyQrySingerInfoResult(1, null);
    }

    @Override
    public void onNetError(int i, String msg) {
        Logger.debug("zpp", "----------singer 2-----------");
        // A network error gives code 2, so callers can tell it from a server failure.
        this.api.notifyQrySingerInfoResult(2, null);
    }

}
