/*
 * Runnable that passes the queried state of one box, its id and an int state, to each cloud
 * callback registered on the api, under mCloudLock.
 */
package com.solvirio.dingdong.ai;

class QueryVboxStateTask implements Runnable {
    final DingDongApi api;
    private final String vboxId;
    private final int state;

    QueryVboxStateTask(final DingDongApi api, String vboxId, int state) {
        this.api = api;
        this.vboxId = vboxId;
        this.state = state;
    }

    @Override
    public void run() {
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onQueryVboxState(this.vboxId, this.state);
            }
        }
    }
}
