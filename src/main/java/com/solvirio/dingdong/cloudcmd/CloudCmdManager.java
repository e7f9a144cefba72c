/*
 * Singleton that links the phone to one speaker over two paths, a LAN connector and a cloud
 * connector, and sends JSON command requests over whichever is up, preferring the LAN.
 * connectCloud must run first: it picks the SN and destination id, tries the LAN link from cached
 * addresses, and creates or refreshes the cloud connector. Cloud state callbacks and network
 * changes update the shared state and flags and become DingDongApi notifications, with a live LAN
 * link masking cloud drops. Incoming replies are parsed by their cmd field and forwarded as
 * setting, state and play notifications.
 */
package com.solvirio.dingdong.cloudcmd;

import android.os.Handler;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.cloudcommand.CloudConnector;
import com.solvirio.dingdong.cloudcommand.CloudConnector.CloudConnectorListener;
import com.solvirio.dingdong.cloudcommand.CloudConnector.CloudState;
import com.solvirio.dingdong.cloudcommand.CloudConnector.SocketConnectListener;
import com.solvirio.dingdong.cloudcommand.CommandMessage;
import com.solvirio.dingdong.local.LocalConnector;
import com.solvirio.dingdong.local.LocalConnector.LocalListener;
import com.solvirio.dingdong.local.UdpEntity;
import com.solvirio.dingdong.util.JsonUtils;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.NetworkMonitor;
import com.solvirio.dingdong.util.NetworkUtils;
import com.solvirio.dingdong.util.StringUtils;
import com.solvirio.dingdong.util.WifiCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the cloud connector's listener and as a network-change listener, so both link state
 * and Wi-Fi changes flow into this one object.
 */
public class CloudCmdManager implements CloudConnectorListener, NetworkMonitor.NetworkChangeListener {

  private static final String TAG = "xkt";

  //绑定成功，vbox主动发给手机的命令
  public static final String BIND_SUCCESS = "bindsuccess";

  //手机发起绑定
  private static final String BINDFROMPHONE = "bindfromphone";
  //清除数据
  private static final String CLEARDATA = "cleardata";
  //连接wifi
  private static final String ADD_WIFI = "connectwifi";
  // 获取音箱当前状态
  private static final String GET_VBOX_STATE = "getcurrentvboxstate";
  //修改设置
  private static final String MODIFY_SETTING_INFO = "modifysettinginfo";
  //获取设置
  private static final String GET_SETTING_INFO = "getsettinginfo";
  //设置休眠模式
  private static final String SETSLEEPMODE = "setsleepmode";

  // -----------------------局域网通讯命令结束------------------------------

  private static CloudCmdManager mInstance;
  /**
   * Allocated on the first getsettinginfo reply that carries values.
   */
  public List<SettingItem> mSettingItems;
  /**
   * Local addresses keyed by speaker SN. linkLocal looks up mSnNo here, and the map is cleared
   * whenever the network drops or changes away from Wi-Fi.
   */
  HashMap<String, UdpEntity> mUdpEntity;
  //是否需要请求绑定成功校验的命令
  boolean mIsNeedSendBindSuccess;
  /**
   * SN sent with bindfromphone; it is empty when no bind confirmation is pending.
   */
  String mBindSn;
  /**
   * mSnNo keys the local address lookup. mCloudVboxid is the cloud destination and the id used in
   * state notifications, and it falls back to the SN when no vboxid is given.
   */
  String mSnNo, mCloudVboxid;

  //局域网
  LocalConnector mLocalConnector;
  //云端
  CloudConnector mCloudConnector;
  //连接状态
  CloudState mDstConnectState;
  public boolean mIsAddNewVbox = false;
  private Handler mHandler;
  public boolean vboxIsSleep = false;
  /**
   * 1 for a normal depth, 2 for depth 6 (sleep) and 3 for depth 3. It is passed as the connected
   * value in the three-argument notification.
   */
  public int mState = 1;
  private String mOpenId;
  private SocketConnectListener socketConnectListener;

  //外网是否需要查询状态
  boolean mIsNeedQueryState;
  /**
   * BSSID of the current Wi-Fi, or empty when off Wi-Fi. It is compared with the speaker's
   * reported BSSID to decide whether to open a direct LAN link.
   */
  String mCurBssid;

  //局域网绑定的vboxid
  String mLocalBindVboxid;
  String mLocalBindSn;
  /**
   * Raw depth taken from the last state reply.
   */
  public int vboxState;
  private CodeListener mCodeListener = null;
  private LocalListener mLocalListener = new LocalCmdListener(this);

  /**
   * Builds the main-looper handler from the API's global context, so DingDongApi must be set up
   * first. The constructor registers with NetworkMonitor only once and starts local discovery only
   * when Wi-Fi is up.
   */
  private CloudCmdManager() {
    Logger.info(TAG, "CloudCmdManager");
    mUdpEntity = new HashMap<>();
    mHandler = new Handler(DingDongApi.getInstance().globalContext().getMainLooper());
    mLocalConnector = new LocalConnector(mHandler, mLocalListener);
    NetworkMonitor monitor = NetworkMonitor.getInstance();
    if (!monitor.listeners.contains(this)) {
      monitor.listeners.add(this);
    }
    if (NetworkMonitor.getInstance().isWifiConnected()) {
      mLocalConnector.start();
      mCurBssid = NetworkUtils.getConnectedBssid();
    }
  }

  /**
   * Lazily creates the single instance; the class lock stops two threads from both constructing
   * it.
   */
  public static CloudCmdManager getInstance() {
    if (mInstance == null) {
      synchronized (CloudCmdManager.class) {
        if (mInstance == null) {
          Logger.info(TAG, "CloudCmdManager getInstance");
          mInstance = new CloudCmdManager();
        }
      }
    }
    return mInstance;
  }

  public interface CodeListener{
  }

  /**
   * Drops only the LAN link; the cloud connector stays as it is.
   */
  public void stopLocalLink() {
    if (mLocalConnector != null) {
      mLocalConnector.disconnect();
    }
  }

  /**
   * Stored so that connectors created later in connectCloud get the same listener; it is also
   * applied to the current connector, if there is one.
   */
  public void setSocketConnectListener(
      SocketConnectListener socketConnectListener) {
    this.socketConnectListener = socketConnectListener;
    if (mCloudConnector != null) {
      mCloudConnector.listener = this.socketConnectListener;
    }
  }

  /**
   * True only when the cloud reports the destination speaker as connected. Unlike isDesConnected,
   * this ignores the LAN link.
   */
  public boolean isCloudDstConnected() {
    return mCloudConnector != null
        && mCloudConnector.dstConnectState == CloudState.Connected;
  }

  /**
   * 连接局域网和云端
   */
  public void connectCloud(String vboxSn, String vboxid, String openId, boolean isNeedSendBindSuccess) {
    // The bind SN is kept until the cloud link reports Connected. onDstConnectState then sends
    // bindfromphone once and clears it.
    Logger.info(TAG, "connectCloud：vboxSn = " + vboxSn + ", vboxid = " + vboxid + " , openId = " + openId + ", isNeedSendBindSuccess = " + isNeedSendBindSuccess);
    // When a bind confirmation is needed, the SN is remembered; otherwise any pending confirmation
    // is cancelled.
    if (isNeedSendBindSuccess) {
      mIsNeedSendBindSuccess = true;
      mBindSn = vboxSn;
    } else {
      mIsNeedSendBindSuccess = false;
      mBindSn = "";
    }
    mSnNo = vboxSn;
    // For example, an empty vboxid with vboxSn "A1" gives mCloudVboxid "A1".
    if (StringUtils.isNotEmpty(vboxid)) {
      mCloudVboxid = vboxid;
    } else {
      mCloudVboxid = vboxSn;
    }
    //连接局域网
    linkLocal();
    //连接云端
    if (mCloudConnector == null) {
      // On the first call, a new connector is addressed to the speaker and the user id, then
      // fetches cloud info to start connecting.
      mCloudConnector = new CloudConnector(this);
      mCloudConnector.listener = socketConnectListener;
      Logger.info(TAG, "setDstIdInfo3 = " + mCloudVboxid);
      mCloudConnector.setDstId(mCloudVboxid);
      mCloudConnector.setSrcId(openId);
      mCloudConnector.requestCloudInfo();
    } else {
      // A different or empty previous openId tears the old connector down and builds a fresh one.
      // The same openId keeps the connector and only re-targets and refreshes it.
      if (!StringUtils.isNotEmpty(mOpenId) || !mOpenId.equalsIgnoreCase(openId)) {
        disConnect();
        mCloudConnector = new CloudConnector(this);
        mCloudConnector.listener = socketConnectListener;
        Logger.info(TAG, "setDstIdInfo5 = " + mCloudVboxid);
        mCloudConnector.setDstId(mCloudVboxid);
        mCloudConnector.setSrcId(openId);
        mCloudConnector.requestCloudInfo();
      } else {
        Logger.info(TAG, "setDstIdInfo4 = " + mCloudVboxid);
        mCloudConnector.setDstId(mCloudVboxid);
        mCloudConnector.setSrcId(openId);
        mCloudConnector.refreshState();
        // Forces the next onDstConnectState to notify even if the state has not changed.
        mIsNeedQueryState = true;
      }
    }
    // Saved after the branch, so the next call compares against this call's id.
    mOpenId = openId;
  }


  /**
   * 断开连接
   */
  public void disConnect() {
    Logger.info(TAG, "CloudCmdManager_disConnect");
    // Nulling the connector makes sendMsg, isCloudDstConnected and getCloudSocketConnectState
    // treat the cloud as absent until connectCloud runs again.
    if (mCloudConnector != null) {
      mCloudConnector.disconnect();
      mCloudConnector = null;
    }
  }

  public CloudState getCloudSocketConnectState() {
    return mCloudConnector == null ? CloudState.Disconnected : mCloudConnector.connectState;
  }

  /**
   * Maps the socket state to 1 for Connecting, 2 for Connected and 0 otherwise. With no connector,
   * the state is Disconnected, so the result is 0.
   */
  public int getDDCloudConnectState() {
    CloudState socketState = getCloudSocketConnectState();
    int state = 0;
    switch (socketState) {
      case Connecting:
        state = 1;
        break;
      case Connected:
        state = 2;
        break;
    }
    return state;
  }

  /**
   * Adopts the SN and vboxid from the cloud bind and clears the forced-query flag. It then retries
   * the LAN link for the new SN and reports both bind success and the current state.
   */
  @Override
  public void onBindSuccess(String sn, String vboxId, CloudState state) {
    mSnNo = sn;
    mCloudVboxid = vboxId;
    mDstConnectState = state;
    mIsNeedQueryState = false;
    linkLocal();
    Logger.info(TAG, "联网成功，收到bindSuccess。snNo = " + sn + " , mVboxid = " + mCloudVboxid);
    DingDongApi.getInstance().notifyCloudBindSuccess(true, mCloudVboxid);
    notifyDDConnectStateChange(mCloudVboxid, mDstConnectState);
  }

  /**
   * The mode goes out as its decimal string, so 2 becomes "2".
   */
  public void sendSleepMode(int mode) {
    String value = String.valueOf(mode);
    CloudCmdRequest request = new CloudCmdRequest(SETSLEEPMODE, "", value);
    sendCmdToVbox(request);
  }


  /**
   * 尝试连接局域网
   */
  public void linkLocal() {
    // A LAN link needs both a cached address for mSnNo and Wi-Fi; without either, any existing LAN
    // link is dropped.
    UdpEntity entity = mUdpEntity.get(mSnNo);
    if (entity == null || !NetworkMonitor.getInstance().isWifiConnected()) {
      Logger.info(TAG, "linkLocal = null");
      mLocalConnector.disconnect();
    } else {
      Logger.info(TAG, "linkLocal = " + entity.ip + ", " + entity.port);
      mLocalConnector.connect(entity.ip, entity.port);
    }
  }

  /*
  * 判断是否连接成功，这里可能经过局域网或云端连接
  */
  public boolean isDesConnected() {
    // A connection over either path counts. Without a cloud connector, only the LAN link is
    // checked.
    if (mCloudConnector != null) {
      return mCloudConnector.dstConnectState == CloudState.Connected
          || mLocalConnector.connectState == CloudState.Connected;
    } else {
      return mLocalConnector.connectState == CloudState.Connected;
    }
  }

  /**
   * 修改设置参数
   *
   * @param settings 具体参数设置内容。
   */
  public void sendModifySettingInfo(List<SettingItem> settings) {
    // A null list sends nothing.
    if (settings != null) {
      String strValue = JsonUtils.settingsToJson(settings);
      CloudCmdRequest request = new CloudCmdRequest(MODIFY_SETTING_INFO, "", strValue);
      sendCmdToVbox(request);
    }
  }

  /**
   * 查询音箱当前状态
   */
  public void requestVboxState() {
    // Sent with no value; the reply is handled in handlerMessage under getcurrentvboxstate.
    CloudCmdRequest request = new CloudCmdRequest(GET_VBOX_STATE);
    sendCmdToVbox(request);
  }

  /*
   * 获取设置信息。
   */
  public void requestGetSettingInfo(List<String> strArray) {
    // The item names go out as a JSON array string, for example ["timezone","aiui"].
    if (strArray != null) {
      String strValue;
      JSONArray jsonArray = new JSONArray();
      for (String array : strArray) {
        jsonArray.put(array);
      }
      strValue = jsonArray.toString();
      CloudCmdRequest request = new CloudCmdRequest(GET_SETTING_INFO, "", strValue);
      sendCmdToVbox(request);
    }
  }

  /**
   * The LAN link is used whenever it is connected, and the cloud otherwise. With neither link, the
   * message is dropped without error. The method is synchronized with the other send and notify
   * methods on this instance.
   */
  public synchronized void sendMsg(String msg) {
    String logValue = "手机命令";
    if (mLocalConnector.connectState == CloudState.Connected) {
      mLocalConnector.send(msg);
      Logger.info(TAG, logValue + "local：" + msg);
    } else if (mCloudConnector != null) {
      mCloudConnector.sendRawText(msg);
      Logger.info(TAG, logValue + "cloud = " + msg);
    }

  }

  /**
   * Uses the same routing as sendMsg, but the payload goes through each connector's compressed
   * send.
   */
  public synchronized void sendZipMsg(String msg) {
    String logValue = "手机命令";
    if (mLocalConnector.connectState == CloudState.Connected) {
      mLocalConnector.sendZip(msg);
      Logger.info("zhaoyi", logValue + "压缩发送local：" + msg);
    } else if (mCloudConnector != null) {
      Logger.info(TAG, logValue + "压缩发送cloud = " + msg);
      mCloudConnector.sendCompressedText(msg);
    }
  }

  /**
   * 监听外网的连接情况
   */
  @Override
  public void onDstConnectState(CloudState state) {
    Logger.debug(TAG, "link_cloud_onDstConnetState = " + state + ", " + mDstConnectState);
    // Acts only on a real state change, or once after connectCloud or setDstIdInfo has set
    // mIsNeedQueryState.
    if (mDstConnectState != state || mIsNeedQueryState) {
      mIsNeedQueryState = false;
      Logger.debug(TAG, "link_cloud_onDstConnetState1");
      if (state == CloudState.Connected) {
        Logger.debug(TAG, "link_cloud_onDstConnetState2");
        mDstConnectState = state;
        // The bind confirmation goes out at most once, on the first Connected after connectCloud
        // asked for it.
        if (mIsNeedSendBindSuccess) {
          Logger.debug(TAG, "link_cloud_onDstConnetState3");
          CloudCmdRequest request = new CloudCmdRequest(BINDFROMPHONE, "", mBindSn);
          sendCmdToVbox(request);
          mIsNeedSendBindSuccess = false;
          mBindSn = "";
        }
      } else {
        //当前断开时，如果局域网是连接，则连接状态arg保持不变
        Logger.debug(TAG, "link_cloud_onDstConnetState4");
        // If the cloud drops while the LAN link is up, the stored state stays Connected, so the
        // speaker is not reported as lost.
        if (mLocalConnector.connectState == CloudState.Connected) {
          Logger.debug(TAG, "link_cloud_onDstConnetState5");
          if (mDstConnectState != mLocalConnector.connectState) {
            Logger.debug(TAG, "link_cloud_onDstConnetState6");
            mDstConnectState = mLocalConnector.connectState;
          }
        } else {
          mDstConnectState = state;
        }
      }
      try {
        //根据连接状态，回调给上层
        if (mLocalConnector == null || mLocalConnector.connectState != CloudState.Connected) {
          Logger.debug(TAG, "link_cloud_onDstConnetState7 " + mCloudVboxid + ", " + mDstConnectState);
          notifyDDConnectStateChange(mCloudVboxid, mDstConnectState, mState);
        }
      } catch (Exception e) {
        Logger.debug(TAG, "cloud_onDstConnetState e = " + e.getMessage());
      }
    }
  }

  /**
   * Reports the state of any speaker the cloud tracks, not just the current destination.
   */
  @Override
  public void onAllDstConnectState(String vboxId, CloudState dstConnectState) {
    Logger.debug(TAG, "onAllDstConnectState vboxId= " + vboxId + ", state = " + dstConnectState);
    notifyDDConnectStateChange(vboxId, dstConnectState);
  }

  @Override
  public void onAllQueryConnState(String vboxId, CloudState dstConnectState) {
    Logger.debug(TAG, "onAllQueryConnState vboxId= " + vboxId + ", state = " + dstConnectState);
    notifyDDConnectQueryVboxState(vboxId, dstConnectState);
  }

  public void onRandomCode(String random) {

  }

  @Override
  public void onError(int errType) {

  }

  /**
   * Messages relayed by the cloud are handled with isCloud set to true.
   */
  @Override
  public void onRetransMessage(CommandMessage msg) {
    handlerMessage(msg, true);
  }

  /**
   * 释放资源
   */
  public void remove() {
    // Unregisters from network changes first, then tears down the cloud connector and releases the
    // LAN one. The singleton instance itself is kept.
    NetworkMonitor.getInstance().listeners.remove(this);
    disConnect();
    if (mLocalConnector != null) {
      mLocalConnector.release();
    }
    if (mCloudConnector != null) {
      mCloudConnector.closeSocket();
    }
  }

  /**
   * 通知vbox连接或断开状态的变化
   */
  public synchronized void notifyDDConnectStateChange(String vboxId, CloudState dstConnectState) {
    Logger.info(TAG, "notifyDDConnectStateChange6 = " + vboxId + ", state = " + dstConnectState);
    // Connected maps to 1 and Disconnected to 0; Connecting produces no notification.
    if (dstConnectState == CloudState.Connected) {
      Logger.info(TAG, "notifyDDConnectStateChange Connected");
      DingDongApi.getInstance().notifyStateChange(vboxId, 1);
    } else if (dstConnectState == CloudState.Disconnected) {
      Logger.info(TAG, "notifyDDConnectStateChange Disconnected");
      DingDongApi.getInstance().notifyStateChange(vboxId, 0);
    } else if (dstConnectState == CloudState.Connecting) {
    }
  }

  /**
   * Works like the two-argument form, except that Connected reports the given state value instead
   * of 1.
   */
  public synchronized void notifyDDConnectStateChange(String vboxId, CloudState dstConnectState, int state) {
    Logger.info(TAG, "notifyDDConnectStateChange7 = " + vboxId + ", state = " + dstConnectState);
    if (dstConnectState == CloudState.Connected) {
      Logger.info(TAG, "notifyDDConnectStateChange Connected");
      DingDongApi.getInstance().notifyStateChange(vboxId, state);
    } else if (dstConnectState == CloudState.Disconnected) {
      Logger.info(TAG, "notifyDDConnectStateChange Disconnected");
      DingDongApi.getInstance().notifyStateChange(vboxId, 0);
    } else if (dstConnectState == CloudState.Connecting) {
    }
  }

  /**
   * 修改连接后，查询状态
   */
  public void setDstIdInfo(String vboxId) {
    Logger.info(TAG, "setDstIdInfo6 = " + vboxId);
    // An empty id clears the local bind id. The cloud destination below is still set to that id
    // when a connector exists.
    if (StringUtils.isEmpty(vboxId)) {
      mLocalBindVboxid = "";
    }

    if (mCloudConnector != null) {
      // The state and sleep notifications report the new destination.
      mCloudVboxid = vboxId;
      mCloudConnector.setDstId(vboxId);
      mCloudConnector.refreshState();
      mIsNeedQueryState = true;
    }
  }


  /**
   * 通知音箱连接或断开状态的变化
   */
  public synchronized void notifyDDConnectQueryVboxState(String vboxId, CloudState dstConnectState) {
    // Connected maps to 1 and Disconnected to 0; other states are not reported.
    if (dstConnectState == CloudState.Connected) {
      DingDongApi.getInstance().notifyQueryVboxState(vboxId, 1);
    } else if (dstConnectState == CloudState.Disconnected) {
      DingDongApi.getInstance().notifyQueryVboxState(vboxId, 0);
    }
  }

  /**
   * 处理收到的音箱消息
   */
  final void handlerMessage(CommandMessage message, boolean isCloud) {
    if (message != null) {
      try {
        String cmd;
        // Every message reaches notifyMessage raw before parsing, even one without a known cmd. A
        // missing cmd field makes getString throw JSONException, which is caught below.
        String msg = CommandMessage.toUtf8String(message.body);
        Logger.info(TAG, "音箱消息, isCloud = " + isCloud + ", msg = " + msg);
        DingDongApi.getInstance().notifyMessage(msg);
        cmd = new JSONObject(msg).getString("cmd");
        if (MODIFY_SETTING_INFO.equalsIgnoreCase(cmd)) {  //修改音箱设置
          CloudCmdValue value = JsonUtils.parseSettingResponse(msg);
          if (value.value != null) {
            notifyModifySettingInfo((List<SettingItem>) value.value);
          }
        } else if (GET_SETTING_INFO.equalsIgnoreCase(cmd)) {
          CloudCmdValue value = JsonUtils.parseSettingResponse(msg);
          if (value.value != null) {
            if (mSettingItems == null) {
              mSettingItems = new ArrayList<>();
            }
            notifyGetSettingInfo((List<SettingItem>) value.value);
          }
        } else if (GET_VBOX_STATE.equalsIgnoreCase(cmd)) {  //查询播放信息
          // While the LAN link is connected, a state reply from the cloud is ignored, so only the
          // LAN copy is acted on.
          if (!isCloud || mLocalConnector.connectState != CloudState.Connected) {
            CloudCmdWrapper info = JsonUtils.parseStateResponse(msg);
            if (info.info != null) {
              notifyVboxState(info.info, msg);
            }
          }
        }
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
  }

  /**
   * 通知音箱设置状态改变
   */
  public void notifyVboxState(CloudCmdLinkInfo info, String msg) {
    Logger.info(TAG, "notifyVboxState");
    vboxState = info.depth;
    // Depth 6 sets vboxIsSleep and reports 2, depth 3 reports 3, and any other depth reports 1.
    // For example, depth 5 gives mState 1.
    if (info.depth == 6) {
      vboxIsSleep = true;
      mState = 2;
      DingDongApi.getInstance().notifyStateChange(mCloudVboxid, 2);
    } else if (info.depth == 3) {
      vboxIsSleep = false;
      mState = 3;
      DingDongApi.getInstance().notifyStateChange(mCloudVboxid, 3);
    } else {
      vboxIsSleep = false;
      mState = 1;
      DingDongApi.getInstance().notifyStateChange(mCloudVboxid, 1);
    }
    DingDongApi.getInstance().notifyPlayStateChange(info.startX, info.startY, msg);

    if (info.device != null) {
      // When the speaker reports a BSSID near the phone's current one, a direct LAN link is opened
      // to the reported ip and port.
      if (NetworkUtils.isNearMacAddress(info.device.bssid, mCurBssid)) {
        mLocalConnector.connect(info.device.ip, info.device.port);
      }
    }
  }

  /**
   * 通知修改设置状态
   */
  public void notifyModifySettingInfo(List<SettingItem> info) {
    // Only the first item is reported; an empty list throws IndexOutOfBoundsException.
    SettingItem setting = info.get(0);
    DingDongApi.getInstance().notifySetParamResult(setting.name, setting.value);
  }


  /**
   * 通知获取设置状态
   */
  public void notifyGetSettingInfo(List<SettingItem> info) {
    SettingItem setting = info.get(0);
    DingDongApi.getInstance().notifyGetParamResult(setting.name, setting.value);
  }

  /**
   * 返回本地绑定的sn
   */
  public String getLocalBindSn() {
    return mLocalBindSn;
  }

  /**
   * Losing the network drops the LAN link and every cached local address and clears the BSSID. The
   * cloud connector is left as it is.
   */
  @Override
  public void onNetInterruption() {
    Logger.info(TAG, "onNetInterruption");
    mLocalConnector.release();
    mUdpEntity.clear();
    mCurBssid = "";
  }

  public void onNetWorkException() {
  }

  public void onNetWorkConnectError() {
  }

  @Override
  public void onNetWorkChange(int type) {
    // On Wi-Fi, the new BSSID is read and discovery is restarted before linkLocal retries; any
    // other type clears the LAN state. In both cases the cloud socket is closed afterwards.
    Logger.info(TAG, "onNetWorkChange");
    //网络变化时，判断当前连接是否在新网络里
    if (type == NetworkMonitor.WIFI) {
      Logger.info(TAG, "CloudCmdManager_onNetWorkChange");
      mCurBssid = NetworkUtils.getConnectedBssid();
      mLocalConnector.start();
      linkLocal();
    } else {
      mUdpEntity.clear();
      mLocalConnector.release();
      mCurBssid = "";
    }
    if (mCloudConnector != null) {
      mCloudConnector.closeSocket();
    }
  }

  /**
   * 通知音箱清除数据
   */
  public void requestClearData() {
    // The cached local address for the current SN is dropped before the clear command is sent, so
    // linkLocal will not reconnect to it.
    mUdpEntity.remove(mSnNo);
    CloudCmdRequest request = new CloudCmdRequest(CLEARDATA);
    sendCmdToVbox(request);
  }

  /**
   * 发送连接wifi命令
   */
  public void sendWifiInfoCmd(WifiCredentials credentials) {
    if (credentials != null) {
      // The credentials are serialised to JSON and sent as the command value; null credentials
      // send nothing.
      String strValue = credentials.toJson().toString();
      CloudCmdRequest request = new CloudCmdRequest(ADD_WIFI, "", strValue);
      sendCmdToVbox(request);
    }
  }

  public void queryDstConnState(List<String> vctoken) {
    // Does nothing until connectCloud has created a connector.
    if (mCloudConnector != null) {
      mCloudConnector.sendMessages(vctoken);
    }
  }

  //获取云端环境当前状态
  private CloudState getConnectState() {
    return mCloudConnector != null ? mCloudConnector.dstConnectState : CloudState.Disconnected;
  }

  final void sendCmdToVbox(CloudCmdRequest request) {
    // Central send path for commands: the request becomes JSON and follows the LAN-first routing
    // of sendMsg. A null request sends nothing.
    if (request != null) {
      sendMsg(JsonUtils.requestToJson(request));
    }
  }



}
