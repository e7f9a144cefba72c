/*
 * Builds a request whose reqparam holds the singer id under "singerid"; RequestInfo adds the rest.
 */
package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Asks for one singer's information. */
public class SingerInfoRequest extends RequestInfo {

    public SingerInfoRequest(String url, String singerId, BaseParams params, RequestCallback callback) {
        super(url, params, param("singerid", singerId), callback);
    }
}
