/*
 * Builds the request body once, in the constructor. Each public instance field of BaseParams goes
 * into reqbase under its lower-cased name, followed by the static token and session id. Subclasses
 * supply reqparam through param().
 */
package com.solvirio.dingdong.request;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.BaseParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

/**
 * One request to the speaker cloud: its url, its JSON body {"reqbase": the BaseParams fields,
 * "reqparam": the request's own arguments} and the callback of its reply.
 */
public class RequestInfo {

    public String url;
    public byte[] body;
    public RequestCallback callback;

    protected RequestInfo(String url, BaseParams params, JSONObject reqparam, RequestCallback callback) {
        this.url = url;
        this.callback = callback;
        JSONObject json = new JSONObject();
        try {
            JSONObject reqbase = new JSONObject();
            // getFields returns public fields, inherited ones included. For example, a field
            // vboxId would become the key "vboxid".
            for (Field field : BaseParams.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // A null field value leaves its key out, as org.json put does with null.
                    reqbase.put(field.getName().toLowerCase(), field.get(params));
                }
            }
            reqbase.put("token", BaseParams.token);
            reqbase.put("sessionid", BaseParams.sessionId);
            json.put("reqbase", reqbase);
            json.put("reqparam", reqparam == null ? new JSONObject() : reqparam);
        } catch (JSONException | IllegalAccessException e) {
            // A reflection or JSON failure surfaces as an unchecked exception from the
            // constructor.
            throw new IllegalStateException(e);
        }
        this.body = json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Takes keys and values in turn; for example, param("singerid", "42") gives {"singerid":"42"}.
     * The keys must be Strings.
     */
    static JSONObject param(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
