/*
 * Runnable that passes one reset result, a code and a message, to each cloud callback registered
 * on the api.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.util.Logger;

class ResetResultTask implements Runnable {
    final DingDongApi api;
    private final int code;
    private final String msg;

    ResetResultTask(final DingDongApi api, int code, String msg) {
        this.api = api;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Holds mCloudLock for the loop; the debug line prints before each callback call, so it
        // appears once per registered callback.
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                Logger.debug("zpp", "notifyResetResult onResetResult--1");
                this.api.mIDDCloudCallbackList.get(i).onResetResult(this.code, this.msg);
            }
        }
    }
}
