/*
 * Maps the reply to a box reset request onto notifyResetResult: code 0 for success, 1 for a failed
 * request and 2 for a network error.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.util.Logger;

class VboxResetListener implements RequestCallback {
    final DingDongApi api;

    VboxResetListener(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onSuccess(ApiResponse apiResponse) {
        Logger.debug("zpp", "mVboxResetListener onSuccess");
        if (apiResponse.isSuccess()) {
            // On success the message is the reply's base.returnDesc.
            this.api.notifyResetResult(0, apiResponse.base.returnDesc);
        } else {
            // A reply that arrives but is not a success gives code 1 with an empty message.
            this.api.notifyResetResult(1, "");
        }
    }

    @Override
    public void onNetError(int errorCode, String errorMsg) {
        Logger.debug("zpp", "mVboxResetListener onNetError");
        // The network error text is passed on with code 2.
        this.api.notifyResetResult(2, errorMsg);
    }

    @Override
    public void onFail(int code, String msg) {
        Logger.debug("zpp", "mVboxResetListener onFail");
        // A server failure gives code 1 and passes its message on, unlike the empty message for a
        // non-success reply.
        this.api.notifyResetResult(1, msg);
    }

}
