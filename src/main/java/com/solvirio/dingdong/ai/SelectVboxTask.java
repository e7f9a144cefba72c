package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

/**
 * Reports a selection code and vbox id to each cloud callback, in list order, while holding
 * mCloudLock.
 */
class SelectVboxTask implements Runnable {
    final DingDongApi outer;
    private final int code;
    private final String vboxid;

    SelectVboxTask(final DingDongApi outer, int code, String vboxid) {
        this.outer = outer;
        this.code = code;
        this.vboxid = vboxid;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onSelectVboxResult(this.code, this.vboxid);
            }
        }
    }
}
