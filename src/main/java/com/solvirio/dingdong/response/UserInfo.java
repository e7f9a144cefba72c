/*
 * The signed-in user's profile fields; each one is an empty string until it is set.
 */
package com.solvirio.dingdong.response;

public class UserInfo {
    public String imgUrl = "";
    public String lastModify = "";
    public String nickname = "";
    public String sex = "";
    public String userId = "";
    public String manufacturer = "";
}
