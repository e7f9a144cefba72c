/*
 * Holds the user information carried in a login reply's data.
 */
package com.solvirio.dingdong.response;

public class LoginPayload {
    public UserInfo userInfo;
}
