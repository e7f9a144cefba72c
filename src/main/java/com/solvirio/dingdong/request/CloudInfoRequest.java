package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Asks for the command server's address and key. */
public class CloudInfoRequest extends RequestInfo {

    public CloudInfoRequest(String url, BaseParams params, RequestCallback callback) {
        super(url, params, null, callback);
    }
}
