/*
 * Names the six server calls; HttpPostTask picks the response parser by this value.
 */
package com.solvirio.dingdong.params;

public interface ApiType {
   public enum Method {
        LOGIN,              // 用户登录
        USERBOXS,              // 终端查询
        CLOUD,              // 云端连接查询
        VBOXRESET,             // 终端强制恢复出厂
        SINGERINFO,
        ACCBIND            // 账号绑定
    }
}
