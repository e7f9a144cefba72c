/*
 * Builds a login request whose reqparam holds the login type, account, password, code, third-party
 * token and extra under lower-case keys.
 */
package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

/** Signs in with the speaker account. */
public class LoginRequest extends RequestInfo {

    public LoginRequest(String url, String loginType, String account, String password, String code, String thirdToken, String extra, BaseParams params, RequestCallback callback) {
        // A null argument leaves its key out, as org.json put does with null.
        super(url, params, param("logintype", loginType, "account", account, "password", password, "code", code, "thirdtoken", thirdToken, "extra", extra), callback);
    }
}
