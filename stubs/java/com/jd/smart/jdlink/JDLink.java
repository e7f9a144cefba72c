/*
 * Stand-in for the config SDK's native provisioning and discovery core (a native library that is
 * not available here; the devices it talks to are not rebuilt). One instance, reached as
 * getInstance() or a(). A run or test puts devices in pairing mode with addDevice; a configuration
 * (cmd 1) with the router's credentials brings those of its product onto the network, and the
 * device list (cmd 2) reports the devices on the network. cmd 0 ends the configuration.
 */
package com.jd.smart.jdlink;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JDLink {

    private static final JDLink INSTANCE = new JDLink();

    private final List<JSONObject> pairing = new ArrayList<>();
    private final List<JSONObject> online = new ArrayList<>();
    private String routerSsid, routerPassword;

    public static JDLink getInstance() {
        return INSTANCE;
    }

    public static JDLink a() {
        return INSTANCE;
    }

    public String Version() {
        return "stand-in 1.0";
    }

    /** The router the devices can join; until it is set, any credentials are taken. */
    public synchronized void setRouter(String ssid, String password) {
        routerSsid = ssid;
        routerPassword = password;
    }

    /** Whether a device joins the router with these credentials. */
    public synchronized boolean joins(String ssid, String password) {
        return routerSsid == null || routerSsid.equals(ssid) && routerPassword.equals(password);
    }

    /** A device in pairing mode, with the fields of a scan result (mac, feedid, productuuid...). */
    public synchronized void addDevice(JSONObject device) {
        pairing.add(device);
    }

    /** A device that joined the network by other means (Bluetooth provisioning). */
    public synchronized void joined(JSONObject device) {
        online.add(device);
    }

    /** Everything forgotten: no router, no devices. */
    public synchronized void reset() {
        pairing.clear();
        online.clear();
        routerSsid = routerPassword = null;
    }

    public synchronized String CmdExec(String json) {
        try {
            JSONObject cmd = new JSONObject(json);
            switch (cmd.getInt("cmd")) {
                case 0:
                    return reply(null);
                case 1:
                    String ssid = cmd.getString("ssid"), password = cmd.optString("password");
                    if (joins(ssid, password)) {
                        String product = cmd.optString("productuuid");
                        for (JSONObject device : new ArrayList<>(pairing)) {
                            if (product.isEmpty() || product.equals(device.optString("productuuid"))) {
                                pairing.remove(device);
                                online.add(device);
                            }
                        }
                    }
                    return reply(null);
                case 2:
                    String product = cmd.optString("productuuid");
                    JSONArray devices = new JSONArray();
                    for (JSONObject device : online) {
                        if (product.isEmpty() || product.equals(device.optString("productuuid"))) devices.put(device);
                    }
                    return reply(devices);
                default:
                    return new JSONObject().put("code", "-1").put("msg", "unknown cmd").toString();
            }
        } catch (Exception e) {
            return "{\"code\":\"-2\",\"msg\":\"" + e.getMessage() + "\"}";
        }
    }

    private static String reply(JSONArray devices) throws Exception {
        JSONObject reply = new JSONObject().put("code", "0");
        if (devices != null) reply.put("device", devices.toString());
        return reply.toString();
    }
}
