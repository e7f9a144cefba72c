/*
 * Stand-in for the speaker command server (a server that commands speakers; not rebuilt here), on
 * 127.0.0.1. It speaks the SDK's binary packet protocol: it checks each client packet's token and
 * signature, answers the login (88) with 97, state queries (14) with 14 and heartbeats (99) with
 * 99, and relays data packets (10/11) to its stand-in speakers, whose answers go back as data
 * packets written by the SDK's own PacketWriter, with the speaker as their source. It pushes a
 * speaker going online (13) or offline (12) and can drop every link.
 */
package linkstubs;

import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.cloudcommand.PacketWriter;
import com.solvirio.dingdong.util.CompressUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandServer {

    public static final int MAGIC = 307656757;
    /** The server's key: six characters, as every packet's token is. */
    public static final String KEY = "k3y123";

    /** A stand-in speaker: it answers commands from its own state. */
    public static class Speaker {
        public final String vboxId, sn;
        public volatile boolean online = true, asleep;
        /** The singer of the song it plays; none: no song. */
        public volatile String singerId;
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        public final Map<String, Object> controls = new ConcurrentHashMap<>();

        public Speaker(String vboxId, String sn) {
            this.vboxId = vboxId;
            this.sn = sn;
        }

        /** The messages the speaker sends back for one command. */
        public List<JSONObject> handle(JSONObject command) throws Exception {
            String cmd = command.getString("cmd");
            Object params = command.opt("params");
            List<JSONObject> out = new ArrayList<>();
            JSONObject reply = new JSONObject().put("cmd", cmd).put("status", 0).put("sn", sn).put("vboxid", vboxId);
            switch (cmd) {
                case "getsettinginfo": {
                    JSONArray names = new JSONArray(String.valueOf(params)), items = new JSONArray();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        items.put(new JSONObject().put("name", name).put("value", settings.getOrDefault(name, "-1")));
                    }
                    out.add(reply.put("params", items.toString()));
                    break;
                }
                case "modifysettinginfo": {
                    JSONArray items = new JSONArray(String.valueOf(params));
                    for (int i = 0; i < items.length(); i++) {
                        settings.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("value"));
                    }
                    out.add(reply.put("params", items.toString()));
                    break;
                }
                case "setsleepmode":
                    asleep = "0".equals(String.valueOf(params));
                    out.add(reply);
                    out.add(state());
                    break;
                case "getcurrentvboxstate":
                    out.add(state());
                    break;
                default:
                    if (params != null) controls.put(cmd, params);
                    out.add(reply.put("params", controls.getOrDefault(cmd, "")));
            }
            return out;
        }

        JSONObject state() throws Exception {
            JSONObject result = new JSONObject().put("state", asleep ? 6 : 1).put("playsource", 0).put("playstate", controls.containsKey("play") ? 1 : 0);
            if (singerId != null) result.put("songentity", new JSONObject().put("singerid", singerId));
            return new JSONObject().put("cmd", "getcurrentvboxstate").put("vboxid", vboxId).put("sn", sn).put("result", result);
        }
    }

    private final ServerSocket server;
    public final Map<String, Speaker> speakers = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    public CommandServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    new Thread(client::run, "command client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "command server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public Speaker addSpeaker(String vboxId, String sn) {
        Speaker speaker = new Speaker(vboxId, sn);
        speakers.put(vboxId, speaker);
        return speaker;
    }

    /** Takes a speaker on or off line, and tells the clients (13 online, 12 offline). */
    public void setOnline(Speaker speaker, boolean online) throws IOException {
        speaker.online = online;
        for (Client client : clients) client.push(online ? 13 : 12, speaker.vboxId);
    }

    /** How many clients have logged in since the server started. */
    public volatile int logins;

    /** Drops every client link, as a server restart would. */
    public void dropLinks() throws IOException {
        for (Client client : clients) client.socket.close();
        clients.clear();
    }

    public void stop() throws IOException {
        server.close();
        dropLinks();
    }

    private final class Client {
        final Socket socket;
        final OutputStream out;
        final PacketWriter writer = new PacketWriter(KEY, 21, 0L);
        String userId = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (in.readInt() == MAGIC) {
                    int type = in.readUnsignedByte();
                    if (type == 99) {
                        write(new byte[]{0x12, 0x56, 0x6b, 0x35, 99});
                        continue;
                    }
                    byte seq = in.readByte();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    packet(type, seq, new DataInputStream(new ByteArrayInputStream(body)));
                }
            } catch (Exception e) {
                // the link ends
            } finally {
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void packet(int type, byte seq, DataInputStream in) throws Exception {
            byte[] token = new byte[6];
            in.readFully(token);
            long time = in.readLong();
            String salt = readString(in);
            byte[] sign = new byte[16];
            in.readFully(sign);
            String expected = HashUtils.hash(KEY + "|" + time + "|" + salt).substring(8, 24);
            if (!KEY.equals(new String(token, StandardCharsets.US_ASCII)) || !expected.equals(new String(sign, StandardCharsets.US_ASCII))) {
                throw new IOException("bad token or signature");
            }
            in.readByte(); // protocol version
            in.readByte(); // client type
            switch (type) {
                case 88:
                    in.readByte();
                    userId = readString(in);
                    logins++;
                    text(seq, 0);
                    break;
                case 14: {
                    in.readByte();
                    String id = readString(in);
                    Speaker speaker = speakers.get(id);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(bytes);
                    data.writeByte(0);
                    writeString(data, id);
                    data.writeByte(speaker != null && speaker.online ? 1 : 0);
                    write(header(14, seq, bytes.toByteArray()));
                    break;
                }
                case 10:
                case 11: {
                    in.readByte();
                    readString(in);
                    in.readByte();
                    String dstId = readString(in);
                    byte[] enc = new byte[in.readInt()];
                    in.readFully(enc);
                    byte[] raw = new byte[in.readInt()];
                    in.readFully(raw);
                    if (enc.length > 0 && new String(enc, StandardCharsets.UTF_8).contains("\"z\":1")) {
                        raw = CompressUtil.decompress(raw);
                    }
                    Speaker speaker = speakers.get(dstId);
                    if (speaker == null || !speaker.online) {
                        text(seq, 1);
                        break;
                    }
                    text(seq, 0);
                    for (JSONObject answer : speaker.handle(new JSONObject(new String(raw, StandardCharsets.UTF_8)))) {
                        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                        synchronized (this) {
                            writer.sendWithData(out, (byte) 1, speaker.vboxId, (byte) 2, userId, bytes, bytes.length);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /** 97: the answer to packet seq (0 done, 1 its target is offline). */
        void text(byte seq, int flag) throws IOException {
            write(header(97, seq, new byte[]{(byte) flag}));
        }

        void push(int type, String vboxId) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(0);
            writeString(data, vboxId);
            data.writeInt(0);
            write(header(type, null, bytes.toByteArray()));
        }

        synchronized void write(byte[] packet) throws IOException {
            out.write(packet);
            out.flush();
        }
    }

    /** magic, type, [subtype], length, body */
    static byte[] header(int type, Byte subtype, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(MAGIC);
        data.writeByte(type);
        if (subtype != null) data.writeByte(subtype);
        data.writeInt(body.length);
        data.write(body);
        return bytes.toByteArray();
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }
}
