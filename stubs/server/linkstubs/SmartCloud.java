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
    /** Where each device's H5 page is, its feed id after it. */
    public static final String PAGE = "http://127.0.0.1:" + PORT + "/h5/";

    /** One function of the API: takes the request's JSON body and user, returns the whole reply. */
    public interface Function {
        JSONObject call(JSONObject body, String pin) throws Exception;
    }

    /** The API's functions by name; a test may put another answer in place. */
    public final Map<String, Function> functions = new HashMap<>();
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
        functions.put("getDeviceList", (body, pin) -> {
            syncSpeakers(pin);
            return ok(new JSONObject().put("device_list", new JSONArray(devicesOf(pin))));
        });
        functions.put("getMessageCount", (body, pin) -> ok(new JSONObject().put("count", messages.getOrDefault(pin, 0))));
        functions.put("reportDeviceType", (body, pin) -> ok(null));
        functions.put("syncDevices", (body, pin) -> {
            syncSpeakers(pin);
            return ok(null);
        });
        functions.put("controlDevice", (body, pin) -> {
            // the power stream is switched over
            String feedId = String.valueOf(body.get("feed_id"));
            if (owned(feedId, pin) == null) return error("4004", "no such device");
            String stream = body.optString("stream_id", "power");
            setStream(feedId, stream, "1".equals(streamValue(feedId, stream)) ? "0" : "1");
            changed(feedId);
            return ok(new JSONObject().put("feed_id", feedId).put("snapshot", snapshot(feedId)));
        });
        functions.put("unbindDevice", (body, pin) -> {
            JSONObject device = owned(String.valueOf(body.get("feed_id")), pin);
            if (device == null) return error("4004", "no such device");
            device.put("owner", "");
            return ok(null);
        });
        functions.put("releaseUserAuth", (body, pin) -> {
            JSONObject device = owned(String.valueOf(body.get("feed_id")), pin);
            if (device == null) return error("4004", "no such device");
            device.put("auth_released", true);
            return ok(null);
        });
        functions.put("getProductModelList", (body, pin) -> ok(new JSONArray(products.values())));
        functions.put("claimProduct", (body, pin) -> {
            JSONObject product = products.get(body.optString("product_uuid"));
            if (product == null) return error("4004", "no such product");
            product.put("num", 0);
            return ok(null);
        });
        functions.put("getWaitAddModelList", (body, pin) -> ok(new JSONArray(waiting.getOrDefault(pin, new ArrayList<>()))));
        functions.put("parseQrCode", (body, pin) -> {
            String data = qrCodes.get(body.optString("qrcode"));
            return ok(data == null ? new JSONObject().put("data_type", 0) : new JSONObject().put("data_type", 1).put("data_value", data));
        });
        functions.put("bindByQrCode", (body, pin) -> {
            JSONObject product = products.get(body.optString("product_uuid"));
            return product == null ? error("4004", "no such product") : ok(product);
        });
        functions.put("getFeedDetail", (body, pin) -> {
            String feedId = String.valueOf(body.get("feed_id"));
            JSONObject device = owned(feedId, pin);
            if (device == null) return error("5004", "该设备已被解绑");
            return ok(new JSONObject().put("type", device.getInt("type"))
                    .put("device", new JSONObject().put("feed_id", feedId).put("device_name", device.getString("device_name"))
                            .put("status", device.optString("online_state")))
                    .put("product", new JSONObject().put("product_uuid", device.optString("product_uuid")).put("config_type", "")
                            .put("product_name", device.getString("device_name")))
                    .put("h5", new JSONObject().put("url", PAGE + feedId).put("version", "1"))
                    .put("streams", device.getJSONArray("snap_shot")));
        });
        functions.put("getAudioDetail", (body, pin) -> {
            JSONObject device = null;
            for (JSONObject d : devicesOf(pin)) if (body.optString("audio_uuid").equals(d.optString("audio_uuid"))) device = d;
            if (device == null) return error("5004", "该设备已被解绑");
            return ok(new JSONObject().put("h5Url", PAGE + device.getString("audio_uuid")).put("device_name", device.getString("device_name"))
                    .put("audio_model", "A1").put("device_image", ""));
        });
        functions.put("controlStreams", (body, pin) -> {
            String feedId = String.valueOf(body.get("feed_id"));
            if (owned(feedId, pin) == null) return error("4004", "no such device");
            JSONArray command = body.getJSONArray("command");
            for (int i = 0; i < command.length(); i++) {
                setStream(feedId, command.getJSONObject(i).getString("stream_id"), command.getJSONObject(i).getString("current_value"));
            }
            changed(feedId);
            return ok(new JSONObject().put("feed_id", feedId).put("snapshot", snapshot(feedId)));
        });
        functions.put("getSnapshot", (body, pin) -> {
            String feedId = String.valueOf(body.get("feed_id"));
            JSONObject device = owned(feedId, pin);
            if (device == null) return error("4004", "no such device");
            return ok(new JSONObject().put("feed_id", feedId).put("status", device.optString("online_state")).put("snapshot", snapshot(feedId)));
        });
        // a fridge's pictures ("pics") and egg flag ("lack_egg") are the device's own
        functions.put("getFridgePics", (body, pin) -> {
            JSONObject device = owned(String.valueOf(body.get("feed_id")), pin);
            if (device == null) return error("4004", "no such device");
            return ok(new JSONObject().put("feed_id", body.opt("feed_id")).put("pics", device.optJSONArray("pics") == null ? new JSONArray() : device.getJSONArray("pics")));
        });
        functions.put("isLackEgg", (body, pin) -> {
            JSONObject device = owned(String.valueOf(body.get("feed_id")), pin);
            if (device == null) return error("4004", "no such device");
            return ok(new JSONObject().put("feed_id", body.opt("feed_id")).put("lack", device.optBoolean("lack_egg")));
        });
        functions.put("getManualInfo", (body, pin) -> {
            JSONObject product = products.get(body.optString("uuidOrModel"));
            if (product == null) return error("4004", "no such product");
            return ok(new JSONObject().put("device_image", product.optString("img_url"))
                    .put("manual", new JSONArray().put(new JSONObject().put("h5_url", PAGE + "manual/" + product.getString("product_uuid")))));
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

    /**
     * A device of the user owner, in the form the device list gives it: name, type (1 Wi-Fi, 2
     * speaker, 3 no network, 4 shared), online state ("1" on line, "0" off) and its snapshot of
     * streams, "power" among them.
     */
    public synchronized JSONObject addUserDevice(String feedId, String name, int type, String owner, String online) throws Exception {
        JSONObject device = addDevice(feedId, "product-" + type, owner).put("device_name", name).put("type", type)
                .put("online_state", online).put("gmt_create", "2026-12-01 10:00:00")
                .put("snap_shot", new JSONArray().put(new JSONObject().put("stream_id", "power").put("value", "0")));
        return device;
    }

    /** The products users can add, by uuid (product_uuid, product_name, img_url, type, num, config_type). */
    public final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** The products waiting to be added, for each user. */
    public final Map<String, List<JSONObject>> waiting = new HashMap<>();
    /** What the cloud reads in QR codes it knows: the code's data. */
    public final Map<String, String> qrCodes = new HashMap<>();

    public synchronized JSONObject addProduct(String uuid, String name, int type, int num) throws Exception {
        JSONObject product = new JSONObject().put("product_uuid", uuid).put("product_name", name).put("type", type)
                .put("num", num).put("img_url", "");
        products.put(uuid, product);
        return product;
    }

    /** A speaker of the user owner, as the device list gives it (type 2, audio_uuid). */
    public synchronized JSONObject addUserSpeaker(String feedId, String name, String audioUuid, String owner) throws Exception {
        return addUserDevice(feedId, name, 2, owner, "1").put("audio_uuid", audioUuid);
    }

    /** What device pages posted to the cloud ("h5api/..."), with their path. */
    public final List<JSONObject> pagePosts = new ArrayList<>();

    /** Messages waiting for each user. */
    public final Map<String, Integer> messages = new HashMap<>();

    /** Called with a device's feed id after a request changed its streams (the push server listens). */
    public volatile java.util.function.Consumer<String> onChange;

    /** The speaker cloud whose bindings the users' speakers (type 2) follow; none: they stay. */
    public volatile SpeakerCloud speakerCloud;

    /** The user's speakers that the speaker cloud no longer binds to the user are unbound here. */
    private synchronized void syncSpeakers(String pin) throws Exception {
        SpeakerCloud speakers = speakerCloud;
        if (speakers == null) return;
        for (JSONObject device : devicesOf(pin)) {
            if (device.optInt("type") == 2 && !speakers.isBoundTo(device.optString("audio_uuid"), pin)) device.put("owner", "");
        }
    }

    private List<JSONObject> devicesOf(String pin) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject device : devices.values()) {
            if (pin.equals(device.optString("owner"))) list.add(device);
        }
        return list;
    }

    /** The stream's value, as [{stream_id, current_value}] text. */
    public synchronized String snapshot(String feedId) throws Exception {
        JSONArray snapshot = new JSONArray();
        JSONArray streams = devices.get(feedId).getJSONArray("snap_shot");
        for (int i = 0; i < streams.length(); i++) {
            snapshot.put(new JSONObject().put("stream_id", streams.getJSONObject(i).getString("stream_id"))
                    .put("current_value", streams.getJSONObject(i).getString("value")));
        }
        return snapshot.toString();
    }

    public synchronized String streamValue(String feedId, String streamId) throws Exception {
        JSONArray streams = devices.get(feedId).getJSONArray("snap_shot");
        for (int i = 0; i < streams.length(); i++) {
            if (streams.getJSONObject(i).getString("stream_id").equals(streamId)) return streams.getJSONObject(i).getString("value");
        }
        return null;
    }

    private void setStream(String feedId, String streamId, String value) throws Exception {
        JSONArray streams = devices.get(feedId).getJSONArray("snap_shot");
        for (int i = 0; i < streams.length(); i++) {
            if (streams.getJSONObject(i).getString("stream_id").equals(streamId)) {
                streams.getJSONObject(i).put("value", value);
                return;
            }
        }
        streams.put(new JSONObject().put("stream_id", streamId).put("value", value));
    }

    private JSONObject owned(String feedId, String pin) {
        JSONObject device = devices.get(feedId);
        return device != null && pin.equals(device.optString("owner")) ? device : null;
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

    private void changed(String feedId) {
        java.util.function.Consumer<String> listener = onChange;
        if (listener != null) listener.accept(feedId);
    }

    @Override
    protected JSONObject reply(String name, JSONObject body, HttpExchange exchange) throws Exception {
        Function function = functions.get(name);
        String pin = URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("pin")), "UTF-8");
        if (function == null && name.startsWith("h5api/")) {
            // a device page's own requests: kept, and answered with what was posted
            pagePosts.add(new JSONObject(body.toString()).put("path", name));
            return ok(body);
        }
        return function == null ? error("404", "no function " + name) : function.call(body, pin);
    }
}
