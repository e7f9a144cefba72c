/*
 * Runnable that passes one singer-info result, a code and the info string, to each cloud callback
 * registered on the api, holding mCloudLock for the loop.
 */
package com.solvirio.dingdong.ai;

class SingerInfoTask implements Runnable {
    final DingDongApi api;
    private final int code;
    private final String msg;

    SingerInfoTask(final DingDongApi api, int code, String msg) {
        this.api = api;
        this.code = code;
        this.msg = msg;
    }

    @Override
    public void run() {
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onGetSingerInfo(this.code, this.msg);
            }
        }
    }
}
