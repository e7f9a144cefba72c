/*
 * Runnable that reports a state change for one box, its id and an int state, to each cloud
 * callback registered on the api.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.util.Logger;

class OnStateChangeTask implements Runnable {
    final DingDongApi api;
    private final String vboxId;
    private final int state;

    OnStateChangeTask(final DingDongApi api, String vboxId, int state) {
        this.api = api;
        this.vboxId = vboxId;
        this.state = state;
    }

    @Override
    public void run() {
        // The loop runs under mCloudLock, and the debug line inside it prints once per callback,
        // so an empty list logs nothing.
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onStateChange(this.vboxId, this.state);
                Logger.debug("zpp", "onStateChange vboxId = " + this.vboxId + " ,state = " + this.state);
            }
        }
    }
}
