/*
 * Runnable that passes one init result, a code and its message, to each cloud callback registered
 * on the api.
 */
package com.solvirio.dingdong.ai;

class InitResultTask implements Runnable {
    final DingDongApi api;
    private final int code;
    private final String msg;

    InitResultTask(final DingDongApi api, int code, String msg) {
        this.api = api;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Holds mCloudLock while walking the list; with an empty list the result goes nowhere.
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onInitResult(this.code, this.msg);
            }
        }
    }
}
