package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

/**
 * Delivers the singer info code and text to each cloud callback, in list order, while holding
 * mCloudLock.
 */
class SingerInfoTask implements Runnable {
    final DingDongApi outer;
    private final int code;
    private final String msg;

    SingerInfoTask(final DingDongApi outer, int code, String msg) {
        this.outer = outer;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onGetSingerInfo(this.code, this.msg);
            }
        }
    }
}
