/*
 * Asks JDLink through CmdExec for the device list on a Timer thread and reports each non-empty
 * result, together with its ConfigDriver, to a ScanListener. setParams and setListener belong
 * before startScan, because every poll reads params for the product uuid and listener for
 * delivery. Results are posted through a Handler back to the thread that built the scanner. The
 * shared timer field tells a running poll whether its scan is still current.
 */
package com.jd.smart.jdlink.config.scan;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.JsonUtil;
import com.jd.smart.jdlink.JDLink;
import com.jd.smart.jdlink.config.ScanListener;
import com.jd.smart.jdlink.config.driver.ConfigDriver;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiScanner {
    private Gson gson;
    private Handler handler;
    private ConfigParams params;
    private ConfigDriver driver;
    private ScanListener listener;

    /**
     * volatile because startScan and stopScan write it on the caller's thread while each poll
     * reads it on the Timer thread.
     */
    private volatile Timer timer;

    public boolean scanning;

    public WiFiScanner() {
        gson = new Gson();
        // new Handler() binds to the constructing thread's Looper, so the scanner must be built on
        // a thread that has one, and onScanResult runs on that thread.
        handler = new Handler();
        driver = new ConfigDriver();
    }

    public void setParams(ConfigParams p) {
        params = p;
        driver.setParams(params);
    }

    public void setListener(ScanListener l) {
        listener = l;
    }

    public void startScan() {
        scanning = true;

        // A cancelled Timer takes no new tasks, so a fresh one is made after stopScan. Calling
        // startScan twice without stopScan puts a second polling task on the same timer.
        if (timer == null) timer = new Timer();
        final Timer polling = timer;

        // polls the device list every 3 seconds until stopScan()
        polling.schedule(new TimerTask() {
            @Override
            public void run() {

                try {
                    String pid;
                    if (params == null) pid = "";
                    else pid = params.product_uuid;
                    Map<String, Object> mapcmd = new HashMap<>();
                    mapcmd.put("cmd", 2);
                    mapcmd.put("productuuid", pid);
                    String cmd = JsonUtil.toJson(mapcmd);
                    Logger.debug("jdLink--getlist->", cmd);
                    String reply = JDLink.getInstance().CmdExec(cmd);
                    // stopScan drops this poll's timer, so a poll that was inside CmdExec at that
                    // moment drops its result instead of reporting after the stop.
                    if (timer == polling) {
                        Logger.debug("jdLink--result->", reply);
                        JSONObject jb = new JSONObject(reply);
                        // getString throws when code or device is absent; the catch below absorbs
                        // that, and the next poll tries again.
                        if (jb.getString("code").equals("0")) {
                            String deviceStr = jb.getString("device");
                            final List<WiFiScanModel> list = gson.fromJson(deviceStr, new TypeToken<ArrayList<WiFiScanModel>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                // The same device string is parsed again as a JSONArray so each
                                // model, matched by index, gets its full JSON object; for example,
                                // array element 2 becomes list.get(2).originalString.
                                JSONArray arrayDevices = new JSONArray(deviceStr);
                                for (int i = 0; i < list.size(); i++) {
                                    JSONObject json = arrayDevices.optJSONObject(i);
                                    WiFiScanModel scanDeviceModel = list.get(i);
                                    scanDeviceModel.setOriginalString(json.toString());
                                }
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onScanResult(list, driver);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Error e) {
                    // Catching Error and every other Throwable stops one bad poll from ending the
                    // Timer thread, so polling carries on at the next period.
                    Logger.error(e);
                    Logger.error("so  crash");
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        }, 0, 3000);
    }

    public void stopScan() {
        scanning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (driver != null) {
            driver.stop();
        }
    }
}
