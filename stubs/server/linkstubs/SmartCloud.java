/*
 * Stand-in for the smart-cloud HTTP API (the service that keeps users' devices and commands them;
 * not rebuilt here). It serves the ApiUrls functions on 127.0.0.1 from in-memory state that the
 * requests change. Replies have the cloud's form: {status, result} or {status, error:{errorCode,
 * errorInfo}}.
 */
package linkstubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmartCloud extends JsonHttpStub {

    public static final int PORT = 18080;

    /** One function of the API: takes the request's JSON body and user, returns the whole reply. */
    public interface Function {
        JSONObject call(JSONObject body, String pin) throws Exception;
    }

    private final Map<String, Function> functions = new HashMap<>();
    /** The configuration stats received, newest last. */
    public final List<JSONObject> wifiStats = new ArrayList<>();
    /** The devices the cloud knows, by feed id; "owner" is the pin of the user they are bound to. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();

    public SmartCloud() throws IOException {
        super(PORT);
        functions.put("uploadWifiConfigInfo", (body, pin) -> {
            JSONObject params = new JSONObject(body.getString("jsonParams"));
            synchronized (wifiStats) {
                wifiStats.add(params);
            }
            return ok(null);
        });
        functions.put("bindDevice", (body, pin) -> {
            String feedId = body.getString("feed_id");
            JSONObject device = devices.get(feedId);
            if (device == null) {
                device = new JSONObject().put("feed_id", feedId).put("product_uuid", body.optString("product_uuid"))
                        .put("mac", body.optString("mac"));
                devices.put(feedId, device);
            }
            String owner = device.optString("owner");
            if (!owner.isEmpty() && !owner.equals(pin)) {
                return ok(new JSONObject().put("bind_status", 2).put("bind_users", new JSONArray().put(owner)));
            }
            device.put("owner", pin);
            return ok(new JSONObject().put("bind_status", 1));
        });
    }

    /** A device of the cloud, bound to owner (or to nobody, with null). */
    public synchronized JSONObject addDevice(String feedId, String productUuid, String owner) throws Exception {
        JSONObject device = new JSONObject().put("feed_id", feedId).put("product_uuid", productUuid).put("owner", owner);
        devices.put(feedId, device);
        return device;
    }

    @Override
    public SmartCloud start() {
        super.start();
        return this;
    }

    public static JSONObject ok(Object result) throws Exception {
        return new JSONObject().put("status", 0).put("result", result == null ? JSONObject.NULL : result);
    }

    public static JSONObject error(String code, String info) throws Exception {
        return new JSONObject().put("status", -1)
                .put("error", new JSONObject().put("errorCode", code).put("errorInfo", info));
    }

    @Override
    protected JSONObject reply(String name, JSONObject body, HttpExchange exchange) throws Exception {
        Function function = functions.get(name);
        String pin = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("pin")), "UTF-8");
        return function == null ? error("404", "no function " + name) : function.call(body, pin);
    }
}
