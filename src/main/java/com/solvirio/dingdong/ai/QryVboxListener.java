/*
 * Turns the reply to a box-list query into VBoxInfo objects and reports them through the api's
 * notifyQryVBoxResult and notifySelectVboxResult. Select codes are 0 when the wanted box was
 * found, 1 for a failure or a fallback choice, and 2 for a network error. When the api's
 * mIsNewBindVbox flag is set, the listener also picks the current box, copies its details into the
 * shared BaseParams, clears the flag and calls connect.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.response.UserVboxList;
import com.solvirio.dingdong.response.VBoxEntry;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.wifi.VBoxInfo;

import java.util.ArrayList;
import java.util.List;

class QryVboxListener implements RequestCallback {
    final DingDongApi api;

    QryVboxListener(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void onSuccess(ApiResponse t) {
        Logger.debug("zpp", "----------1-----------");
        if (t.isSuccess() && (t.data instanceof UserVboxList)) {
            List<VBoxEntry> resultVboxList = ((UserVboxList) t.data).vboxes;

            List<VBoxInfo> vboxInfoList = new ArrayList<VBoxInfo>();
            Logger.debug("zpp", "----------2-----------");
            // A null or empty list is not an error: the query result is an empty list, not null,
            // but selection still reports code 1 with an empty id.
            if (resultVboxList == null || resultVboxList.isEmpty()) {
                Logger.debug("zpp", "----------4-----------");
                this.api.notifyQryVBoxResult(vboxInfoList);
                this.api.notifySelectVboxResult(1, "");
            } else {
                for (VBoxEntry entry : resultVboxList) {
                    vboxInfoList.add(new VBoxInfo(entry.vboxId, entry.sn, entry.nickname, entry.model, entry.status, entry.version));
                }
                // Selection happens only after a new bind; otherwise the list is reported and the
                // current box is left alone.
                if (this.api.mIsNewBindVbox) {
                    Logger.debug("zpp", "----------3-----------");
                    for (VBoxInfo i : vboxInfoList) {
                        // Looks for the box whose id matches mVboxId; the first match becomes
                        // current and is reported with code 0.
                        if (i.vboxid.equals(this.api.mVboxId)) {
                            this.api.mVBoxInfo = i;
                            this.api.notifySelectVboxResult(0, this.api.mVBoxInfo.vboxid);
                            break;
                        }
                    }
                    // Falls back to the first entry, with code 1, only when mVBoxInfo is still
                    // null after the search.
                    if (this.api.mVBoxInfo == null) {
                        this.api.mVBoxInfo = vboxInfoList.get(0);
                        this.api.notifySelectVboxResult(1, this.api.mVBoxInfo.vboxid);
                    }
                    // Copies the chosen box into the shared BaseParams, using its serial number
                    // for both vboxSn and deviceSn, before connect is called.
                    BaseParams params = BaseParams.getInstance();
                    VBoxInfo info = this.api.mVBoxInfo;
                    Logger.debug("zpp", "setVboxInfo1");
                    params.vboxSn = info.sn;
                    params.deviceSn = info.sn;
                    params.vboxNickname = info.nickname;
                    params.vboxId = info.vboxid;
                    // Clearing the flag first means a later query reply does not select a box
                    // again or reconnect.
                    this.api.mIsNewBindVbox = false;
                    this.api.connect();
                }
                // The list is reported after any selection, so select and connect come before the
                // query result.
                this.api.notifyQryVBoxResult(vboxInfoList);
            }
        } else {
            Logger.debug("zpp", "----------5-----------");
            // A non-success reply, or data that is not a UserVboxList, is reported as a null list.
            this.api.notifyQryVBoxResult(null);
            this.api.notifySelectVboxResult(1, "");
        }
    }

    @Override
    public void onFail(int code, String msg) {
        // A server failure gives a null list and select code 1.
        this.api.notifyQryVBoxResult(null);
        this.api.notifySelectVboxResult(1, "");
    }

    @Override
    public void onNetError(int i, String msg) {
        this.api.notifyQryVBoxResult(null);
        // A network error gives a null list and select code 2, which sets it apart from a server
        // failure.
        this.api.notifySelectVboxResult(2, "");
    }

}
