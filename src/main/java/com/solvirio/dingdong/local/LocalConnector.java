/*
 * UDP messages and TCP packets arrive on socket threads. Each result is posted to the Handler
 * before the listener sees it, so listener callbacks run on the Handler's thread. connectState is
 * changed by the locked methods and, through setState, from the socket's thread; setState is the
 * only place that posts a change. Bytes from the TCP link pass through PacketReader, and only
 * commands reach the listener. Outgoing messages are framed by one PacketWriter that carries the
 * LAN token.
 */
package com.solvirio.dingdong.local;

import android.os.Handler;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.cloudcommand.CloudConnector.CloudState;
import com.solvirio.dingdong.cloudcommand.CommandMessage;
import com.solvirio.dingdong.cloudcommand.DataCommand;
import com.solvirio.dingdong.cloudcommand.DisconnectCommand;
import com.solvirio.dingdong.cloudcommand.LoginMessage;
import com.solvirio.dingdong.cloudcommand.PacketReader;
import com.solvirio.dingdong.cloudcommand.PacketWriter;
import com.solvirio.dingdong.cloudcommand.SocketClient;
import com.solvirio.dingdong.cloudcommand.TextMessage;
import com.solvirio.dingdong.localcmd.UdpSocket;
import com.solvirio.dingdong.util.Logger;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The direct link to a speaker on the same Wi-Fi. start() listens for speakers on the LAN (UDP)
 * and asks them to announce themselves; connect() opens a TCP link to one, framed as the cloud
 * link is. Results reach the listener on the given Handler.
 */
public class LocalConnector implements PacketReader.PacketListener, SocketClient.Listener {

    public interface LocalListener {
        void onLocalBroadcast(UdpEntity entity);

        void onLocalBindSuccess(LocalBindMessage message);

        void onCloudCommand(CommandMessage message);

        void onDstConnectStateChanged(CloudState state);
    }

    /**
     * The values of the "cmd" key in the UDP JSON: discover goes out, while announce and
     * bindsuccess come in.
     */
    public static final String DISCOVER = "discover";
    public static final String ANNOUNCE = "announce";
    public static final String BIND_SUCCESS = "bindsuccess";
    /** The token the LAN link's packets carry (six characters, as the cloud's key). */
    static final String LAN_TOKEN = "lan000";

    /**
     * Volatile because socket threads change it through setState while connect reads it under the
     * lock.
     */
    public volatile CloudState connectState = CloudState.Disconnected;

    private final Handler handler;
    private final LocalListener listener;
    private final PacketReader reader = new PacketReader(this);
    private final PacketWriter writer = new PacketWriter(LAN_TOKEN, 21, 0L);
    private UdpSocket udpSocket;
    private SocketClient socket;
    private String host;
    private int port;

    public LocalConnector(Handler handler, LocalListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Listens for speakers on the LAN and asks them to announce themselves. */
    public synchronized void start() {
        if (udpSocket == null) {
            udpSocket = new UdpSocket(DingDongApi.getInstance().globalContext());
            // where the discovery goes: the LAN's broadcast address unless a run names another
            udpSocket.remoteHost = System.getProperty("dingdong.lan.address");
            udpSocket.listener = this::onUdp;
            udpSocket.startListening();
        }
        // queued behind the socket's start
        udpSocket.sendString("{\"cmd\":\"" + DISCOVER + "\"}");
    }

    /**
     * Text that isn't JSON, or an announce without an ip or a numeric port, throws and is only
     * logged. Other cmd values are ignored. A missing sn, vboxid, userid or bssid becomes an empty
     * string through optString.
     */
    private void onUdp(byte[] buffer, int size) {
        try {
            JSONObject json = new JSONObject(new String(buffer, 0, size, StandardCharsets.UTF_8));
            String cmd = json.optString("cmd");
            if (ANNOUNCE.equals(cmd)) {
                final UdpEntity entity = new UdpEntity(json.getString("ip"), json.getInt("port"),
                        json.optString("sn"), json.optString("bssid"));
                handler.post(() -> listener.onLocalBroadcast(entity));
            } else if (BIND_SUCCESS.equals(cmd)) {
                final LocalBindMessage message = new LocalBindMessage();
                message.sn = json.optString("sn");
                message.vboxid = json.optString("vboxid");
                message.userId = json.optString("userid");
                message.bssid = json.optString("bssid");
                handler.post(() -> listener.onLocalBindSuccess(message));
            }
        } catch (Exception e) {
            Logger.debug("LocalConnector", "not a speaker message: " + e.getMessage());
        }
    }

    public synchronized void connect(String ip, int port) {
        // An existing link to the same address is kept while it is Connecting or Connected. A
        // different address, or a link already Disconnected, gets a new socket.
        if (socket != null && ip.equals(host) && port == this.port && connectState != CloudState.Disconnected) {
            return;
        }
        // closeSocket removes this listener before it closes the old socket, so the old socket's
        // onSocketClosed cannot mark the new link Disconnected.
        closeSocket();
        host = ip;
        this.port = port;
        socket = new SocketClient(ip, port, SocketClient.Mode.Binary);
        socket.addListener(this);
        // Set directly rather than through setState, so the listener never hears Connecting. The
        // next change it hears is Connected or Disconnected.
        connectState = CloudState.Connecting;
        socket.open();
    }

    public synchronized void disconnect() {
        closeSocket();
        setState(CloudState.Disconnected);
    }

    public synchronized void release() {
        disconnect();
        // After the disconnect, the UDP socket is released and nulled so that a later start()
        // creates a new one.
        if (udpSocket != null) {
            udpSocket.release();
            udpSocket = null;
        }
    }

    private void closeSocket() {
        if (socket != null) {
            socket.removeListener(this);
            socket.close();
            socket = null;
        }
    }

    public boolean send(String msg) {
        return write(msg, false);
    }

    public boolean sendZip(String msg) {
        return write(msg, true);
    }

    /**
     * Returns false when there is no socket, when its socket is not open yet (null stream), or
     * when writing throws. Both forms pass the same byte arguments 2 and 1 and the signed-in
     * user's id; only the writer method differs.
     */
    private boolean write(String msg, boolean zip) {
        try {
            SocketClient s = socket;
            OutputStream out = s == null ? null : s.getOutputStream();
            if (out == null) return false;
            byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
            String userId = DingDongApi.getInstance().mUserId;
            if (zip) {
                writer.sendEncrypted(out, (byte) 2, userId, (byte) 1, "", bytes, bytes.length);
            } else {
                writer.sendWithData(out, (byte) 2, userId, (byte) 1, "", bytes, bytes.length);
            }
            return true;
        } catch (Exception e) {
            Logger.error("LocalConnector", "send: " + e);
            return false;
        }
    }

    private void setState(final CloudState state) {
        // Repeated states are dropped. For example, once disconnect() has set Disconnected,
        // nothing more is posted for it.
        if (connectState == state) return;
        connectState = state;
        handler.post(() -> listener.onDstConnectStateChanged(state));
    }

    @Override
    public void onSocketOpened() {
        setState(CloudState.Connected);
    }

    @Override
    public void onSocketOpenFailed() {
        setState(CloudState.Disconnected);
    }

    @Override
    public void onSocketClosed() {
        setState(CloudState.Disconnected);
    }

    @Override
    public void onSocketData(byte[] data, int length) {
        // Called on the socket's read thread; PacketReader, built with this as its listener, calls
        // back the methods below.
        reader.feed(data, length);
    }

    /**
     * Left empty: the socket is opened in Binary mode, and that mode never calls onTextMessage.
     */
    @Override
    public void onTextMessage(String text) {
    }

    @Override
    public void onCommand(final CommandMessage message) {
        handler.post(() -> listener.onCloudCommand(message));
    }

    /**
     * Packet kinds other than commands are dropped on this link.
     */
    @Override
    public void onClientConnected(DataCommand dc) {
    }

    @Override
    public void onClientDisconnected(DisconnectCommand dc) {
    }

    @Override
    public void onLogin(LoginMessage lm) {
    }

    @Override
    public void onText(TextMessage tm) {
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onBytes() {
    }
}
