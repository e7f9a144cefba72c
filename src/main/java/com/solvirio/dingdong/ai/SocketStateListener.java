package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.cloudcommand.CloudConnector;
import com.solvirio.dingdong.util.Logger;

/**
 * Turns every socket state change directly into a connected or disconnected notification. Repeated
 * identical events are not filtered.
 */
class SocketStateListener implements CloudConnector.SocketConnectListener {
    final DingDongApi outer;

    SocketStateListener(final DingDongApi outer) {
        this.outer = outer;
    }

    @Override
    public void socketConntect(boolean isConnect) {
        Logger.debug("zpp", "socketConntect = " + isConnect);
        if (isConnect) {
            this.outer.notifyConnected();
        } else {
            this.outer.notifyDisconnected();
        }
    }

}
