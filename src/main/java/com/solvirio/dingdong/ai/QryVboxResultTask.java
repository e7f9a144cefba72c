package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.callback.IDDCloudCallback;

import java.util.List;

/**
 * The same vboxes instance is handed to every callback, so a callback that changes it affects the
 * callbacks after it.
 */
class QryVboxResultTask implements Runnable {
    final DingDongApi outer;
    private final List vboxes;

    QryVboxResultTask(final DingDongApi outer, List vboxes) {
        this.outer = outer;
        this.vboxes = vboxes;
    }

    @Override
    public void run() {
        synchronized (this.outer.mCloudLock) {
            for (int i = 0; i < this.outer.mIDDCloudCallbackList.size(); i++) {
                ((IDDCloudCallback) this.outer.mIDDCloudCallbackList.get(i)).onQryVBoxResult(this.vboxes);
            }
        }
    }
}
