/*
 * Stand-in for the speaker cloud's HTTP API (the service that keeps speaker accounts and commands
 * speakers; not rebuilt here), on 127.0.0.1. Its users sign in with a password and own speakers;
 * replies are computed from that state in the form the SDK's ResponseParser reads:
 * {"respbase": {returncode, returndesc, status}, "respparam": {...}}.
 */
package linkstubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SpeakerCloud extends JsonHttpStub {

    public static final int PORT = 18081;
    public static final String URL = "http://127.0.0.1:" + PORT + "/";

    /** Accounts by name: password, userid, nickname. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Speakers by vboxid: sn, nickname, model, status, version and owner (a userid, or ""). */
    public final Map<String, JSONObject> speakers = new LinkedHashMap<>();
    /** Singers by id. */
    public final Map<String, JSONObject> singers = new LinkedHashMap<>();
    /** The command server handed out by getcloudconfiginfo: host, port and its six-character key. */
    private String commandHost, commandPort, commandKey;

    public SpeakerCloud() throws IOException {
        super(PORT);
    }

    @Override
    public SpeakerCloud start() {
        super.start();
        return this;
    }

    public synchronized void addUser(String account, String password, String userId) throws Exception {
        users.put(account, new JSONObject().put("password", password).put("userid", userId).put("nickname", account));
    }

    public synchronized JSONObject addSpeaker(String vboxId, String sn, String owner) throws Exception {
        JSONObject speaker = new JSONObject().put("vboxid", vboxId).put("sn", sn).put("nickname", "speaker " + sn)
                .put("model", "A1").put("status", "1").put("version", "1.0").put("owner", owner);
        speakers.put(vboxId, speaker);
        return speaker;
    }

    /** Whether the speaker is bound to the user who signs in as account. */
    public synchronized boolean isBoundTo(String vboxId, String account) {
        JSONObject user = users.get(account), speaker = speakers.get(vboxId);
        return user != null && speaker != null && speaker.optString("owner").equals(user.optString("userid"));
    }

    public synchronized void setCommandServer(String host, int port, String key) {
        commandHost = host;
        commandPort = String.valueOf(port);
        commandKey = key;
    }

    @Override
    protected JSONObject reply(String path, JSONObject body, HttpExchange exchange) throws Exception {
        JSONObject base = body.optJSONObject("reqbase");
        JSONObject param = body.optJSONObject("reqparam");
        String userId = base == null ? "" : base.optString("imei");
        switch (path) {
            case "v1/vboxuser/acclogin.do": {
                JSONObject user = users.get(param.optString("account"));
                if (user == null || !user.getString("password").equals(param.optString("password"))) {
                    return respond(false, "wrong account or password", null);
                }
                return respond(true, "ok", new JSONObject().put("userbaseinfo",
                        new JSONObject().put("userid", user.getString("userid")).put("nickname", user.getString("nickname"))));
            }
            case "v1/vboxuser/getuservbox.do": {
                JSONArray detail = new JSONArray();
                for (JSONObject speaker : speakers.values()) {
                    if (speaker.getString("owner").equals(userId)) detail.put(speaker);
                }
                return respond(true, "ok", new JSONObject().put("detail", detail));
            }
            case "v1/vboxuser/uservboxbind.do": {
                JSONObject speaker = speakers.get(base.optString("vboxid"));
                if (speaker == null || !speaker.getString("owner").isEmpty() && !speaker.getString("owner").equals(userId)) {
                    return respond(false, "speaker not free", null);
                }
                speaker.put("owner", userId);
                return respond(true, "bound", new JSONObject());
            }
            case "v1/userres/vboxreset.do": {
                JSONObject speaker = speakers.get(base.optString("vboxid"));
                if (speaker == null || !speaker.getString("owner").equals(userId)) {
                    return respond(false, "no such speaker", null);
                }
                speaker.put("owner", "");
                return respond(true, "reset " + speaker.getString("sn"), null);
            }
            case "v1/vboxres/getsingerinfobyid.do": {
                JSONObject singer = singers.get(param.optString("singerid"));
                if (singer == null) return respond(false, "no such singer", null);
                return respond(true, "ok", new JSONObject().put("singerinfos", new JSONArray().put(singer)));
            }
            case "v1/config/getcloudconfiginfo.do": {
                if (commandHost == null) return respond(false, "no command server", null);
                String timestamp = String.valueOf(System.currentTimeMillis());
                String keyKey = commandHost.substring(0, 2) + last(commandPort, 2) + timestamp.substring(0, 1)
                        + last(timestamp, 1) + "%$";
                return respond(true, "ok", new JSONObject().put("ip", commandHost).put("port", commandPort)
                        .put("timestamp", timestamp).put("key", des(commandKey, keyKey)));
            }
            default:
                return respond(false, "no such api " + path, null);
        }
    }

    private static String last(String s, int n) {
        return s.length() <= n ? s : s.substring(s.length() - n);
    }

    private static String des(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject respond(boolean status, String desc, JSONObject param) throws Exception {
        JSONObject reply = new JSONObject().put("respbase", new JSONObject()
                .put("returncode", status ? "0000" : "9999").put("returndesc", desc).put("status", status));
        if (param != null) reply.put("respparam", param);
        return reply;
    }
}
