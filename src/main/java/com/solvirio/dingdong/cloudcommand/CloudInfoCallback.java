/*
 * Handles the reply to a cloud-info request. On success it derives a clock offset and the session
 * key from the response; if host, port or key differ from the configured ones, it stores them,
 * builds a new PacketWriter and connects. Each failure callback posts message 80 after 5000 ms, so
 * the request repeats until it succeeds.
 */
package com.solvirio.dingdong.cloudcommand;

import android.util.Base64;

import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.response.CloudInfoResponse;
import com.solvirio.dingdong.util.CodeUtil;
import com.solvirio.dingdong.util.CryptoUtil;
import com.solvirio.dingdong.util.Logger;

import java.util.Locale;

final class CloudInfoCallback implements RequestCallback {

    final CloudConnector connector;

    CloudInfoCallback(CloudConnector connector) {
        this.connector=connector;
    }

    @Override
    public final void onSuccess(ApiResponse result) {
        if (result.isSuccess()) {
            // A success with no data neither connects nor schedules a retry.
            if (!(result == null || result.data == null)) {
                CloudInfoResponse response = (CloudInfoResponse) result.data;
                Logger.debug("zpp", "CloudConnector_onCloudInfo");
                // timestamp is parsed with Long.decode as milliseconds, so the difference is the
                // offset PacketWriter adds to local time.
                long serverInterval = Long.decode(response.timestamp) - System.currentTimeMillis();
                // The decryption key joins the first two characters of ip, CodeUtil.takeChars of
                // port and of timestamp, the first character of timestamp and a fixed suffix; a
                // null result gives an empty key.
                byte[] bytes = CryptoUtil.decrypt(Base64.decode(response.key, 0), String.format(Locale.US, "%s%s%s%s%s", response.ip.substring(0, 2), CodeUtil.takeChars(response.port, 2), response.timestamp.substring(0, 1), CodeUtil.takeChars(response.timestamp, 1), "%$").getBytes());
                String key = bytes == null ? "" : new String(bytes);
                // When all three match the configured values, nothing is rebuilt or reconnected.
                if (!response.ip.equals(connector.configHost) || !response.port.equals(connector.configPort) || !key.equals(connector.configKey)) {
                    connector.host = response.ip;
                    BaseParams.getInstance().extra1 = connector.host;
                    BaseParams.getInstance().extra2 = response.port;
                    // the key is cached, as requestCloudInfo reads it, for a fast reconnect
                    BaseParams.getInstance().extra3 = Base64.encodeToString(CryptoUtil.encrypt(key.getBytes(),
                            HashUtils.hash("SALT_PLACEHOLDER").substring(0, 8).getBytes()), 0);
                    connector.port = Integer.parseInt(response.port);
                    // Client type 11 under useV2Protocol, else 21; PacketWriter marks frames type
                    // 11 only for client 11.
                    connector.codec = new PacketWriter(key, connector.useV2Protocol ? 11 : 21, serverInterval);
                    connector.connectInternal();
                }
            }
        } else {
            this.connector.handler.sendEmptyMessageDelayed(80, 5000);
            Logger.error("zpp", "获取云端地址失败222");
        }
    }

    @Override
    public final void onNetError(int code,String msg) {
        this.connector.handler.sendEmptyMessageDelayed(80, 5000);
        Logger.error("zpp", "获取云端地址失败");
    }

    @Override
    public final void onFail(int code, String msg) {
        this.connector.handler.sendEmptyMessageDelayed(80, 5000);
        Logger.error("zpp", "获取云端地址失败222");
    }
}
