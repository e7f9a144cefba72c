/*
 * Runnable that passes one box-list query result to each cloud callback registered on the api,
 * holding mCloudLock while it walks the list.
 */
package com.solvirio.dingdong.ai;

import java.util.List;

class QryVboxResultTask implements Runnable {
    final DingDongApi api;
    private final List vboxes;

    QryVboxResultTask(final DingDongApi api, List vboxes) {
        this.api = api;
        this.vboxes = vboxes;
    }

    @Override
    public void run() {
        synchronized (this.api.mCloudLock) {
            for (int i = 0; i < this.api.mIDDCloudCallbackList.size(); i++) {
                this.api.mIDDCloudCallbackList.get(i).onQryVBoxResult(this.vboxes);
            }
        }
    }
}
