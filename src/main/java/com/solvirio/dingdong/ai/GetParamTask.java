/*
 * Runnable that hands one get-param result, a key and its value, to each cloud callback registered
 * on the api.
 */
package com.solvirio.dingdong.ai;

class GetParamTask implements Runnable {
    final DingDongApi api;
    private final String key;
    private final String value;

    GetParamTask(final DingDongApi api, String key, String value) {
        this.api = api;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        // The lock on mCloudLock is held for the whole loop, so every callback gets the same key
        // and value in list order.
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onGetParamResult(this.key, this.value);
            }
        }
    }
}
