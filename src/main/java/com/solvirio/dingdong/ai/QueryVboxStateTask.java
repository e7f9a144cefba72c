package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

/**
 * Reports a queried vbox state to every cloud callback, in list order, under mCloudLock. An empty
 * list means nothing happens.
 */
class QueryVboxStateTask implements Runnable {
    final DingDongApi outer;
    private final String vboxId;
    private final int state;

    QueryVboxStateTask(final DingDongApi outer, String vboxId, int state) {
        this.outer = outer;
        this.vboxId = vboxId;
        this.state = state;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onQueryVboxState(this.vboxId, this.state);
            }
        }
    }
}
