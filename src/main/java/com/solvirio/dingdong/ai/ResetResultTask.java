package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;
import com.solvirio.dingdong.util.Logger;

/**
 * Delivers the reset code and message to every cloud callback under mCloudLock. The debug line is
 * written once per callback, not once per reset.
 */
class ResetResultTask implements Runnable {
    final DingDongApi outer;
    private final int code;
    private final String msg;

    ResetResultTask(final DingDongApi outer, int code, String msg) {
        this.outer = outer;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                Logger.debug("zpp", "notifyResetResult onResetResult--1");
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onResetResult(this.code, this.msg);
            }
        }
    }
}
