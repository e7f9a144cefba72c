package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

/**
 * Delivers the init result code and message to each cloud callback, in list order, while holding
 * mCloudLock.
 */
class InitResultTask implements Runnable {
    final DingDongApi outer;
    private final int code;
    private final String msg;

    InitResultTask(final DingDongApi outer, int code, String msg) {
        this.outer = outer;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onInitResult(this.code, this.msg);
            }
        }
    }
}
