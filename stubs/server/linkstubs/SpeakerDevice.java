/*
 * Stand-in for a speaker on the LAN (a device; not rebuilt here). It has its own loopback address
 * (the phone's UDP ports are the same numbers, so the two need different addresses on one machine).
 * It answers discovery with where its direct link listens, takes that link (the SDK's packets,
 * answered from the same state as a CommandServer.Speaker), and during provisioning takes
 * "connectwifi" and then announces on the LAN that it was bound.
 */
package linkstubs;

import com.solvirio.dingdong.cloudcommand.PacketWriter;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeakerDevice {

    /** The LAN's port (discovery, announcements) and the provisioning port of its access point. */
    public static final int UDP_PORT = 2345, AP_PORT = 3333;

    public final CommandServer.Speaker state;
    private final String address, bssid;
    private final DatagramSocket udp, ap;
    private final ServerSocket lan;
    /** The commands that came over the direct link, and the Wi-Fi provisioning it was given. */
    public final List<String> lanCommands = new CopyOnWriteArrayList<>();
    public volatile JSONObject provisioned;

    public SpeakerDevice(String address, String vboxId, String sn, String bssid) throws IOException {
        this.address = address;
        this.bssid = bssid;
        state = new CommandServer.Speaker(vboxId, sn);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(address), UDP_PORT));
        ap = new DatagramSocket(null);
        ap.setReuseAddress(true);
        ap.bind(new InetSocketAddress(InetAddress.getByName(address), AP_PORT));
        lan = new ServerSocket(0, 5, InetAddress.getByName(address));
        daemon(() -> listen(udp));
        daemon(() -> listen(ap));
        daemon(this::accept);
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "speaker device");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        udp.close();
        ap.close();
        lan.close();
    }

    private void listen(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if ("discover".equals(message.optString("cmd"))) {
                    reply(packet, new JSONObject().put("cmd", "announce").put("ip", address).put("port", lan.getLocalPort())
                            .put("sn", state.sn).put("bssid", bssid));
                } else if ("connectwifi".equals(message.optString("cmd"))) {
                    provisioned = message;
                    Thread.sleep(500); // joining the home Wi-Fi
                    // on the home Wi-Fi now: it tells the phone's LAN it was bound to the user
                    reply(packet, new JSONObject().put("cmd", "bindsuccess").put("sn", state.sn).put("vboxid", state.vboxId)
                            .put("userid", message.optString("userid")).put("bssid", bssid));
                }
            } catch (Exception e) {
                // closed, or not a message
            }
        }
    }

    private void reply(DatagramPacket to, JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(bytes, bytes.length, to.getAddress(), UDP_PORT));
    }

    private void accept() {
        while (!lan.isClosed()) {
            try {
                Socket socket = lan.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The direct link: data packets in, the speaker's answers out as data packets. */
    private void serve(Socket socket) {
        PacketWriter writer = new PacketWriter("lan000", 21, 0L);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            OutputStream out = socket.getOutputStream();
            while (in.readInt() == CommandServer.MAGIC) {
                int type = in.readUnsignedByte();
                if (type == 99) continue;
                in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(body));
                packet.skipBytes(6 + 8);
                CommandServer.readString(packet);
                packet.skipBytes(16 + 3);
                String userId = CommandServer.readString(packet);
                packet.readByte();
                CommandServer.readString(packet);
                packet.skipBytes(packet.readInt());
                byte[] raw = new byte[packet.readInt()];
                packet.readFully(raw);
                String command = new String(raw, StandardCharsets.UTF_8);
                lanCommands.add(command);
                for (JSONObject answer : state.handle(new JSONObject(command))) {
                    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                    writer.sendWithData(out, (byte) 1, state.vboxId, (byte) 2, userId, bytes, bytes.length);
                }
            }
        } catch (Exception e) {
            // the link ends
        }
    }
}
