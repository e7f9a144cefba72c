/*
 * The base URL is read from the system property once, when the class loads. The capitalised names
 * are appended to it later by HttpClient.request. The Url constants are joined with baseUrl at
 * class load too, so changing the property afterwards affects neither.
 */
package com.jd.lib.link.utils;

/**
 * The smart-cloud API. The constants in capitals are function names that HttpClient.request posts
 * to under baseUrl; the ones ending in Url are whole URLs. The server's address is the one setting
 * "link.server".
 */
public class ApiUrls {

    public static final String baseUrl = System.getProperty("link.server", "http://127.0.0.1:18080/");

    public static final String DEVICE_LIST = "getDeviceList";
    public static final String MESSAGE_COUNT = "getMessageCount";
    public static final String CONTROL_DEVICE = "controlDevice";
    public static final String REPORT_DEVICE_TYPE = "reportDeviceType";
    public static final String SYNC_DEVICES = "syncDevices";
    public static final String AUDIO_DETAIL = "getAudioDetail";
    public static final String FEED_DETAIL = "getFeedDetail";
    public static final String RELEASE_USER_AUTH = "releaseUserAuth";
    public static final String UNBIND_DEVICE = "unbindDevice";
    public static final String PRODUCT_MODEL_LIST = "getProductModelList";
    public static final String CLAIM_PRODUCT = "claimProduct";
    public static final String WAIT_ADD_MODEL_LIST = "getWaitAddModelList";
    public static final String MANUAL_INFO = "getManualInfo";
    public static final String BIND_BY_QR = "bindByQrCode";
    public static final String PARSE_QR_CODE = "parseQrCode";
    public static final String BIND_DEVICE = "bindDevice";

    /**
     * These already include baseUrl. Pass them to HttpClient.post, or to get with absolute true;
     * request would prefix baseUrl a second time.
     */
    public static final String UPLOAD_WIFI_CONFIG_INFO = baseUrl + "uploadWifiConfigInfo";
    public static final String controlDeviceUrl = baseUrl + "controlStreams";
    public static final String snapshotUrl = baseUrl + "getSnapshot";
    public static final String fridgePicsUrl = baseUrl + "getFridgePics";
    public static final String lackEggUrl = baseUrl + "isLackEgg";
}
