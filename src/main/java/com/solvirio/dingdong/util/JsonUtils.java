package com.solvirio.dingdong.util;

import com.solvirio.dingdong.cloudcmd.BindSuccessCmd;
import com.solvirio.dingdong.cloudcmd.CloudCmdLinkInfo;
import com.solvirio.dingdong.cloudcmd.CloudCmdRequest;
import com.solvirio.dingdong.cloudcmd.CloudCmdValue;
import com.solvirio.dingdong.cloudcmd.CloudCmdWrapper;
import com.solvirio.dingdong.cloudcmd.SettingItem;
import com.solvirio.dingdong.local.UdpEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON to and from the speaker's commands. A command is {"cmd", "id", "target", "params"}; the
 * speaker answers with the same "cmd" and its result in "params" (the state: in "result").
 */
public final class JsonUtils {

    /** A reply of the speaker cloud as received; toText gives the JSON the parsers read. */
    public static final class Reply {
        private final String text;

        Reply(String text) {
            this.text = text;
        }

        public String toText() {
            return text;
        }
    }

    /** The reply layer of the speaker cloud's HTTP answers: its JSON is sent as it is. */
    public static Reply encrypt(String body) {
        return new Reply(body);
    }

    public static String requestToJson(CloudCmdRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", request.command);
            json.put("id", request.requestId);
            json.put("target", request.targetId);
            json.put("params", request.sn);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static String settingsToJson(List<SettingItem> settings) {
        JSONArray array = new JSONArray();
        try {
            for (SettingItem item : settings) {
                array.put(new JSONObject().put("name", item.name).put("value", item.value));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /** A getsettinginfo or modifysettinginfo answer: its "params" is the list of settings. */
    public static CloudCmdValue<List<SettingItem>> parseSettingResponse(String msg) {
        CloudCmdValue<List<SettingItem>> value = new CloudCmdValue<>();
        try {
            JSONObject json = new JSONObject(msg);
            fill(value, json);
            JSONArray array = new JSONArray(json.getString("params"));
            List<SettingItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                SettingItem item = new SettingItem();
                item.name = array.getJSONObject(i).optString("name");
                item.value = array.getJSONObject(i).optString("value", SettingItem.NOT_SET);
                items.add(item);
            }
            value.value = items.isEmpty() ? null : items;
        } catch (JSONException e) {
            Logger.error("JsonUtils", "setting answer: " + e);
        }
        return value;
    }

    /**
     * A getcurrentvboxstate answer: the object "result" has the state (6 asleep, 3 off the
     * network, else awake), the play source and state, and where the speaker is on the LAN (ip,
     * port, bssid).
     */
    public static CloudCmdWrapper parseStateResponse(String msg) {
        CloudCmdWrapper wrapper = new CloudCmdWrapper();
        try {
            JSONObject json = new JSONObject(msg);
            fill(wrapper, json);
            JSONObject params = json.getJSONObject("result");
            CloudCmdLinkInfo info = new CloudCmdLinkInfo(null, 0, params.optInt("playsource"),
                    params.optInt("playstate"), 0, 0f, 0f, params.optInt("state"));
            if (params.has("ip")) {
                info.device = new UdpEntity(params.getString("ip"), params.optInt("port"),
                        params.optString("sn"), params.optString("bssid"));
            }
            wrapper.info = info;
        } catch (JSONException e) {
            Logger.error("JsonUtils", "state answer: " + e);
        }
        return wrapper;
    }

    /** A bindsuccess command; cmdName is the user the speaker was bound to. */
    public static BindSuccessCmd parseBindSuccessCmd(String msg) {
        BindSuccessCmd cmd = new BindSuccessCmd();
        try {
            JSONObject json = new JSONObject(msg);
            fill(cmd, json);
            cmd.cmdName = json.optString("userid");
        } catch (JSONException e) {
            Logger.error("JsonUtils", "bindsuccess: " + e);
        }
        return cmd;
    }

    private static void fill(com.solvirio.dingdong.cloudcmd.CloudCmdBase base, JSONObject json) {
        base.content = json.optString("content");
        base.status = json.optInt("status");
        base.userId = json.optString("userid");
        base.vboxid = json.optString("vboxid");
        base.sn = json.optString("sn");
    }
}
