/*
 * The HTTP side of the JSON stand-in servers: one server on 127.0.0.1 whose handler maps a
 * request path and body to a JSON reply. Calls are serialised, so the state needs no locks of its
 * own.
 */
package linkstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public abstract class JsonHttpStub {

    private final HttpServer server;

    protected JsonHttpStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** The reply to one request; exchange gives its path and headers. */
    protected abstract JSONObject reply(String path, JSONObject body, HttpExchange exchange) throws Exception;

    public JsonHttpStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(1);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String text = read(exchange.getRequestBody());
            synchronized (this) {
                reply = reply(exchange.getRequestURI().getPath().substring(1),
                        text.isEmpty() ? new JSONObject() : new JSONObject(text), exchange).toString();
            }
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
