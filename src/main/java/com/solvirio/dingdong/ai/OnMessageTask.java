/*
 * Runnable that passes one incoming message string to each cloud callback registered on the api,
 * under mCloudLock.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.util.Logger;

class OnMessageTask implements Runnable {
    final DingDongApi api;
    private final String msg;

    OnMessageTask(final DingDongApi api, String msg) {
        this.api = api;
        this.msg = msg;
    }

    @Override
    public void run() {
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onMessage(this.msg);
                // The log line sits inside the loop, so it prints once per callback and not at all
                // when the list is empty.
                Logger.debug("zpp", "onMessage = " + this.msg);
            }
        }
    }
}
