/*
 * Sends every request through one shared OkHttpClient, with pin and tgt headers for the signed-in
 * user. The request overloads turn a map or string into a JSON body and post it to baseUrl plus
 * the function name; get builds query parameters instead. execute posts onStart to the main thread
 * and enqueues the call. deliver reads the body on OkHttp's thread, decides between success and
 * failure, and posts onSuccess or onFailure, then onFinish. If the callback reports itself
 * cancelled, nothing is posted.
 */
package com.jd.lib.link.http;

import android.os.Handler;
import android.os.Looper;

import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's one HTTP client, on okhttp3. request* posts a JSON body to the smart-cloud API named
 * by an ApiUrls constant; post and get take a whole URL. Every callback runs on the main thread.
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static and shared, so all requests use one connection and thread pool. The 10 s connect and
     * 15 s read timeouts apply app-wide.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void request(String api, String body, ResponseCallback callback) {
        // A null or empty body becomes "{}", so the server always receives a JSON object. For
        // example, request("getDeviceList", "", cb) posts "{}" to baseUrl + "getDeviceList".
        post(ApiUrls.baseUrl + api, body == null || body.isEmpty() ? "{}" : body, callback);
    }

    public static void request(String api, Map<String, Object> params, ResponseCallback callback) {
        // A null map also becomes "{}". Otherwise JSONObject wraps the map's entries.
        request(api, params == null ? "{}" : new JSONObject(params).toString(), callback);
    }

    public static void requestWithMap(String api, Map<String, Object> params, ResponseHandler handler) {
        request(api, params, handler);
    }

    public static void requestWithJson(String api, JSONObject params, ResponseHandler handler) {
        request(api, params.toString(), handler);
    }

    public static void post(String url, JSONObject body, ResponseCallback callback) {
        post(url, body.toString(), callback);
    }

    public static void post(String url, String body, ResponseCallback callback) {
        execute(signedIn().url(url).post(RequestBody.create(JSON, body)).build(), callback);
    }

    /**
     * @param absolute whether url is a whole URL; otherwise it is relative to ApiUrls.baseUrl
     */
    public static void get(String url, Map<String, String> params, ResponseCallback callback, boolean absolute) {
        // With absolute false, "getSnapshot" becomes baseUrl + "getSnapshot". A URL that HttpUrl
        // cannot parse is delivered as onFailure with code 0, followed by onFinish, and onStart is
        // never called.
        HttpUrl parsed = HttpUrl.parse(absolute ? url : ApiUrls.baseUrl + url);
        if (parsed == null) {
            deliver(callback, null, new IOException("bad url: " + url));
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        execute(signedIn().url(builder.build()).get().build(), callback);
    }

    /** A request that carries the signed-in user. */
    private static Request.Builder signedIn() {
        try {
            // pin and tgt are URL-encoded as UTF-8 before going into the headers. UTF-8 is always
            // available, so the catch only turns the checked exception into an unchecked one.
            return new Request.Builder()
                    .header("pin", URLEncoder.encode(DeviceKeyProvider.getPin(), "UTF-8"))
                    .header("tgt", URLEncoder.encode(DeviceKeyProvider.getTgt(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void execute(Request request, final ResponseCallback callback) {
        // onStart is posted before the call is enqueued. The main Handler runs posts in order, so
        // onStart always runs before the result that deliver posts later.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!callback.cancelled()) callback.onStart();
            }
        });
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("HttpClient", call.request().url() + " failed: " + e);
                deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The finally block closes the response even if deliver throws; deliver has
                    // already read the body into a string.
                    deliver(callback, response, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliver(final ResponseCallback callback, Response response, IOException error) {
        String text = null;
        if (response != null) {
            try {
                // The body is read here on OkHttp's thread, so the main thread never does network
                // reads. If reading fails, that IOException becomes the failure, while code and
                // headers are kept.
                text = response.body().string();
            } catch (IOException e) {
                error = e;
            }
        }
        // A code of 0 and null headers mean no response arrived at all.
        final int code = response == null ? 0 : response.code();
        final okhttp3.Headers headers = response == null ? null : response.headers();
        final String body = text;
        // 200 with a readable body gives no failure, so onSuccess runs. 404 gives IOException
        // "HTTP 404", so onFailure runs with code 404 and the body text. A connection error gives
        // onFailure(0, null, null, e). When response is null, error is always set, so isSuccessful
        // is never called on null.
        final Throwable failure = error != null ? error
                : response.isSuccessful() ? null : new IOException("HTTP " + code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked when the result reaches the main thread. A callback
                // cancelled while the call ran gets neither a result nor onFinish.
                if (callback.cancelled()) return;
                if (failure == null) {
                    callback.onSuccess(code, headers, body);
                } else {
                    callback.onFailure(code, headers, body, failure);
                }
                callback.onFinish();
            }
        });
    }
}
