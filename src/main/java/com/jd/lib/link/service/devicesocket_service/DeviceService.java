/*
 * Runs a long-lived socket session as an Android service: intents from the app trigger connects
 * and subscription requests, and each server reply is parsed and rebroadcast locally according to
 * its header code. Every outgoing message is a JSON object with a common header (request code,
 * device and app info, a time-based seq) and a request-specific body, sent as one line ending in
 * CRLF. When the client reports a connection the service sends auth, and only an auth_resp starts
 * the 25-second heartbeat loop. The last request's code and arguments are kept in fields so a
 * heartbeat_resp can resend a subscription. Failed connects are retried through the main-thread
 * handler with a growing delay and a cap of five tries.
 */
package com.jd.lib.link.service.devicesocket_service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.service.devicesocket_service.client.SocketClientImpl;
import com.jd.lib.link.utils.AppVersionUtils;
import com.jd.lib.link.utils.NetworkUtils;
import com.jingdong.common.utils.StatisticsReportUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceService extends Service implements SocketClient.SocketListener {
    private static final String TAG = "DeviceService";

    /**
     * Has no methods: binding hands back a new empty binder each time, so bound clients get only
     * the connection and work is requested through intents handled in onStartCommand.
     */
    public class LocalBinder extends Binder {

    }

    private SocketClient socketClient;
    /**
     * Counts connect attempts since the last reset; retryConnect stops at MAX_RETRY_COUNT, and a
     * RESET_RETRY message sets it back to 0 fifteen seconds after a successful connect.
     */
    private int retryCount = 0;//重试次数
    /**
     * Base for the early retry delays: each early retry first adds connectDelay, so the waits run
     * 15 s, 20 s, 25 s; onConnected puts it back to 10 s.
     */
    private long retryConnectWaitTime = 10 * 1000;//重试时间

    private final static String APPVERSION = "WeLian";
    private final static String PROTOCOLVERSION = "1.0";

    /**
     * Appended to every outgoing message, so the server gets one JSON object per CRLF-terminated
     * line.
     */
    private String lineSeparator = "\r\n";

    private LocalBroadcastManager broadcastManager;

    /**
     * Stores local midnight of the current day in dayStartMills; it is called only from onCreate,
     * so the value stays fixed for the service's lifetime and nextSeq counts from it.
     */
    private void resetDayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                0, 0, 0);
        dayStartMills = calendar.getTimeInMillis();
    }

    private long dayStartMills;
    @Override
    public void onCreate() {
        super.onCreate();
        // Has to run before any message is built, since nextSeq takes the current time modulo
        // dayStartMills.
        resetDayStart();
        // The service itself is the listener, so connect results and incoming lines come back
        // through onConnected, onConnectFailed and onMessage.
        socketClient = new SocketClientImpl(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Logger.debug(TAG, "socketClient is init");
    }
    /**
     * Command of the last topic request, kept alongside topics so a heartbeat_resp can rebuild the
     * gsubscribe message.
     */
    private String cmd;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }

        // With START_NOT_STICKY the system does not restart the service after killing it, so
        // nothing reconnects until another intent arrives.
        return Service.START_NOT_STICKY;
    }


    /**
     * 重新连接
     */
    private static final int RETRY_CONNECT = 200;
    /**
     * Both codes are handled by the handler below, which is created on the main thread, so retries
     * and counter resets run one at a time alongside the lifecycle callbacks.
     */
    private static final int RESET_RETRY = 100;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RETRY_CONNECT:
                    retryConnect();
                    break;
                case RESET_RETRY:
                    //重置计数器
                    retryCount = 0;
                    Logger.debug(TAG, "重置链接计数器");
                    break;
            }
        }
    };

    private long heartbeatInterval = 25 * 1000;//25秒发送一次心跳包
    /**
     * 发送心跳定时器
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The builder reads requestCode for the header, so it has to be set before the call.
            requestCode = "heartbeat";
            Logger.debug(TAG, "发送心跳");
            String json = buildFeedMessage("");
            sendMessage(json);
            // Reschedules itself, so once posted the heartbeat repeats every 25 s until it is
            // removed; it keeps rescheduling even when sendMessage drops the line because the
            // socket is down.
            handler.postDelayed(this, heartbeatInterval);
        }
    };

    /**
     * Dispatches by action: connect requests only call tryConnect, while feed, batch, topic and
     * OTA requests set requestCode and send at once; actions not listed here are ignored.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "onStart() --> action = " + action);
        if (action.equals(NETWORK_STATUS)) {
            tryConnect();
        } else if (action.equals(OPEN_SERVICE)) {
            tryConnect();
        } else if (action.equals(SUB_SNAPSHOT)) {//单个订阅
            // the detail screen may come first: its subscription opens the socket, and it
            // subscribes again once the socket is ready
            tryConnect();
            subscribeFeed(intent, SUB_SNAPSHOT);
        } else if (action.equals(UNSUB_SNAPSHOT)) {//单个取消订阅
            // Unsubscribes do not call tryConnect: with no socket, sendMessage returns false and
            // the request is dropped.
            subscribeFeed(intent, UNSUB_SNAPSHOT);
        } else if (action.equals(BATCH_SUB_SNAPSHOT)) {//批量订阅
            subscribeFeedList(intent, BATCH_SUB_SNAPSHOT);
        } else if (action.equals(BATCH_UNSUB_SNAPSHOT)) {//批量取消订阅
            subscribeFeedList(intent, BATCH_UNSUB_SNAPSHOT);
        } else if (action.equals("gsubscribe")) {//topic订阅
            subscribeTopics(intent, "gsubscribe");
        } else if (action.equals("gunsubscribe")) {//topic取消订阅
            subscribeTopics(intent, "gunsubscribe");
        } else if (action.equals("ota_update")) {
            // OTA requests reuse the single-feed path, so they need a feed_id extra and carry the
            // OTA code in the header.
            subscribeFeed(intent, "ota_update");
        } else if (action.equals("sub_ota_process")) {
            subscribeFeed(intent, "sub_ota_process");
        }
    }

    /**
     * Arguments of the last request, read again by handleResponse when a heartbeat_resp triggers a
     * resend.
     */
    private ArrayList<String> feedIdList;
    private ArrayList<String> topics;

    /**
     * Reads feed_id, stores it for resends and sends at once; an empty id returns before
     * requestCode changes, so the earlier request stays remembered.
     */
    private void subscribeFeed(Intent intent, String code) {
        feedId = intent.getStringExtra("feed_id");
        Logger.debug(TAG, "feed_id=" + feedId);
        if (TextUtils.isEmpty(feedId)) return;
        requestCode = code;
        sendMessage(buildFeedMessage(feedId));
    }

    private String feedId;


    /**
     * A missing or empty topics list returns before requestCode changes, but cmd and topics have
     * already been overwritten by then.
     */
    private void subscribeTopics(Intent intent, String code) {
        cmd = intent.getStringExtra("cmd");
        topics = intent.getStringArrayListExtra("topics");
        if (topics == null || topics.isEmpty()) return;
        requestCode = code;
        sendMessage(buildTopicsMessage(topics, cmd));
    }

    /**
     * The parameter shadows the field, hence the this.requestCode assignment.
     */
    private void subscribeFeedList(Intent intent, String requestCode) {
        feedIdList = intent.getStringArrayListExtra("feed_id_list");
        if (feedIdList == null || feedIdList.isEmpty()) return;
        this.requestCode = requestCode;
        sendMessage(buildFeedListMessage(feedIdList));
    }

    /**
     * Header code of the last request; every build method reads it, and handleResponse compares it
     * when a heartbeat_resp arrives.
     */
    private String requestCode;

    /**
     * Action names double as header request codes; for these four subscription codes the server's
     * reply code is the same string plus _resp.
     */
    static final String SUB_SNAPSHOT = "sub_snapshot";
    static final String UNSUB_SNAPSHOT = "unsub_snapshot";
    static final String BATCH_SUB_SNAPSHOT = "batch_sub_snapshot";
    static final String BATCH_UNSUB_SNAPSHOT = "batch_unsub_snapshot";
    static final String NETWORK_STATUS = "network_status";
    /**
     * Public, unlike the others, so callers outside this package can start the service with it.
     */
    public static final String OPEN_SERVICE = "open_service";

    /**
     * Last value handed out by nextSeq; returned again when the time-based value is out of range.
     */
    private int seq;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Header fields pass through a HashMap, so their order in the JSON is not fixed; an empty
     * feedId, as the heartbeat passes, leaves the body an empty object. Example:
     * {"header":{"code":"sub_snapshot",...,"seq":36000000},"body":{"feed_id":"f1"}}.
     */
    public String buildFeedMessage(String feedId) {
        Map<String, Object> headerMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        headerMap.put("code", requestCode);
        headerMap.put("version", PROTOCOLVERSION);
        headerMap.put("device_id", StatisticsReportUtil.readDeviceUUID());
        headerMap.put("plat", "android");
        headerMap.put("os_version", Build.VERSION.RELEASE);
        headerMap.put("app", APPVERSION);
        headerMap.put("app_version", AppVersionUtils.getAppVersion());
        headerMap.put("network", NetworkUtils.getNetworkType(this));
        headerMap.put("seq", nextSeq());
        JSONObject headerJsonObj = new JSONObject();
        for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
            try {
                headerJsonObj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject bodyJsonObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(feedId)) bodyJsonObj.put("feed_id", feedId);
            jsonObject.put("header", headerJsonObj);
            jsonObject.put("body", bodyJsonObj);
        } catch (JSONException e) {
            Logger.info(TAG, "发送数据失败=======" + e.toString());
            e.printStackTrace();
        }
        Logger.info(TAG, "发送数据=======" + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Uses the same header as buildFeedMessage; the ids go into a JSON array under feed_id_list,
     * and a null or empty list leaves the body empty.
     */
    public String buildFeedListMessage(ArrayList<String> feedIdList) {
        Map<String, Object> headerMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        JSONObject bodyJsonObj;
        headerMap.put("code", requestCode);
        headerMap.put("version", PROTOCOLVERSION);
        headerMap.put("device_id", StatisticsReportUtil.readDeviceUUID());
        headerMap.put("plat", "android");
        headerMap.put("os_version", Build.VERSION.RELEASE);
        headerMap.put("app", APPVERSION);
        headerMap.put("app_version", AppVersionUtils.getAppVersion());
        headerMap.put("network", NetworkUtils.getNetworkType(this));
        headerMap.put("seq", nextSeq());
        JSONObject headerJsonObj = new JSONObject();
        for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
            try {
                headerJsonObj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            bodyJsonObj = new JSONObject();
            if (feedIdList != null && !feedIdList.isEmpty()) {
                bodyJsonObj.put("feed_id_list", new JSONArray(feedIdList));
            }
            jsonObject.put("header", headerJsonObj);
            jsonObject.put("body", bodyJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info(TAG, "发送数据失败=======" + e.toString());
        }
        Logger.info(TAG, "发送数据=======" + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * The body always gets cmd (org.json's put drops the key when the value is null), plus a
     * topics array when the list has entries.
     */
    public String buildTopicsMessage(ArrayList<String> topics, String cmd) {
        Map<String, Object> headerMap = new HashMap<>();

        JSONObject jsonObject = new JSONObject();
        JSONObject bodyJsonObj;
        headerMap.put("code", requestCode);
        headerMap.put("version", PROTOCOLVERSION);
        headerMap.put("device_id", StatisticsReportUtil.readDeviceUUID());
        headerMap.put("plat", "android");
        headerMap.put("os_version", Build.VERSION.RELEASE);
        headerMap.put("app", APPVERSION);
        headerMap.put("app_version", AppVersionUtils.getAppVersion());
        headerMap.put("network", NetworkUtils.getNetworkType(this));
        headerMap.put("seq", nextSeq());
        JSONObject headerJsonObj = new JSONObject();
        for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
            try {
                headerJsonObj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            bodyJsonObj = new JSONObject();
            bodyJsonObj.put("cmd", cmd);
            if (topics != null && !topics.isEmpty()) {
                bodyJsonObj.put("topics", new JSONArray(topics));
            }
            jsonObject.put("header", headerJsonObj);
            jsonObject.put("body", bodyJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.info(TAG, "发送数据失败=======" + e.toString());
        }
        Logger.info(TAG, "发送数据=======" + jsonObject.toString());
        return jsonObject.toString();
    }


    /**
     * Does nothing when the service is destroyed, already connected or offline; an offline skip
     * schedules no retry, and the network_status intent from NetChangeReceiver calls this again
     * once the network is back.
     */
    private void tryConnect() {
        if (socketClient == null || socketClient.isConnected() || !NetworkUtils.isNetworkAvailable(this))
            return;

        socketClient.connect();
    }

    /**
     * 发送认证信息
     */
    private void sendAuth() {
        // Auth carries code auth and a body of sys_id, tgt and pin from DeviceKeyProvider; any
        // failure while building it, the encoding step included, is only logged, and then no
        // auth_resp can arrive to start the heartbeat.
        Logger.debug(TAG, "发送认证数据");
        try {
            Map<String, Object> headerMap = new HashMap<>();
            headerMap.put("code", "auth");
            headerMap.put("version", PROTOCOLVERSION);
            headerMap.put("device_id", StatisticsReportUtil.readDeviceUUID());
            headerMap.put("plat", "android");
            headerMap.put("os_version", Build.VERSION.RELEASE);
            headerMap.put("app", APPVERSION);
            headerMap.put("app_version", AppVersionUtils.getAppVersion());
            headerMap.put("network", NetworkUtils.getNetworkType(this));
            headerMap.put("seq", nextSeq());
            JSONObject headerJsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
                try {
                    headerJsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Map<String, Object> postMap = new HashMap<>();
            postMap.put("sys_id", DeviceKeyProvider.getSysId());
            postMap.put("tgt", DeviceKeyProvider.getTgt());
            // The pin is URL-encoded as UTF-8 before it goes into the JSON body.
            postMap.put("pin", URLEncoder.encode(DeviceKeyProvider.getPin(), "UTF-8"));
            JSONObject postJsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : postMap.entrySet()) {
                try {
                    postJsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("header", headerJsonObject);
                jsonObject.put("body", postJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendMessage(jsonObject.toString());
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Returns false without sending when there is no connected client; such requests are lost
     * rather than queued, so resending after the on_socket_ready broadcast is up to the caller.
     */
    public boolean sendMessage(String message) {

        boolean ret = false;
        if (socketClient == null || !socketClient.isConnected()) {
            return false;
        }

        try {
            // Exceptions from the client are swallowed and reported as false.
            ret = socketClient.send(message + lineSeparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Routes each received line by its header code: auth_resp and heartbeat_resp drive the
     * session, most other codes are rebroadcast locally with the raw line as an extra, and
     * unsubscribe acknowledgements are only logged. Text that is not valid JSON is logged and
     * dropped.
     */
    private void handleResponse(String line) {
        Logger.debug(TAG, "收到：" + line);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(line);
            String code = jsonObject.optJSONObject("header").optString("code");
            int seq = jsonObject.optJSONObject("header").optInt("seq");
            if (code.equals("auth_resp")) {
                Logger.debug(TAG, "认证成功" + seq);
                Intent intent = new Intent("com.jd.smart.action.on_socket_ready");
                broadcastManager.sendBroadcast(intent);

                // Removing before posting means a repeated auth_resp restarts the single heartbeat
                // loop instead of adding a second one.
                handler.removeCallbacks(heartBeatRunnable);
                handler.post(heartBeatRunnable);
                Logger.debug(TAG, "认证成功中的sendMsg");
            }else if (code.equals("heartbeat_resp")) {
                Logger.debug(TAG, "心跳成功" + seq);

                // Resends the remembered subscription only if requestCode holds one of these four
                // codes when the reply arrives; each resend is built afresh with a new seq.
                if (SUB_SNAPSHOT.equals(requestCode)) {
                    sendMessage(buildFeedMessage(feedId));
                }
                if ("gsubscribe".equals(requestCode)) {
                    sendMessage(buildTopicsMessage(topics, cmd));
                }

                if (BATCH_SUB_SNAPSHOT.equals(requestCode)) {
                    sendMessage(buildFeedListMessage(feedIdList));
                }
                if("sub_ota_process".equals(requestCode)){
                    sendMessage(buildFeedMessage(feedId));
                }
            } else if (code.equals("sub_snapshot_resp")) {
                Logger.debug(TAG, "快照成功" + seq);
                // The single-feed reply is broadcast under the action init_msg, not under its own
                // code.
                Intent intent = new Intent("init_msg");
                intent.putExtra("sub_snapshot", line);
                broadcastManager.sendBroadcast(intent);
            } else if (code.equals("batch_sub_snapshot_resp")) {
                Logger.debug(TAG, "快照成功" + seq);
                Intent intent = new Intent("batch_sub_snapshot");
                intent.putExtra("batch_sub_snapshot", line);
                broadcastManager.sendBroadcast(intent);
            } else if (code.equals("gsubscribe_resp")) {
                Logger.debug(TAG, "快照成功" + seq);
                Intent intent = new Intent("gsubscribe");
                intent.putExtra("gsubscribe", line);
                broadcastManager.sendBroadcast(intent);
            } else if ("scene_status".equals(code)) {
                Logger.debug(TAG, "快照成功" + seq);
                Intent intent = new Intent("scene_status");
                intent.putExtra("scene_status", line);
                broadcastManager.sendBroadcast(intent);
            } else if (code.equals("sub_ota_process")) {
                Logger.debug(TAG, "ota快照订阅成功" + seq);
                Intent intent = new Intent("sub_ota_process");
                intent.putExtra("sub_ota_process", line);
                broadcastManager.sendBroadcast(intent);
            } else if (code.equals("sub_ota_process_resp")) {
                Logger.debug(TAG, "ota快照订阅失败" + seq);
                Intent intent = new Intent("sub_ota_process_resp");
                intent.putExtra("sub_ota_process_resp", line);
                broadcastManager.sendBroadcast(intent);
            } else if (code.equals("unsub_snapshot_resp")) {
                Logger.debug(TAG, "解除成功" + seq);
            } else if (code.equals("batch_unsub_snapshot_resp")) {
                Logger.debug(TAG, "解除成功" + seq);
            } else if (code.equals("gunsubscribe_resp")) {
                Logger.debug(TAG, "解除成功" + seq);
            } else if (code.equals("snapshot")) {
                // Pushed snapshots go out under message_ACTION with the raw line in the snapshot
                // extra.
                Intent intent = new Intent("message_ACTION");
                intent.putExtra("snapshot", line);
                broadcastManager.sendBroadcast(intent);
            } else if ("ota_update_resp".equals(code)) {//ota升级响应
                Logger.debug(TAG, "收到云端ota升级响应" + "=======" + line);
                // Here the code serves as both the action name and the extra key.
                Intent intent = new Intent(code);
                intent.putExtra(code, line);
                broadcastManager.sendBroadcast(intent);
            } else if ("ota_process".equals(code)) {//云端通知ota进度
                Logger.debug(TAG, "收到云端ota升级进度" + "=======" + otaProgressCount + line);
                // The counter starts at 1, is never reset, and feeds only the log line.
                otaProgressCount++;
                Intent intent = new Intent("ota_process");
                intent.putExtra("ota_process", line);
                broadcastManager.sendBroadcast(intent);
            } else if ("sub_ota_process_resp".equals(code)) {//App订阅OTA进度响应
                Logger.debug(TAG, "收到云端ota升级进度订阅" + "=======" + line);
                Intent intent = new Intent("sub_ota_process_resp");
                intent.putExtra("sub_ota_process_resp", line);
                broadcastManager.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "读取失败");
        }
    }

    /**
     * 摧毁
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "socket is destroy");
        // Clears pending retries, resets and the heartbeat before the client is released.
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(heartBeatRunnable);
        ((SocketClientImpl) socketClient).release();
        // With socketClient null, sendMessage, tryConnect and retryConnect all return early for
        // any callback that still arrives.
        socketClient = null;
        super.onDestroy();
    }

    /**
     * 尝试重连
     */
    private static final long MAX_RETRY_COUNT = 5;
    /**
     * Added to retryConnectWaitTime before each of the early retries.
     */
    private long connectDelay = 1000 * 5;

    /**
     * Each call tries to connect and schedules the next try, so calls at retryCount 0 to 4 wait 15
     * s, 20 s, 25 s, 60 s and 60 s; the sixth call only logs, and further connects then come only
     * from intents until RESET_RETRY clears the count.
     */
    private void retryConnect() {
        if (handler == null || socketClient == null) {
            return;
        }

        // Cancels a reset left pending by an earlier connect, so a link that keeps dropping within
        // 15 s still counts toward the cap.
        handler.removeMessages(RESET_RETRY);

        if (retryCount < MAX_RETRY_COUNT) {
            Logger.debug(TAG, "重试链接");
            tryConnect();
            long waitTime;
            // With the cap at 5, this holds for retryCount 3 and 4.
            if ((MAX_RETRY_COUNT - retryCount) <= 2) {
                //重试3次之后，60秒后再试
                waitTime = 60000;
                Logger.debug(TAG, "下次链接" + "60s" + "后");
                handler.sendEmptyMessageDelayed(RETRY_CONNECT, waitTime);
            } else {
                retryConnectWaitTime = retryConnectWaitTime + connectDelay;
                waitTime = retryConnectWaitTime;

                Logger.debug(TAG, "下次链接" + (waitTime / 1000) + "s" + "后");
                handler.sendEmptyMessageDelayed(RETRY_CONNECT, waitTime);
            }
            retryCount++;
        } else {
            Logger.debug(TAG, "超过重试次数");
        }
    }

    private int otaProgressCount = 1;

    @Override
    public void onMessage(String message) {
        handleResponse(message);
    }

    @Override
    public void onConnected() {
        // A connect cancels any queued retry and restores the 10 s base, but the count clears only
        // if the link lasts 15 s, when RESET_RETRY runs.
        handler.removeMessages(RESET_RETRY);
        handler.sendEmptyMessageDelayed(RESET_RETRY, 15000);//连接成功15秒后重置计数器
        handler.removeMessages(RETRY_CONNECT);
        retryConnectWaitTime = 10 * 1000;
        // Auth is the first message on each new connection; heartbeats wait for its reply.
        sendAuth();
    }

    @Override
    public void onException(Throwable e) {
        Logger.error(TAG, "onException", e);
    }

    @Override
    public void onConnectFailed() {
        // Hands off to retryConnect, which decides the delay or stops at the cap.
        retryConnect();
    }

    @Override
    public void sendHeartbeat() {
        requestCode = "heartbeat";
        sendMessage(buildFeedMessage(""));
    }

    /**
     * seq is milliseconds since dayStartMills, because now % dayStartMills equals now minus
     * dayStartMills while now stays below twice that value. Example: at 10:00:00.000 on the start
     * day it is 36,000,000. Once the value comes within 10 of Integer.MAX_VALUE (about 24.8 days
     * after start), the previous seq is returned unchanged.
     */
    private int nextSeq() {
        long nowMills = System.currentTimeMillis() % dayStartMills;
        final int maxValue = Integer.MAX_VALUE;
        if(maxValue - nowMills > 10) {
            seq = (int)nowMills;
        } else {
            Logger.debug(TAG, "即将超出最大值，将使用上次正常的序列");
        }
        return seq;
    }
}
