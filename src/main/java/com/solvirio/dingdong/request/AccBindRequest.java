package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Binds the speaker that joined on the LAN (reqbase.vboxsn, vboxid) to the account. */
public class AccBindRequest extends RequestInfo {

    public AccBindRequest(String url, BaseParams params, RequestCallback callback) {
        super(url, params, null, callback);
    }
}
