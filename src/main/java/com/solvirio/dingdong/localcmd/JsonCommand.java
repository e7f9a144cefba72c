/*
 * Holds one command's id, name, user id and parameter string, and turns them into a JSON object
 * for sending.
 */
package com.solvirio.dingdong.localcmd;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCommand {
    public String cmd; // 命令cmd
    public String id;
    public String userId; // 用户userId
    public String params; // 命令参数

    public JsonCommand(String id, String cmd, String userId, String params) {
        this.cmd = cmd;
        this.id = id;
        this.userId = userId;
        this.params = params;
    }

    public JsonCommand() {
    }

    public final JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", cmd);
            obj.put("id", id);
            // The JSON key is the lowercase userid, not the field's spelling, so a receiver must
            // read userid.
            obj.put("userid", userId);
            obj.put("params", params);
        } catch (JSONException e) {
            // On a JSONException the object is still returned, holding only the keys that were put
            // before the failure.
            e.printStackTrace();
        }
        return obj;
    }
}
