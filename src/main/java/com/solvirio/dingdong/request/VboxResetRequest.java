package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Resets the selected speaker (reqbase.vboxid) and frees it from the account. */
public class VboxResetRequest extends RequestInfo {

    public VboxResetRequest(String url, BaseParams params, RequestCallback callback) {
        super(url, params, null, callback);
    }
}
