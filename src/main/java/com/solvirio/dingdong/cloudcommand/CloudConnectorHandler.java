/*
 * Runs the cloud connector's control steps on the looper thread given to the handler, switching on
 * codes posted to connector.handler: connect, keepalive, disconnect, heartbeat timeout,
 * connection-state query, cloud-info request and clock correction. Codes 70 and 81 post further
 * messages, so one message can start a repeating or retrying sequence.
 */
package com.solvirio.dingdong.cloudcommand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.StringUtils;

final class CloudConnectorHandler extends Handler {
    final CloudConnector connector;

    CloudConnectorHandler(CloudConnector connector, Looper looper) {
        super(looper);
        this.connector=connector;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 69:
                Logger.debug("zpp", "CloudConnector_msg_connect");
                connector.connectInternal();
                return;
            case 70:
                connector.sendKeepAlive();
                // Reposting itself every 10000 ms makes a single 70 message a repeating keepalive.
                connector.handler.sendEmptyMessageDelayed(70, 10000);
                return;
            case 71:
                Logger.debug("zpp", "CloudConnector_msg_disconnect");
                connector.disconnect();
                return;
            case 72:
                Logger.debug("zpp", "CloudConnector_msg_check_heart_beat");
                connector.disconnect();
                connector.onSocketClosed();
                return;
            case 73:
                Logger.debug("zpp", "CloudConnector_msg_query_conn_state");
                connector.sendDstMessage();
                return;
            case 80:
                Logger.debug("zpp", "CloudConnector_msg_req_cloud_info");
                connector.requestCloudInfo();
                return;
            case 81:
                Logger.debug("zpp", "CloudConnector_msg_time_error");
                // The string is multiplied by 1000 and local time subtracted; a server 30 s ahead
                // gives about 30000, which PacketWriter.serverTime adds to every send time.
                String curr =(String) msg.obj;
                if (StringUtils.isNumeric(curr)) {
                    // With no codec yet, the correction is dropped and no reconnect is made.
                    if(connector.codec != null) {
                        connector.codec.timeOffset = Long.parseLong(curr)* 1000L - System.currentTimeMillis();
                        connector.connectInternal();
                    }
                } else {
                    // A non-numeric value drops the connection and re-requests cloud info after
                    // 100 ms.
                    connector.disconnect();
                    connector.handler.sendEmptyMessageDelayed(80, 100);
                }
                return;
            default:
                super.handleMessage(msg);
                return;
        }
    }
}
