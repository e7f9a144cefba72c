/*
 * Runnable that reports which box was selected, as a result code and a box id, to each cloud
 * callback registered on the api, under mCloudLock.
 */
package com.solvirio.dingdong.ai;

class SelectVboxTask implements Runnable {
    final DingDongApi api;
    private final int code;
    private final String vboxid;

    SelectVboxTask(final DingDongApi api, int code, String vboxid) {
        this.api = api;
        this.code = code;
        this.vboxid = vboxid;
    }

    @Override
    public void run() {
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onSelectVboxResult(this.code, this.vboxid);
            }
        }
    }
}
