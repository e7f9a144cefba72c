/*
 * Singleton entry point for a voice-box SDK. It logs in over HTTP through PostRequester, stores
 * the returned user id in mUserId and BaseParams, and then opens the cloud connection through
 * CloudCmdManager. Device commands such as sleep, settings and raw messages are forwarded to
 * CloudCmdManager. Wi-Fi enabling, scanning and AP-based linking run through WifiEnabler,
 * WifiScanner and ApLinkHelper. Results reach registered callbacks by being posted to a
 * main-looper Handler, and the cloud callback list is guarded by mCloudLock. init() must run
 * first, because it creates the Handler and the AP helper that most other methods use.
 */
package com.solvirio.dingdong.ai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.solvirio.dingdong.callback.IDDCloudCallback;
import com.solvirio.dingdong.callback.IDDLinkCallback;
import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.cloudcmd.CloudCmdManager;
import com.solvirio.dingdong.cloudcmd.SettingItem;
import com.solvirio.dingdong.cloudcommand.CloudConnector;
import com.solvirio.dingdong.localcmd.JsonCommand;
import com.solvirio.dingdong.params.ApiType;
import com.solvirio.dingdong.params.BaseParams;
import com.solvirio.dingdong.postRequest.PostRequester;
import com.solvirio.dingdong.request.AccBindRequest;
import com.solvirio.dingdong.request.LoginRequest;
import com.solvirio.dingdong.request.QueryVboxRequest;
import com.solvirio.dingdong.request.SingerInfoRequest;
import com.solvirio.dingdong.request.VboxResetRequest;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.response.LoginPayload;
import com.solvirio.dingdong.util.ApLinkHelper;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.StringUtils;
import com.solvirio.dingdong.util.WifiCredentials;
import com.solvirio.dingdong.wifi.VBoxInfo;
import com.solvirio.dingdong.wifi.WifiEnabler;
import com.solvirio.dingdong.wifi.WifiScanResult;
import com.solvirio.dingdong.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Only one instance exists per process, obtained through getInstance(). Its callback list, user id
 * and bind state are therefore shared by every caller.
 */
public class DingDongApi {
    /**
     * Assigned only in init(). Methods that check isNotEmptyContext() do nothing until init() has
     * succeeded.
     */
    private Context mContext;
    /**
     * Empty until a successful login fills it. connect(), startLink() and getVoiceCommandUrl() use
     * whatever value it holds at the moment they are called.
     */
    public String mUserId = "";
    public static final String AP_LINK_TIMEOUT = "AP连接超时";
    public static final String WIFI_CONNECT_ERROR = "wifi启动失败";
    public static final String WIFI_SCAN_ERROR = "扫描wifi错误";
    public static final String WIFI_ENABLE_FAILED = "连接wifi错误";
    public static final String WIFI_SCAN_TIMEOUT = "扫描wifi超时";
    private static DingDongApi mInstance;
    private static final String TAG = "zpp";
    /**
     * Created in init(). startLink() and the bind notifications use it directly, so they need
     * init() to have run first.
     */
    ApLinkHelper mApHelper;
    /**
     * Bound to the main looper in init(). Every notify method posts through it, so all callbacks
     * run on the main thread.
     */
    private Handler mHandler;
    /**
     * Read inside each posted runnable rather than when the notification is posted. A callback
     * cleared before the runnable runs receives nothing.
     */
    IDDLinkCallback mIDDLinkCallback;
    String mVboxId;
    /**
     * When set, connect() passes its sn and vboxid to the cloud connection; otherwise both are
     * sent as empty strings.
     */
    VBoxInfo mVBoxInfo;
    /**
     * Set to true, together with mVboxId, by selectVbox() and by both bind-success notifications.
     */
    boolean mIsNewBindVbox;
    private WifiManager mWifiMgr;
    private WifiEnabler mWifiEnabler;
    WifiScanner mWifiScan;


    /**
     * Guarded by mCloudLock. addCloudCallback() keeps entries unique, and each notify method walks
     * the list in insertion order while holding the same lock.
     */
    List<IDDCloudCallback> mIDDCloudCallbackList = new ArrayList<IDDCloudCallback>();
    /**
     * Shared by add, remove, deinit and every cloud notification, so the list is never changed
     * while another thread iterates it.
     */
    Object mCloudLock = new Object();

    private DingDongApi() {
        mIsNewBindVbox = false;
        Logger.debug(TAG, "DingDongApi");
    }

    /**
     * Creates the instance lazily. The class-level lock stops two threads from each creating one.
     */
    public synchronized static DingDongApi getInstance() {
        if (mInstance == null) {
            Logger.debug(TAG, "DingDongApi getInstance");
            mInstance = new DingDongApi();
        }

        return mInstance;
    }

    public Context globalContext() {
        return this.mContext;
    }

    public boolean isNotEmptyContext() {
        return this.mContext != null;
    }

    /**
     * Returns false with no side effects for a null context or an empty user or password.
     * Returning true only means the login request was sent; the real outcome arrives later through
     * onInitResult on the cloud callbacks.
     */
    public boolean init(Context context, String userNo, String passwd,
            String system) {
        if (context == null || StringUtils.isEmpty(userNo)
                || StringUtils.isEmpty(passwd)) {
            return false;
        }

        // A non-empty system string replaces BASEURL, so every later request URL and getCloudUrl()
        // use it.
        if (StringUtils.isNotEmpty(system)) {
            BASEURL = system;
        }

        mContext = context;
        // Notifications posted after this point always run on the main thread, whatever thread the
        // network or socket code uses.
        mHandler = new Handler(globalContext().getMainLooper());
        mApHelper = new ApLinkHelper(globalContext());

        String url = BASEURL + LOGIN;
        LoginRequest request =
                new LoginRequest(url, "4", userNo, passwd, "", "", "",
                        BaseParams.getInstance(), mLoginListener);
        // The reply goes to mLoginListener. On success it stores the user id and calls connect(),
        // so the cloud connection follows login automatically.
        PostRequester.getInstance().sendRequest(request, ApiType.Method.LOGIN);

        return true;
    }

    /**
     * Runs under mCloudLock so no notification loop runs while the list is cleared. mContext,
     * mUserId and BASEURL keep their values, and any exception is logged and swallowed.
     */
    public void deinit() {
        synchronized (mCloudLock) {
            try {
                Logger.debug(TAG, "DingDongApi deinit");

                BaseParams params = BaseParams.getInstance();
                Logger.debug(TAG, "RequestBaseParm clear");
                params.vboxSn = "";
                params.deviceSn = "";
                params.manufacturer = "";
                params.vboxId = "";
                params.imei = "";

                // Clearing here means cloud notifications already posted but not yet run find an
                // empty list and reach nobody.
                mIDDCloudCallbackList.clear();
                setIDDLinkCallback(null);
                CloudCmdManager.getInstance().remove();
            } catch (Exception e) {
                Logger.debug(TAG, "DingDongApi deinit e = " + e.getMessage());
            }
        }
    }

    /**
     * Walks every installed package and compares names without regard to case, returning true on
     * the first match. Without a context it returns false.
     */
    public boolean canLaunchDingDongApp() {
        if (isNotEmptyContext()) {
            PackageManager pm = globalContext().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                if (DingDongApi.PACKAGE_NAME.equalsIgnoreCase(pi.packageName)) {
                    int version = pi.versionCode;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing when there is no context or no launch intent for the package.
     */
    public void launchDingDongApp() {
        if (isNotEmptyContext()) {
            PackageManager manager = globalContext().getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(PACKAGE_NAME);
            // null when the app is not installed
            if (intent != null) {
                globalContext().startActivity(intent);
            }
        }
    }

    /**
     * Uses the cached box's sn and id when present, together with the current user id. The socket
     * listener is attached after the connect call, and its events are handled by
     * SocketStateListener.
     */
    public void connect() {
        Logger.debug(TAG, "DingDong_connect");

        if (mVBoxInfo != null) {
            CloudCmdManager.getInstance().connectCloud(mVBoxInfo.sn,
                    mVBoxInfo.vboxid, mUserId, false);
        } else {
            CloudCmdManager.getInstance().connectCloud("", "", mUserId, false);
        }

        CloudCmdManager.getInstance()
                .setSocketConnectListener(connectListener);
    }

    public void disconnect() {
        CloudCmdManager.getInstance().disConnect();
    }

    /**
     * Returns the raw state value kept by CloudCmdManager; getCurrentState() gives the reduced 0,
     * 2 or 3 form.
     */
    public int getConnectState() {
        return CloudCmdManager.getInstance().getDDCloudConnectState();
    }

    /**
     * Returns 2 when isCloudDstConnected() is true and the box is asleep, 3 when
     * isCloudDstConnected() is true otherwise, and 0 in every other case.
     */
    public int getCurrentState() {
        if (CloudCmdManager.getInstance().isCloudDstConnected()) {
            if (CloudCmdManager.getInstance().vboxIsSleep)
                return 2;
            return 3;
        }

        return 0;
    }

    /**
     * Asks the server for the user's boxes with the shared BaseParams. The reply is handled by
     * mQryVboxsListener.
     */
    public void queryVBoxes() {
        String url = BASEURL + GET_USER_VBOX;
        QueryVboxRequest request = new QueryVboxRequest(url,
                BaseParams.getInstance(), mQryVboxsListener);
        PostRequester.getInstance().sendRequest(request, ApiType.Method.USERBOXS);
    }

    /**
     * Builds a new enabler and scanner on every call. If Wi-Fi is already on, scanning starts at
     * once. Otherwise Wi-Fi is enabled and the outcome goes to wifiEnablerListener, and scan
     * results go to wifiScanListener.
     */
    public void getWifiList() {
        if (isNotEmptyContext()) {
            mWifiMgr = (WifiManager) globalContext().getSystemService(
                    Context.WIFI_SERVICE);

            mWifiEnabler = new WifiEnabler();
            mWifiEnabler.init(globalContext(), mHandler, mWifiMgr,
                    wifiEnablerListener);

            mWifiScan = new WifiScanner();
            mWifiScan.init(globalContext(), mHandler, mWifiMgr,
                    wifiScanListener);

            if (mWifiEnabler.wifiManager.isWifiEnabled()) {
                mWifiScan.startScan();
            } else {
                mWifiEnabler.enable();
            }
        }
    }

    /**
     * Sends sleep mode 0; wakeup() sends 1.
     */
    public void sleep() {
        CloudCmdManager.getInstance().sendSleepMode(0);
    }

    public void wakeup() {
        CloudCmdManager.getInstance().sendSleepMode(1);
    }

    /**
     * Wraps the single key and value in a one-element SettingItem list, the shape
     * sendModifySettingInfo expects.
     */
    public void setParam(String key, String value) {
        SettingItem msg = new SettingItem();
        msg.name = key;
        msg.value = value;
        List<SettingItem> list = new ArrayList<SettingItem>();
        list.add(msg);
        CloudCmdManager.getInstance().sendModifySettingInfo(list);
    }

    /**
     * Sends a one-element list of setting names to be read.
     */
    public void getParam(String key) {
        List<String> list = new ArrayList<String>();
        list.add(key);
        CloudCmdManager.getInstance().requestGetSettingInfo(list);
    }

    /**
     * The message string is passed to CloudCmdManager unchanged.
     */
    public void control(String msg) {
        CloudCmdManager.getInstance().sendMsg(msg);
    }


    /**
     * Flags CloudCmdManager as adding a new box and clears its destination id. It then enables
     * Wi-Fi and prepares a connectwifi command that carries the credentials and the current user
     * id. The command is stored on the helper rather than sent here, and the method always returns
     * true.
     */
    public boolean startLink(String ssid, String password) {
        CloudCmdManager.getInstance().mIsAddNewVbox = true;
        CloudCmdManager.getInstance().setDstIdInfo("");
        // Remember the current network before switching to the device's AP
        if (mApHelper.wifiEnabler.wifiManager.isWifiEnabled()) {
            mApHelper.savedNetwork = mApHelper.wifiAdmin.currentNetwork();
        }
        mApHelper.requestId = -1;
        mApHelper.linkState = 81;
        mApHelper.wifiEnabler.enable();
        String wifiInfo = new WifiCredentials(ssid, ssid, password).toJson().toString();
        // Seeded with the current time. nextInt(Integer.MAX_VALUE) yields a value from 0 to
        // 2147483646, so the id is never negative once set.
        mApHelper.requestId = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
        mApHelper.connectCommand = new JsonCommand(String.valueOf(mApHelper.requestId),
                "connectwifi", mUserId, wifiInfo).toJson().toString();
        Logger.debug(TAG, "startLink1  ssid = " + ssid + ", userId = " + mUserId);
        return true;
    }

    private void sendWm(final String userId, final String cmd, final String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Stops the helper only if init() created it, then clears the link callback so that pending
     * link notifications are dropped.
     */
    public void stopLink() {
        if (mApHelper != null) {
            mApHelper.stop();
        }
        setIDDLinkCallback(null);
    }

    public void setIDDLinkCallback(IDDLinkCallback cb) {
        mIDDLinkCallback = cb;
    }

    /**
     * Repeated registration of the same object is ignored, so a callback is called at most once
     * per notification.
     */
    public void addCloudCallback(IDDCloudCallback cb) {

        synchronized (mCloudLock) {
            if (!mIDDCloudCallbackList.contains(cb)) {
                Logger.info(TAG, "addCloudCallback");
                mIDDCloudCallbackList.add(cb);
            }
        }

    }

    public void removeIDDCloudCallback(IDDCloudCallback cb) {
        synchronized (mCloudLock) {
            mIDDCloudCallbackList.remove(cb);
        }
    }

    /**
     * Records the chosen id, marks it as newly bound, and re-queries the box list with
     * queryVBoxes().
     */
    public void selectVbox(String vboxId) {
        Logger.debug(TAG, "selectVbox");
        mVboxId = vboxId;
        mIsNewBindVbox = true;
        queryVBoxes();
    }

    /**
     * Follows BASEURL, so the result reflects any system URL given to init().
     */
    public String getCloudUrl() {
        return BASEURL + GET_CLOUD_CONN_INFO;
    }

    /**
     * Sends a reset request built from the shared BaseParams. The reply is handled by
     * mVboxResetListener.
     */
    public void resetVbox() {
        String url = BASEURL + GET_VBOX_RESET;
        VboxResetRequest request = new VboxResetRequest(url,
                BaseParams.getInstance(), mVboxResetListener);
        PostRequester.getInstance().sendRequest(request, ApiType.Method.VBOXRESET);
    }

    /**
     * The singer id is passed to the request together with the shared BaseParams, and the reply is
     * handled by mSingerInfoListener.
     */
    public void getSingerInfoById(String singerId) {
        String url = BASEURL + GET_SINGER_INFOBYID;
        SingerInfoRequest request = new SingerInfoRequest(url, singerId,
                BaseParams.getInstance(), mSingerInfoListener);
        PostRequester.getInstance().sendRequest(request, ApiType.Method.SINGERINFO);
    }


    /**
     * Like the other listener fields, it is created during construction with a reference to this
     * instance.
     */
    private RequestCallback mVboxResetListener = new VboxResetListener(this);

    /**
     * Maps the login outcome to onInitResult codes: 0 for a successful response, 1 for a failed
     * response or onFail, and 2 for onNetError. A null response produces no notification at all.
     */
    private RequestCallback mLoginListener = new RequestCallback() {

        @Override
        public void onSuccess(ApiResponse response) {

            if (response == null) {
                return;
            }

            if (response.isSuccess()) {
                // Posted before the payload is read. The user id is stored in the same handler
                // pass, ahead of the posted runnable, because the runnable cannot run until this
                // method returns on the main thread or the next message is taken.
                notifyInitResult(0, response.base.returnDesc);
                if (response.data instanceof LoginPayload) {
                    LoginPayload loginPayload = (LoginPayload) response.data;
                    // The user id is also written into the imei field of BaseParams, so later
                    // requests carry it there.
                    mUserId = loginPayload.userInfo.userId;
                    BaseParams params = BaseParams.getInstance();
                    params.imei = mUserId;
                    params.manufacturer = loginPayload.userInfo.manufacturer;
                    Logger.debug(TAG, "init onSuccess userid = " + mUserId);

                    // Only a LoginPayload reply leads to connect(). A successful response with
                    // other data reports success but opens no connection.
                    connect();
                }
            } else {
                // A response that is not a success reports code 1 with an empty message.
                notifyInitResult(1, "");
            }

        }

        @Override
        public void onFail(int errorCode, String errorMessage) {

            notifyInitResult(1, errorMessage);
        }

        @Override
        public void onNetError(int errorCode, String errorMessage) {

            notifyInitResult(2, errorMessage);
        }
    };


    private RequestCallback mQryVboxsListener = new QryVboxListener(this);

    private RequestCallback mSingerInfoListener = new SingerInfoListener(this);
    /**
     * Passed to CloudCmdManager by connect() to receive socket state changes.
     */
    private CloudConnector.SocketConnectListener connectListener = new SocketStateListener(this);

    /**
     * Package-visible so the bind request in notifyLocalBindSuccess() can use it.
     */
    RequestCallback mAccbindListener = new AccBindListener(this);

    private WifiEnabler.WifiEnablerListener wifiEnablerListener = new WifiEnablerCallback(this);

    private WifiScanner.WifiScanListener wifiScanListener = new WifiScanCallback(this);

    /**
     * Uses the two-argument WifiCredentials form, unlike startLink(), and sends the credentials
     * over the cloud channel rather than by AP linking.
     */
    public void switchNetwork(String ssid, String password) {
        WifiCredentials credentials = new WifiCredentials(ssid, password);
        CloudCmdManager.getInstance().sendWifiInfoCmd(credentials);
    }

    public void queryDstConnState(List<String> list) {
        CloudCmdManager.getInstance().queryDstConnState(list);
    }

    /**
     * Sets a global flag on Logger that affects all logging in the process.
     */
    public void isDebug(boolean debug) {
        Logger.debugEnabled = debug;
    }

    /**
     * Posts so that onWifiList runs on the main thread; it is skipped if no link callback is set
     * when the runnable runs.
     */
    public void notifyWifiList(final List<WifiScanResult> wifiList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIDDLinkCallback != null) {
                    mIDDLinkCallback.onWifiList(wifiList);
                }
            }
        });

    }

    /**
     * Default server root. Each endpoint path below is appended to it, and a non-empty system
     * argument to init() replaces it.
     */
    String BASEURL = "https://ms-api.vendor.example/";

    /**
     * The package checked by canLaunchDingDongApp() and launched by launchDingDongApp().
     */
    private static final String PACKAGE_NAME = "com.solvirio.android";

    /**
     * Endpoint paths are relative and joined to BASEURL with no separator, so BASEURL must end
     * with a slash.
     */
    private static final String LOGIN = "v1/vboxuser/acclogin.do";
    private static final String GET_USER_VBOX = "v1/vboxuser/getuservbox.do";
    private static final String GET_VBOX_RESET = "v1/userres/vboxreset.do";
    private static final String GET_SINGER_INFOBYID = "v1/vboxres/getsingerinfobyid.do";
    private static final String GET_CLOUD_CONN_INFO = "v1/config/getcloudconfiginfo.do";
    private static final String GET_ACCBIND = "v1/vboxuser/uservboxbind.do";

    /**
     * Base of the help page that getVoiceCommandUrl() extends with query parameters.
     */
    private static final String VOICE_HELP_URL = "http://upload.vendor.example/static/plain/voice_oper.html";

    /**
     * For example, sn "SA01X" with mUserId "u1" gives VOICE_HELP_URL +
     * "?publishver=1001&userid=u1". Any other type, including the default A1, gives publishver=01.
     */
    public String getVoiceCommandUrl(String sn) {
        VboxType type = getVboxTypeBySn(sn);

        String publishVersion = "01";
        switch (type) {
            case A1:
                publishVersion = "01";
                break;
            case BATMAN:
                publishVersion = "1001";
                break;
            default:
                publishVersion = "01";
                break;

        }
        return VOICE_HELP_URL + "?publishver=" + publishVersion + "&userid=" + mUserId;
    }

    /**
     * The prefix check is case-sensitive, and null, empty or unknown serials fall back to A1. For
     * example, "SA01..." gives BATMAN, while "SS..." and "sa01..." both give A1.
     */
    public VboxType getVboxTypeBySn(String vboxSn) {
        VboxType type = VboxType.A1;
        if (StringUtils.isNotEmpty(vboxSn)) {
            if (vboxSn.startsWith("SS")) {
                type = VboxType.A1;
            } else if (vboxSn.startsWith("SA01")) {
                type = VboxType.BATMAN;
            }
        }

        return type;
    }

    public enum VboxType {
        A1,
        BATMAN,
    }

    /**
     * The SSID list is built in the same order as result, so the index returned by the callback
     * maps straight back to a ScanResult. For example, with three APs a return of 1 connects to
     * result.get(1), while -1 or 3 connects to nothing.
     */
    public void notifyMultiApFound(final List<ScanResult> result) {
        final List<String> apSsidList = new ArrayList<String>();
        for (ScanResult i : result) {
            apSsidList.add(i.SSID);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIDDLinkCallback != null) {
                    int pos = mIDDLinkCallback.onMultiApFound(apSsidList);
                    if (pos >= 0 && result.size() > pos) {
                        mApHelper.connectToAp(result.get(pos));
                    }
                }

            }
        });
    }

    /**
     * Takes effect only if a link callback is still registered when the runnable runs. It then
     * ends the add-new-box mode, stops the AP helper, reports the box id, and records it as the
     * newly bound box.
     */
    public void notifyCloudBindSuccess(final boolean isCloud, final String vboxId) {
        Logger.debug(TAG, "DingDongApi cloud_notifyBindSuccess = 1");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "DingDongApi cloud_notifyBindSuccess = 2");
                if (mIDDLinkCallback != null) {
                    Logger.debug(TAG, "DingDongApi cloud_notifyBindSuccess = " + isCloud + ", " + vboxId);
                    CloudCmdManager.getInstance().mIsAddNewVbox = false;
                    mApHelper.stop();
                    if (mIDDLinkCallback != null) {
                        mIDDLinkCallback.onBindSuccess(vboxId);
                    }
                    mVboxId = vboxId;
                    mIsNewBindVbox = true;
                }
            }
        });
    }

    /**
     * Runs only while a link callback is registered. The vboxSn and deviceSn fields of
     * BaseParams carry the device sn, and vboxId carries vboxId, for the account-bind request.
     * deinit() blanks these fields again.
     */
    public void notifyLocalBindSuccess(final boolean isCloud, final String vboxId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIDDLinkCallback != null) {
                    Logger.debug(TAG, "DingDongApi local_BindSuccess = " + isCloud + ", " + vboxId);
                    // Clearing the flag first ends the add-new-box mode that startLink() began,
                    // before any further cloud traffic.
                    CloudCmdManager.getInstance().mIsAddNewVbox = false;
                    mApHelper.stop();
                    mVboxId = vboxId;
                    mIsNewBindVbox = true;

                    BaseParams params = BaseParams.getInstance();
                    // The serial is taken from CloudCmdManager's record of the local bind, not
                    // from the arguments.
                    String sn = CloudCmdManager.getInstance().getLocalBindSn();
                    Logger.debug(TAG, "setVboxInfo2");
                    params.vboxSn = sn;
                    params.deviceSn = sn;
                    params.vboxId = vboxId;
                    String url = BASEURL + GET_ACCBIND;
                    AccBindRequest request = new AccBindRequest(url, BaseParams.getInstance(),
                            mAccbindListener);
                    // The bind result is handled by mAccbindListener. Unlike the cloud path,
                    // onBindSuccess is not called here.
                    PostRequester.getInstance().sendRequest(request, ApiType.Method.ACCBIND);
                }
            }
        });
    }

    /**
     * Posts onBindFailed with the given code and message; it is skipped if no link callback is set
     * when the runnable runs.
     */
    public synchronized void notifyBindFailed(final int errorCode, final String errMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mIDDLinkCallback != null) {
                    mIDDLinkCallback.onBindFailed(errorCode, errMsg);
                }
            }
        });
    }

    public void notifyConnected() {
        // The size is read outside mCloudLock, so the logged count can differ from the one used by
        // the loop.
        Logger.debug(TAG, "notifyConnected = " + mIDDCloudCallbackList.size());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCloudLock) {
                    // Java locks are reentrant and size() is re-read on each pass. A callback
                    // added from inside onConnected is therefore also called in this pass, and
                    // removing one moves later entries down by one index.
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        Logger.debug(TAG, "onConnected = " + i + ", count = " + mIDDCloudCallbackList.size());
                        mIDDCloudCallbackList.get(i).onConnected();
                    }
                }
            }
        });
    }

    public void notifyDisconnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onDisconnected();
                        Logger.debug(TAG, "onDisconnected");
                    }
                }
            }
        });
    }

    public void notifyMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "DingDongApi: notifyMessage " + msg);
                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * The first argument is compared with StateCmd constants. VBOX_ONLINE becomes
     * SERVER_VBOX_ONLINE and VBOX_OFFLINE becomes SERVER_VBOX_OFFLINE, while any other value is
     * passed unchanged; the log prints the value before mapping.
     */
    public void notifyStateChange(final String sn, final int resultCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String tempMsg = sn;
                if (StateCmd.VBOX_ONLINE.equals(tempMsg)) {
                    tempMsg = StateCmd.SERVER_VBOX_ONLINE;
                } else if (StateCmd.VBOX_OFFLINE.equals(tempMsg)) {
                    tempMsg = StateCmd.SERVER_VBOX_OFFLINE;
                }

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onStateChange(tempMsg, resultCode);
                        Logger.debug(TAG, "notifyStateChange : " + sn + ", " + resultCode);
                    }
                }
            }
        });
    }

    /**
     * Forwards the serial and its state unchanged to every cloud callback on the main thread.
     */
    public void notifyQueryVboxState(final String sn, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onQueryVboxState(sn, state);
                    }
                }
            }
        });
    }

    /**
     * Forwards the type, state and serial unchanged to every cloud callback on the main thread.
     */
    public void notifyPlayStateChange(final int type, final int state, final String sn) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onPlayStateChange(type, state, sn);
                    }

                }
            }
        });
    }

    /**
     * Delivers a setting-change result by name to every cloud callback on the main thread.
     */
    public void notifySetParamResult(final String name, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onSetParamResult(name, msg);
                    }
                }
            }
        });
    }

    /**
     * Delivers a setting-read result by name to every cloud callback on the main thread.
     */
    public void notifyGetParamResult(final String name, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onGetParamResult(name, msg);
                    }
                }
            }
        });
    }

    /**
     * Package-private. Here it receives the codes 0, 1 and 2 from the login listener, and
     * callbacks added after login miss the result.
     */
    final void notifyInitResult(final int resultCode, final String resultMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onInitResult(resultCode, resultMsg);
                    }
                }
            }
        });
    }

    /**
     * Package-private and final. It posts the reset outcome to every cloud callback while holding
     * mCloudLock.
     */
    final void notifyResetResult(final int resultCode, final String resultMsg) {
        Logger.debug(TAG, "notifyResetResult onResetResult--0");
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onResetResult(resultCode, resultMsg);
                    }
                }
            }
        });
    }

    /**
     * The same list object is handed to every callback, so a change made by one callback is seen
     * by the later ones.
     */
    final void notifyQryVBoxResult(final List<VBoxInfo> list) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onQryVBoxResult(list);
                    }
                }
            }
        });
    }

    /**
     * Package-private and final. It posts the selection outcome to every cloud callback while
     * holding mCloudLock.
     */
    final void notifySelectVboxResult(final int resultCode, final String resultMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onSelectVboxResult(resultCode, resultMsg);
                    }
                }
            }
        });
    }

    /**
     * Delivered as onGetSingerInfo, with the code and message passed through unchanged.
     */
    final void notifyQrySingerInfoResult(final int resultCode, final String resultMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (mCloudLock) {
                    for (int i = 0; i < mIDDCloudCallbackList.size(); i++) {
                        mIDDCloudCallbackList.get(i).onGetSingerInfo(resultCode, resultMsg);
                    }
                }
            }
        });
    }
}
