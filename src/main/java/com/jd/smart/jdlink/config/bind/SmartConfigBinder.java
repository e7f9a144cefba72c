/*
 * bind(list) sends one independent request per device with its feed id, access key, product uuid
 * and mac. Callbacks arrive per device in whatever order the replies come. The device model is
 * updated in place with the bind status and users from the reply. Each outcome is reported to the
 * optional WifiConfigUploader as isBind "1" or "0" with its error, then passed to the
 * BindCallback.
 */
package com.jd.smart.jdlink.config.bind;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.utils.WifiConfigUploader;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

/**
 * Binds devices that Wi-Fi configuration found to the signed-in user in the smart cloud, one
 * request each. A device bound by another user (bind_status 2) is a failure.
 */
public class SmartConfigBinder {

    public static final int BOUND_BY_OTHER = 2;

    /**
     * May be null, in which case nothing is reported.
     */
    private final WifiConfigUploader reporter;

    private SmartConfigBinder(WifiConfigUploader reporter) {
        this.reporter = reporter;
    }

    public static SmartConfigBinder create(WifiConfigUploader reporter) {
        return new SmartConfigBinder(reporter);
    }

    public void bind(List<WiFiScanModel> devices, BindCallback callback) {
        // An empty list sends nothing and calls back nothing.
        for (WiFiScanModel device : devices) {
            bind(device, callback);
        }
    }

    private void bind(final WiFiScanModel device, final BindCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", device.getFeedid());
        params.put("access_key", device.getAccesskey());
        params.put("product_uuid", device.getProductuuid());
        params.put("mac", device.getMac());
        HttpClient.request(ApiUrls.BIND_DEVICE, params, new ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                // A null context and false suppress the toast, so the error text reaches the
                // caller through the callback instead.
                if (!ResponseUtils.isSuccess(null, response, false)) {
                    fail(device, ResponseUtils.getMessage(null, response), callback);
                    return;
                }
                try {
                    // A successful reply without a result object throws here and becomes a failure
                    // carrying the exception's text.
                    JSONObject result = new JSONObject(response).getJSONObject("result");
                    device.setBind_status(result.optInt("bind_status"));
                    // bind_users is optional; when it is absent, the device keeps whatever users
                    // it had.
                    JSONArray users = result.optJSONArray("bind_users");
                    if (users != null) {
                        String[] names = new String[users.length()];
                        for (int i = 0; i < names.length; i++) names[i] = users.optString(i);
                        device.setBind_users(names);
                    }
                } catch (Exception e) {
                    fail(device, e.toString(), callback);
                    return;
                }
                // Checked after the model is updated, so a device that failed this way still
                // carries the status and users from the reply.
                if (device.getBind_status() == BOUND_BY_OTHER) {
                    fail(device, "已被其他用户绑定", callback);
                } else {
                    report(device, "1", "");
                    callback.onSuccess(device);
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                // Every transport failure gets the same localized network-error string, and the
                // status code and throwable are not passed on.
                fail(device, LinkApplication.getAppContext().getString(R.string.net_error), callback);
            }
        });
    }

    /**
     * Reports before calling back, so the stats event is sent even if the callback throws.
     */
    private void fail(WiFiScanModel device, String message, BindCallback callback) {
        report(device, "0", message);
        callback.onFailure(device, message);
    }

    private void report(WiFiScanModel device, String bound, String error) {
        if (reporter != null) {
            // The feed id identifies the device in the stats.
            reporter.uploadStats(LinkApplication.getAppContext(), "isBind", bound, error, device.getFeedid());
        }
    }
}
