/*
 * Handles the server reply to an account-bind request. When the reply reports success, the link
 * callback on the api, if one is set, is told that the box whose id is held in the api's mVboxId
 * was bound; a failed or network-error reply is only logged and reaches no callback.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.util.Logger;

class AccBindListener implements RequestCallback {
    final DingDongApi api;

    AccBindListener(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onSuccess(ApiResponse t) {
        Logger.debug("zpp", "----------accbind 1-----------");
        if (t.isSuccess()) {
            if (this.api.mIDDLinkCallback != null) {
                this.api.mIDDLinkCallback.onBindSuccess(this.api.mVboxId);
            }
        }
    }

    @Override
    public void onFail(int code, String msg) {
        Logger.debug("zpp", "----------accbind 3-----------");
    }

    @Override
    public void onNetError(int i, String msg) {
        Logger.debug("zpp", "----------accbind 2-----------");
    }

}
