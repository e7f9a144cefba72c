/*
 * Receives events from the local connector and applies them directly to a CloudCmdManager's
 * fields. Broadcasts from devices whose BSSID passes the near-address check are cached by serial
 * number, and the device whose serial matches the manager's selected one is connected to. Bind
 * replies record the bound serial and vboxid and notify DingDongApi once for each new vboxid.
 * Commands go to the manager's handler. Destination state changes are merged with the cloud
 * connector's own state before listeners are told.
 */
package com.solvirio.dingdong.cloudcmd;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.cloudcommand.CloudConnector.CloudState;
import com.solvirio.dingdong.cloudcommand.CommandMessage;
import com.solvirio.dingdong.local.LocalBindMessage;
import com.solvirio.dingdong.local.LocalConnector;
import com.solvirio.dingdong.local.UdpEntity;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.NetworkUtils;
import com.solvirio.dingdong.util.StringUtils;

final class LocalCmdListener implements LocalConnector.LocalListener {

    final CloudCmdManager cloudCmdMgr;

    LocalCmdListener(CloudCmdManager cloudCmdMgr) {
        this.cloudCmdMgr = cloudCmdMgr;
    }

    @Override
    public final void onLocalBroadcast(UdpEntity udpEntity) {
        Logger.debug("jdoe", "local broadcast msg = " + udpEntity);
        if (udpEntity != null) {
            // Only broadcasts whose BSSID passes isNearMacAddress against mCurBssid are cached,
            // and a later broadcast from the same serial replaces the earlier one. Any other
            // broadcast instead refreshes mCurBssid from the connected network, so that later
            // broadcasts can match.
            if (NetworkUtils.isNearMacAddress(udpEntity.bssid, cloudCmdMgr.mCurBssid)) {
                cloudCmdMgr.mUdpEntity.put(udpEntity.sn, udpEntity);
                // Connects only when the broadcasting device is the one whose serial the manager
                // has selected and that serial is non-empty.
                if (StringUtils.isNotEmpty(cloudCmdMgr.mSnNo) && cloudCmdMgr.mSnNo.equals(udpEntity.sn))
                    cloudCmdMgr.mLocalConnector.connect(udpEntity.ip, udpEntity.port);
            } else {
                cloudCmdMgr.mCurBssid = NetworkUtils.getConnectedBssid();
            }
        }
    }

    @Override
    public final void onLocalBindSuccess(LocalBindMessage bindMessage) {
        boolean sameUser = true;
        Logger.debug("jdoe", "local onBindSuccess");
        if ((bindMessage == null)) 
            return;
        // A message with no user id skips the user comparison, leaving only the BSSID check and
        // the duplicate-vboxid check.
        if (!StringUtils.isNotEmpty(bindMessage.userId)) {
            if (NetworkUtils.isNearMacAddress(bindMessage.bssid, cloudCmdMgr.mCurBssid)) {
                // A repeat bind for the vboxid already recorded returns early, so DingDongApi is
                // notified once for each new vboxid.
                if (!StringUtils.isEmpty(cloudCmdMgr.mLocalBindVboxid) && cloudCmdMgr.mLocalBindVboxid.equals(bindMessage.vboxid)) {
                    return;
                }       
                cloudCmdMgr.mLocalBindSn = bindMessage.sn;
                cloudCmdMgr.mLocalBindVboxid = bindMessage.vboxid;
                DingDongApi.getInstance().notifyLocalBindSuccess(false, cloudCmdMgr.mLocalBindVboxid);
            }
        } else {
            Logger.debug("jdoe", "local onBindSuccess 2   bssid = " + cloudCmdMgr.mCurBssid + ", msg = "
                    + bindMessage.toString());
            CharSequence userId = DingDongApi.getInstance().mUserId;
            CharSequence msgUserId = bindMessage.userId;
            // When either id is null, the users count as the same only if both are null.
            if ((userId == null) || (msgUserId == null)) {
                if (userId != msgUserId) 
                    sameUser = false;
            } else {
                // Using the longer length makes regionMatches fail whenever the lengths differ:
                // "ab" against "AB" matches, but "ab" against "abc" asks for 3 chars from "ab" and
                // returns false.
                int length = Math.max(userId.length(), msgUserId.length());
                // Case-insensitive comparison of the whole user id
                sameUser = userId instanceof String && msgUserId instanceof String
                        ? ((String) userId)
                                .regionMatches(true, 0, (String) msgUserId, 0, length)
                        : userId.toString().regionMatches(true, 0,
                                msgUserId.toString(), 0, length);
            }
            if (sameUser) {
                if (NetworkUtils.isNearMacAddress(bindMessage.bssid, cloudCmdMgr.mCurBssid)) {
                    Logger.debug("jdoe", "local onBindSuccess 3 vboxid = " + cloudCmdMgr.mLocalBindVboxid);
                    if (!StringUtils.isEmpty(cloudCmdMgr.mLocalBindVboxid)) {
                        if (cloudCmdMgr.mLocalBindVboxid.equals(bindMessage.vboxid))
                            return;
                    }    
                    cloudCmdMgr.mLocalBindSn = bindMessage.sn;
                    cloudCmdMgr.mLocalBindVboxid = bindMessage.vboxid;
                    DingDongApi.getInstance().notifyLocalBindSuccess(false, cloudCmdMgr.mLocalBindVboxid);
                }
            }

        }

    }

    @Override
    public final void onCloudCommand(CommandMessage message) {
        // Cloud commands that arrive over the local link go through the same manager handler, with
        // false as its second argument.
        cloudCmdMgr.handlerMessage(message, false);
    }

    @Override
    public final void onDstConnectStateChanged(CloudState state) {

        Logger.debug("jdoe", "link_local_onDstConnetState1 = " + state + ", " + cloudCmdMgr.mDstConnectState);
        // Proceeds only when the state changed or a query was requested, and the flag is cleared
        // first so that a forced refresh runs once.
        if ((cloudCmdMgr.mDstConnectState != state) || cloudCmdMgr.mIsNeedQueryState) {
            cloudCmdMgr.mIsNeedQueryState = false;
            Logger.debug("jdoe", "link_local_onDstConnetState8");
            if (state == CloudState.Connected) {
                Logger.debug("jdoe",
                        "link_local_onDstConnetState2 Connected");
                cloudCmdMgr.mDstConnectState = state;
                // A pending bind notice is sent once the destination is connected. The flag and
                // the stored serial are then cleared so the notice is not sent again.
                if (cloudCmdMgr.mIsNeedSendBindSuccess) {
                    cloudCmdMgr.sendCmdToVbox(new CloudCmdRequest(
                            "bindfromphone", "", cloudCmdMgr.mBindSn));
                    cloudCmdMgr.mIsNeedSendBindSuccess = false;
                    cloudCmdMgr.mBindSn = "";
                }
            } else if ((cloudCmdMgr.mCloudConnector != null)
                    && (cloudCmdMgr.mCloudConnector.dstConnectState == CloudState.Connected)) {
                Logger.debug("jdoe", "link_local_onDstConnetState6 " + cloudCmdMgr.mDstConnectState + ", "
                        + cloudCmdMgr.mCloudConnector.dstConnectState);
                // While the cloud connector still reports Connected, a local non-connected state
                // does not override it, and the manager takes the cloud state instead.
                if (cloudCmdMgr.mDstConnectState != cloudCmdMgr.mCloudConnector.dstConnectState) {
                    cloudCmdMgr.mDstConnectState = cloudCmdMgr.mCloudConnector.dstConnectState;
                    Logger.debug("jdoe", "link_local_onDstConnetState3 cloud = " + cloudCmdMgr.mDstConnectState);
                }
                Logger.debug("jdoe", "link_local_onDstConnetState7");
            } else {
                cloudCmdMgr.mDstConnectState = state;
                Logger.debug("jdoe", "link_local_onDstConnetState4 = " + cloudCmdMgr.mDstConnectState);
            }
        } else {
            return;
        }
        try {
            // Listeners are notified here only when the cloud connector is absent or not connected
            // to the destination. An exception from the notification is logged and swallowed.
            if ((cloudCmdMgr.mCloudConnector == null || cloudCmdMgr.mCloudConnector.dstConnectState != CloudState.Connected)) {
                Logger.debug("jdoe", "link_local_onDstConnetState5 = " + cloudCmdMgr.mCloudVboxid + ", " + cloudCmdMgr.mDstConnectState);
                cloudCmdMgr.notifyDDConnectStateChange(cloudCmdMgr.mCloudVboxid, cloudCmdMgr.mDstConnectState, cloudCmdMgr.mState);
            }
        } catch (Exception e) {
            Logger.debug("jdoe", "local_onDstConnetState e = " + e.getMessage());
        }

    }
}
