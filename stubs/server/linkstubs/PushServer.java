/*
 * Stand-in for the device cloud's push server (a server that commands devices; not rebuilt
 * here), on 127.0.0.1. It speaks JSON lines ending in CRLF ({header: {code, seq}, body}): it
 * answers auth and heartbeats, takes snapshot subscriptions and pushes to subscribers the
 * snapshots of the smart-cloud stand-in's devices, at once and whenever a request changes them.
 */
package linkstubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

    public static final int PORT = 18082;

    private final SmartCloud cloud;
    private final ServerSocket server;
    private final Thread accept;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** The auth bodies received: sys_id, tgt, pin. */
    public final List<JSONObject> auths = new CopyOnWriteArrayList<>();

    public PushServer(SmartCloud cloud) throws IOException {
        this.cloud = cloud;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        cloud.onChange = this::push;
        accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    new Thread(client::run, "push client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Drops every link, as a restart of the server would. */
    public void dropLinks() {
        for (Client client : clients) client.close();
        clients.clear();
    }

    /** Closes the port; it is free again when this returns. */
    public void stop() throws IOException {
        server.close();
        try {
            accept.join(5000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        dropLinks();
    }

    /** Pushes the device's snapshot to its subscribers. */
    public void push(String feedId) {
        for (Client client : clients) {
            if (client.feeds.contains(feedId)) client.snapshot(feedId);
        }
    }

    private final class Client {
        final Socket socket;
        final Set<String> feeds = ConcurrentHashMap.newKeySet();

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) handle(new JSONObject(line));
                }
            } catch (Exception e) {
                // the link ends
            } finally {
                clients.remove(this);
                close();
            }
        }

        void handle(JSONObject message) throws Exception {
            String code = message.getJSONObject("header").getString("code");
            JSONObject body = message.optJSONObject("body");
            switch (code) {
                case "auth":
                    auths.add(body);
                    send(code + "_resp", new JSONObject());
                    break;
                case "sub_snapshot":
                case "batch_sub_snapshot": {
                    JSONArray ids = body.has("feed_id_list") ? body.getJSONArray("feed_id_list") : new JSONArray().put(body.getString("feed_id"));
                    for (int i = 0; i < ids.length(); i++) feeds.add(ids.getString(i));
                    send(code + "_resp", body.has("feed_id") ? new JSONObject().put("feed_id", body.getString("feed_id")).put("data", data(body.getString("feed_id"))) : body);
                    for (int i = 0; i < ids.length(); i++) snapshot(ids.getString(i));
                    break;
                }
                case "unsub_snapshot":
                case "batch_unsub_snapshot": {
                    JSONArray ids = body.has("feed_id_list") ? body.getJSONArray("feed_id_list") : new JSONArray().put(body.getString("feed_id"));
                    for (int i = 0; i < ids.length(); i++) feeds.remove(ids.getString(i));
                    send(code + "_resp", body);
                    break;
                }
                default:
                    send(code + "_resp", new JSONObject());
            }
        }

        JSONObject data(String feedId) throws Exception {
            JSONObject device = cloud.devices.get(feedId);
            return new JSONObject().put("result", new JSONObject().put("status", device == null ? "0" : device.optString("online_state", "1"))
                    .put("streams", device == null ? "[]" : cloud.snapshot(feedId)));
        }

        void snapshot(String feedId) {
            try {
                send("snapshot", new JSONObject().put("feed_id", feedId).put("data", data(feedId)));
            } catch (Exception e) {
                close();
            }
        }

        synchronized void send(String code, JSONObject body) throws Exception {
            String line = new JSONObject().put("header", new JSONObject().put("code", code).put("seq", System.nanoTime() % 100000))
                    .put("body", body).toString() + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
