package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Asks for the speakers bound to the signed-in account (reqbase.imei). */
public class QueryVboxRequest extends RequestInfo {

    public QueryVboxRequest(String url, BaseParams params, RequestCallback callback) {
        super(url, params, null, callback);
    }
}
