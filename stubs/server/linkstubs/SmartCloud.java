/*
 * Stand-in for the smart-cloud HTTP API (the service that keeps users' devices and commands them;
 * not rebuilt here). It serves the ApiUrls functions on 127.0.0.1 from in-memory state that the
 * requests change. Replies have the cloud's form: {status, result} or {status, error:{errorCode,
 * errorInfo}}.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SmartCloud {

    public static final int PORT = 18080;

    /** One function of the API: takes the request's JSON body, returns the whole reply. */
    public interface Function {
        JSONObject call(JSONObject body) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, Function> functions = new HashMap<>();

    /** The configuration stats received, newest last. */
    public final List<JSONObject> wifiStats = new ArrayList<>();

    public SmartCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        functions.put("uploadWifiConfigInfo", body -> {
            JSONObject params = new JSONObject(body.getString("jsonParams"));
            synchronized (wifiStats) {
                wifiStats.add(params);
            }
            return ok(null);
        });
    }

    public SmartCloud start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(1);
    }

    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("status", 0).put("result", result == null ? JSONObject.NULL : result);
    }

    public static JSONObject error(String code, String info) throws Exception {
        return new JSONObject().put("status", -1)
                .put("error", new JSONObject().put("errorCode", code).put("errorInfo", info));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Function function = functions.get(name);
        int code = 200;
        String reply;
        try {
            String text = read(exchange.getRequestBody());
            reply = function == null ? error("404", "no function " + name).toString()
                    : function.call(text.isEmpty() ? new JSONObject() : new JSONObject(text)).toString();
        } catch (Exception e) {
            code = 500;
            reply = "{\"status\":-1,\"error\":{\"errorCode\":\"500\",\"errorInfo\":\"" + e + "\"}}";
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
