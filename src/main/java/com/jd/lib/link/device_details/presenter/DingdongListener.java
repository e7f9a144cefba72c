/*
 * Receives DingDongApi cloud callbacks and turns state-related ones into JSON strings passed to
 * DeviceDetailsController.onDingDongMessage. State changes and state queries look for a cached
 * file, named by hashing the user pin with the vbox id, that holds Base64-encoded JSON. If it
 * exists, it is decoded, stamped with the state and voice command URL, and sent; otherwise a
 * minimal object is sent. Both paths send only while CloudManager reports online. The latest state
 * per vbox id is kept in vboxStates and used when onMessage handles a getcurrentvboxstate reply.
 * That reply can also start a singer lookup, whose answer arrives in onGetSingerInfo and is
 * attached to later replies.
 */
package com.jd.lib.link.device_details.presenter;

import android.text.TextUtils;
import android.util.Base64;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.FileUtils;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.callback.IDDCloudCallback;
import com.solvirio.dingdong.wifi.VBoxInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DingdongListener implements IDDCloudCallback{

    /**
     * Receives every JSON message built here and supplies the device name added to state replies.
     */
    private DeviceDetailsController callback;
    /**
     * Last singer object from onGetSingerInfo, sent as result.singer in each state reply; may be
     * null.
     */
    private JSONObject singerInfo;
    /**
     * Singer id that singerInfo was fetched for; it starts empty, so the first non-empty id
     * triggers a lookup.
     */
    private String lastSingerId = "";
    /**
     * Latest state per vbox id, written only by onStateChange; onMessage prefers it over
     * DingDongApi's current state.
     */
    private HashMap<String, Integer> vboxStates = new HashMap<>();

    public DingdongListener(DeviceDetailsController cb){
        this.callback = cb;
    }

    /**
     * The empty callbacks in this class are required by IDDCloudCallback and have no effect here.
     */
    @Override
    public void onInitResult(int i, String s) {

    }

    @Override
    public void onStateChange(String vboxid, int type) {
        vboxStates.put(vboxid, type);
        Logger.debug("DingdongListener", "onStateChange " + vboxid + ":" + type);
        try{
            File logDir = new File(LinkApplication.getInstance().getCacheDir().getPath(), "logs");
            // The cache file name comes from the user's pin and the vbox id, so each user and
            // speaker pair has its own file.
            String key = DeviceKeyProvider.getPin() + "_" + vboxid;
            //缓存文件名只是简单处理下
            File f = new File(logDir, HashUtils.hash(key));
            if(f.exists()){
                Logger.debug("DingdongListener", "f.exist");
                String str = FileUtils.readStream(new FileInputStream(f.getAbsolutePath()));
                Logger.debug("DingdongListener", "TextUtils.isEmpty(str) == " + TextUtils.isEmpty(str));
                if(!TextUtils.isEmpty(str) && CloudManager.getInstance().isOnline()){
                    // The file holds Base64 text, which is decoded to UTF-8 JSON before the state
                    // fields are added.
                    byte[] data = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
                    str = new String(data, "UTF-8");
                    JSONObject res = new JSONObject(str);
                    JSONObject result = res.optJSONObject("result");
                    res.put("vboxid", vboxid);
                    result.put("currentState", type);
                    result.put("voiceCommandUrl", DingDongApi.getInstance().getVoiceCommandUrl(res.optString("sn")));
                    callback.onDingDongMessage(res.toString());
                }
            }else{
                if(CloudManager.getInstance().isOnline()){
                    JSONObject res = new JSONObject();
                    JSONObject result = new JSONObject();
                    result.put("currentState", type);
                    res.put("vboxid", vboxid);
                    res.put("result", result);
                    callback.onDingDongMessage(res.toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onResetResult(int i, String s) {

    }

    @Override
    public void onPlayStateChange(int i, int i1, String s) {

    }

    @Override
    public void onSetParamResult(String s, String s1) {

    }

    @Override
    public void onGetParamResult(String s, String s1) {

    }

    @Override
    public void onQryVBoxResult(List<VBoxInfo> list) {

    }

    @Override
    public void onSelectVboxResult(int i, String s) {

    }

    @Override
    public void onGetSingerInfo(int i, String s) {
        if(i == 0){
            Logger.debug("DingdongListener", "GetSingerInfo  " + s);
            try {
                JSONArray array = new JSONArray(s);
                singerInfo = array.optJSONObject(0);
                // Remembered so onMessage does not request the same singer again. An answer with
                // no singer leaves no id, so the next message asks again.
                lastSingerId = singerInfo == null ? "" : singerInfo.optString("singerid");
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    public void onQueryVboxState(String vboxid, int type) {
        Logger.debug("DingdongListener", "onQueryVboxState " + vboxid + ":" + type);
        try{
            File logDir = new File(LinkApplication.getInstance().getCacheDir().getPath(), "logs");
            String key = DeviceKeyProvider.getPin() + "_" + vboxid;
            //缓存文件名只是简单处理下
            File f = new File(logDir, HashUtils.hash(key));
            if(f.exists()){
                Logger.debug("DingdongListener", "f.exist");
                String str = FileUtils.readStream(new FileInputStream(f.getAbsolutePath()));
                Logger.debug("DingdongListener", "TextUtils.isEmpty(str) == " + TextUtils.isEmpty(str));
                if(!TextUtils.isEmpty(str) && CloudManager.getInstance().isOnline()){
                    byte[] data = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
                    str = new String(data, "UTF-8");
                    JSONObject res = new JSONObject(str);
                    JSONObject result = res.optJSONObject("result");
                    result.put("currentState", type);
                    result.put("voiceCommandUrl", DingDongApi.getInstance().getVoiceCommandUrl(res.optString("sn")));
                    callback.onDingDongMessage(res.toString());
                }
            }else{
                if(CloudManager.getInstance().isOnline()){
                    JSONObject res = new JSONObject();
                    JSONObject result = new JSONObject();
                    result.put("currentState", type);
                    res.put("vboxid", vboxid);
                    res.put("result", result);
                    callback.onDingDongMessage(res.toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessage(String s) {
        Logger.debug("DingdongListener", "onMessage " + s);
        Logger.debug("DingdongListener", "onMessage getCurrentState " + DingDongApi.getInstance().getCurrentState());
        try {
            JSONObject job = new JSONObject(s);

            if("getcurrentvboxstate".equals(job.optString("cmd")) && CloudManager.getInstance().isOnline()){//query vboxstate的响应
                JSONObject result = job.optJSONObject("result");
                JSONObject songentity = result.optJSONObject("songentity");
                if(songentity != null){
                    String singerId = songentity.optString("singerid");
                    // Comma-separated singer ids are rejoined with "|" before comparing and
                    // lookup; for example, 12,34 becomes 12|34.
                    singerId = singerId.replace(",", "|");
                    if(TextUtils.isEmpty(singerId)){
                        // An empty singer id clears singerInfo and the id it was looked up for, so
                        // no stale singer is sent below and the next singer is looked up again.
                        singerInfo = null;
                        lastSingerId = "";
                    }else if(!lastSingerId.equals(singerId)){
                        DingDongApi.getInstance().getSingerInfoById(singerId);
                    }
                }
                // Uses the state last recorded for this vbox id in onStateChange, and falls back
                // to DingDongApi's current state when none was recorded.
                result.put("currentState", vboxStates.get(job.optString("vboxid")) != null ? vboxStates.get(job.optString("vboxid")) : DingDongApi.getInstance().getCurrentState());

                Logger.debug("DingdongListener", "onMessage getCurrentState " + DingDongApi.getInstance().getCurrentState() + "  statusMapping = " + vboxStates.get(job.optString("vboxid")));
                result.put("voiceCommandUrl", DingDongApi.getInstance().getVoiceCommandUrl(job.optString("sn")));
                //设置获取到的singerInfo
                result.put("singer", singerInfo);
                result.put("devicename", callback.getDeviceName());
                job.put("result", result);
                callback.onDingDongMessage(job.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
