/*
 * Turns the cloud socket's connect flag into the api's two notifications: true calls
 * notifyConnected and false calls notifyDisconnected. Nothing else is done here.
 */
package com.solvirio.dingdong.ai;

import com.solvirio.dingdong.cloudcommand.CloudConnector;
import com.solvirio.dingdong.util.Logger;

class SocketStateListener implements CloudConnector.SocketConnectListener {
    final DingDongApi api;

    SocketStateListener(final DingDongApi api) {
        this.api = api;
    }

    @Override
    public void socketConnect(boolean isConnect) {
        Logger.debug("zpp", "socketConnect = " + isConnect);
        if (isConnect) {
            this.api.notifyConnected();
        } else {
            this.api.notifyDisconnected();
        }
    }

}
