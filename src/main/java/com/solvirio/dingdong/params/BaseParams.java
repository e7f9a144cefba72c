/*
 * Keeps one process-wide set of request parameters: device, app and paging fields with fixed
 * defaults, plus the selected speaker's identity. getInstance builds it lazily with double-checked
 * locking. token and sessionId are static, so they are shared no matter which instance is used.
 * model is filled from Build.MODEL when the instance is made. The instance fields are public and
 * mutable, and callers change them directly.
 */
package com.solvirio.dingdong.params;

import android.os.Build;

import com.solvirio.dingdong.util.Logger;

public class BaseParams {

    /**
     * volatile so that a thread passing the first null check sees a fully constructed instance.
     */
    private static volatile BaseParams instance = null;

    /**
     * token
     * 鉴权token
     */
    public static String token = "";
    /**
     * sessionId
     * 会话ID
     */
    public static String sessionId = "";
    /**
     * appCode 终端类型，暂设为AM0001
     */
    public String appCode = "AM0001";
    /**
     * brandCode 品牌类型，暂设为B0001
     */
    public String brandCode = "B0001";
    /**
     * platform 平台，暂设为2
     */
    public String platform = "2";

    /**
     * 设备信息
     */
    public String deviceId = "860000000000000";
    public String appVersion = "5.0.4.188";
    public String sdkVersion = "2.0.1";
    public String osName = "Android";
    public String channelCode = "C0002";
    public String imsi = "460000000000000";
    public String networkType = "wifi";
    public String ssid = "";
    public String model = "";
    public String manufacturer = "";
    public String osVersion = "";
    public String screenSize = "";
    public String resolution = "";
    public String pageSize = "1";
    public String pageIndex = "1";
    public String language = "";
    public String apiLevel = "1";
    public String visibility = "public";
    public String userAgent = "";
    /**
     * imei设备id
     */
    public String imei = "860000000000000";
    public String locale = "zh-Hans";
    /**
     * 扩展字段
     */
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    /**
     * The selected speaker: its sn (twice, as the requests name it), nickname and id.
     */
    public String vboxSn = "";
    public String deviceSn = "";
    public String vboxNickname = "";
    public String vboxId = "";


    /**
     * Private, so getInstance is the only way to get one.
     */
    private BaseParams(){
        model = Build.MODEL;
    }

    public static BaseParams getInstance(){
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building one.
        if (instance == null){
            synchronized (BaseParams.class){
                if (instance == null){
                    Logger.log("zpp", "RequestBaseParm");
                    instance = new BaseParams();
                }
            }
        }
        return instance;
    }

}
