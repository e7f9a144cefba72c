package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

/**
 * Reports a set-parameter result as a key and value pair to each cloud callback, in list order,
 * under mCloudLock.
 */
class SetParamTask implements Runnable {
    final DingDongApi outer;
    private final String key;
    private final String value;

    SetParamTask(final DingDongApi outer, String key, String value) {
        this.outer = outer;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onSetParamResult(this.key, this.value);
            }
        }
    }
}
