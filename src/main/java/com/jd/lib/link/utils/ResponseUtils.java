/*
 * Each call parses the body on its own. A body that is not JSON counts as a failure, and its code
 * and message read as empty strings.
 */
package com.jd.lib.link.utils;

import android.content.Context;
import android.text.TextUtils;

import com.jd.lib.link.view.ToastUtil;

import org.json.JSONObject;

/**
 * Reads the smart cloud's replies: {status, result, error: {errorCode, errorInfo}}, status 0
 * meaning success. A failed reply's message is shown as a toast unless the caller says not to.
 */
public class ResponseUtils {

    public static boolean isSuccess(Context context, String body) {
        return isSuccess(context, body, true);
    }

    public static boolean isSuccess(Context context, String body, boolean showError) {
        JSONObject json = parse(body);
        // A missing status reads as -1, so a reply without one fails.
        if (json != null && json.optInt("status", -1) == 0) {
            return true;
        }
        // A null context skips the toast even when showError is true.
        if (showError && context != null) {
            String message = getMessage(context, body);
            // An empty or missing errorInfo falls back to a fixed network-error message.
            ToastUtil.showTextWithContext(context, TextUtils.isEmpty(message) ? "网络异常，请稍后重试" : message);
        }
        return false;
    }

    public static boolean isSuccessResponse(Context context, String body, boolean showError) {
        return isSuccess(context, body, showError);
    }

    public static String getCode(Context context, String body) {
        JSONObject error = error(body);
        return error == null ? "" : error.optString("errorCode");
    }

    public static String getMessage(Context context, String body) {
        JSONObject error = error(body);
        return error == null ? "" : error.optString("errorInfo");
    }

    private static JSONObject error(String body) {
        JSONObject json = parse(body);
        return json == null ? null : json.optJSONObject("error");
    }

    private static JSONObject parse(String body) {
        // Any parse error, not only JSONException, yields null, so callers check only for null.
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }
}
