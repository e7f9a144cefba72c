/*
 * Connects a web page's JavaScript to native actions for one device feed. Each page message
 * reaches JsMessageHandler.handleRequest as a JSON string, and its "type" field picks a branch:
 * device control, snapshot, generic GET or POST, cached device data, navigation, the loading
 * indicator, or a UI update posted to the owning Handler with what codes 1, 2 or 3. Network
 * replies come back through submitStream or requestGet, which pass the body to the page's
 * JsCallback. The mode field decides whether the feed id is sent as a string or as a number, and
 * it switches some branches to local sources. The public paused flag makes handleRequest drop
 * messages, and registeredHandlers records method names the page announces, for checking later
 * through isHandlerRegistered.
 */
package com.jd.lib.link.common.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.common.activity.CommonWebActivity;
import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.FileUtils;
import com.jd.lib.link.view.ToastUtil;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.jingdong.common.deeplinkhelper.DeepLinkProductListHelper;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;
import com.solvirio.dingdong.ai.DingDongApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Html5Adapter {

    private static final String TAG = "Html5Adapter";
    /**
     * Used for system services, dialogs, toasts, starting activities and the cache directory, and
     * as the cancellation signal for every request made here.
     */
    private BaseActivity activity;
    /**
     * Receives what 1 with the page's config string, what 2 with action bar data (or null), and
     * what 3 with an Integer title toggle value.
     */
    private Handler handler;
    /**
     * Names are kept in arrival order and duplicates are stored again, which does not change
     * contains().
     */
    private ArrayList<String> registeredHandlers = new ArrayList<String>();
    /**
     * While true, handleRequest returns at once and never calls the page's callback.
     */
    public boolean paused;
    /**
     * When mode is not 2, this is run through Long.parseLong on every request, so a non-numeric id
     * makes handleRequest throw before any branch runs.
     */
    private String feedId;
    /**
     * The value 2 keeps feed_id a string and sends control and initDeviceData to local paths; any
     * other value uses the server URLs and the numeric id.
     */
    private int mode;
    private WebViewJavascriptBridge webViewBridge;

    public Html5Adapter(BaseActivity activity, String feedId, int mode, Handler handler) {
        this.feedId = feedId;
        this.activity = activity;
        this.handler = handler;
        this.mode = mode;
    }

    /**
     * Posts content to url and passes the raw response body to the page. On failure the page gets
     * a fixed JSON body whose status and errorCode are -100, so it can tell a transport failure
     * from a server reply. With a null callback, a success shows the body in a toast and a failure
     * does nothing.
     */
    private void submitStream(final WebViewJavascriptBridge.JsCallback callback, String url, String content) {
        Logger.debug(TAG, "submitStream: " + content);
        Logger.debug(TAG, "submitStream url : " + url);

        HttpClient.post(url, content, new ResponseCallback() {

            @Override
            public boolean isCancelled() {
                // Once the activity is finishing, this reports the request as cancelled.
                return activity.isFinishing();
            }

            @Override
            public void onFailure(final int statusCode, final Headers headers, final String responseString, Throwable throwable) {
                if (callback != null) {
                    try {
                        // The literal is parsed and then written out again; if that fails, the
                        // error is only logged and the page gets no reply.
                        JSONObject object = new JSONObject("{\"status\": -100,\"error\": {\"errorCode\": -100,\"errorInfo\":\"网络异常，请检查您的网络\"}}");
                        callback.callback(object.toString());
                    } catch (Throwable t) {
                        Logger.error(t);
                    }
                }
            }

            @Override
            public void onSuccess(final int statusCode, final Headers headers, final String responseString) {
                if (callback != null) {
                    callback.callback(responseString);
                } else {
                    ToastUtil.show(activity, "回调失败Toast: " + responseString, Toast.LENGTH_SHORT).release();
                }
            }
        });
    }

    /**
     * Sends a GET and wraps the body as a string under "data" on both success and failure, so the
     * page always sees the same shape. For example, the body ok becomes {"data":"ok"}.
     */
    private void requestGet(String uri, final WebViewJavascriptBridge.JsCallback callback) {
        HttpClient.get(uri, null, new ResponseCallback() {

            @Override
            public boolean isCancelled() {
                return activity.isFinishing();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                Logger.debug(TAG, "1 :" + responseString.length() + "  :" + responseString);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("data", responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback(obj.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                Logger.debug(TAG, "2:" + responseString);

                JSONObject obj = new JSONObject();
                try {
                    // If the failure body is null, org.json's put removes the key, and the page
                    // receives {}.
                    obj.put("data", responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.callback(obj.toString());
                }
            }
        }, true);
    }

    /**
     * Builds a JSON object from the active network, using the keys Type, TypeName, SubType and
     * SubTypeName with the platform's type codes and names.
     */
    private String getNetworkInfoJson() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        JSONObject object = new JSONObject();
        try {
            // With no active network the page gets an empty object.
            if (networkInfo != null) {
                object.put("Type", networkInfo.getType());
                object.put("TypeName", networkInfo.getTypeName());
                object.put("SubType", networkInfo.getSubtype());
                object.put("SubTypeName", networkInfo.getSubtypeName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Page lifecycle and progress events do nothing here. The work happens in openUrl, the toast
     * and alert methods, and above all handleRequest.
     */
    public class JsMessageHandler implements WebViewJavascriptBridge.BridgeListener {
        @Override
        public void onPageStarted(String u) {

        }

        @Override
        public void onPageFinished(String u) {
        }

        @Override
        public void onReceivedError(String errorCode) {
        }

        @Override
        public void openUrl(String openUrl) {
            // Hands any URI to the system with ACTION_VIEW, unlike the "openUrl" request type,
            // which opens the in-app CommonWebActivity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
            activity.startActivity(intent);
        }

        @Override
        public void notifyActionBarUpdate(int count, String info1, String info2) {
            // The count and both strings are ignored. It sends what 2 with a null obj, the same
            // code configActionBar sends with parsed data, so the receiver has to accept both.
            Message msg0 = Html5Adapter.this.handler.obtainMessage(2);
            msg0.obj = null;
            Html5Adapter.this.handler.sendMessage(msg0);
        }

        @Override
        public void onProgressChanged(int newProgress) {
        }

        @Override
        public void showToast(String info) {
            Logger.debug(TAG, "Html5Adapter toast: " + info);
            try {
                // info must be a JSON object. A missing "message" shows an empty toast, and
                // malformed JSON is logged with no toast.
                JSONObject jsonObject = new JSONObject(info);
                String message = jsonObject.optString("message");
                ToastUtil.show(activity, "" + message, Toast.LENGTH_SHORT).release();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void showAlert(String info, final WebViewJavascriptBridge.JsCallback callback) {
            Logger.debug(TAG, "Html5Adapter alert: " + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                // When a key is absent, the labels fall back to the confirm and cancel defaults.
                final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle2(
                        activity, jsonObject.optString("messageTitle"),
                        jsonObject.optString("messageYes", "确认"),
                        jsonObject.optString("messageNo", "取消"));
                dialog.show();
                // Visibility is checked on the raw keys without defaults, so an absent messageYes
                // hides the positive button even though a default label was given. Tapping it
                // replies "1", tapping the negative button replies "0", and closing the dialog any
                // other way sends nothing.
                if (!TextUtils.isEmpty(jsonObject.optString("messageYes"))) {
                    dialog.posButton.setVisibility(View.VISIBLE);
                    dialog.posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.callback("1");
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialog.posButton.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(jsonObject.optString("messageNo"))) {
                    dialog.negButton.setVisibility(View.VISIBLE);
                    dialog.negButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.callback("0");
                            }
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialog.negButton.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void handleRequest(String data, final WebViewJavascriptBridge.JsCallback callback) {
            if (paused) return;

            try {
                Logger.debug(TAG, "Html5Adapter D: " + data);
                JSONObject dataJson = new JSONObject(data);
                String type = dataJson.optString("type");

                JSONObject content = new JSONObject();
                // This runs before the type dispatch. In non-2 modes a feedId that does not parse
                // ends every request type in the outer catch, including ones that never use the
                // id, such as closeWindow.
                content.put("feed_id", mode == 2 ? feedId : Long.parseLong(feedId));

                if ("controlDevice".equals(type)) {
                    String dataString = dataJson.optString("data");
                    // optString returns an array value as its JSON text, so "data" can be a real
                    // array or a string that holds one.
                    JSONArray dataArray = new JSONArray(dataString);

                    if (mode == 2) {
                        // Only the first element is sent, and only while CloudManager reports a
                        // connection. This path never calls the callback, so the page gets no
                        // reply.
                        String cmd = dataArray.optString(0);
                        Logger.debug(TAG, "Html5Adapter cmd: " + cmd);
                        if (CloudManager.getInstance().isConnected()) {
                            DingDongApi.getInstance().control(cmd);
                        }
                    } else {
                        String url = ApiUrls.controlDeviceUrl;
                        Logger.debug("DEV", "controlDevice D: " + dataArray.toString());
                        // The whole array goes under "command", giving for example
                        // {"feed_id":123,"command":["on"]}.
                        content.put("command", dataArray);
                        data = content.toString();
                        submitStream(callback, url, data);
                    }
                } else if ("getSnapshot".equals(type)) {//点击命令快照
                    // In mode 2 a snapshot request does nothing and gets no reply.
                    if (mode != 2) {
                        String url = ApiUrls.snapshotUrl;
                        content.put("digest", "");
                        JSONObject getSnapshotData = dataJson.optJSONObject("data");
                        // pullMode is copied only when present. For example, data {"pullMode":1}
                        // produces {"feed_id":123,"digest":"","pullMode":1}.
                        if (getSnapshotData != null && getSnapshotData.has("pullMode")) {
                            content.put("pullMode", getSnapshotData.optInt("pullMode"));
                        }
                        data = content.toString();
                        submitStream(callback, url, data);
                    }
                } else if ("getNetworkType".equals(type)) {
                    String jsonString = getNetworkInfoJson();
                    if (callback != null) {
                        callback.callback(jsonString);
                    }
                } else if ("get".equals(type)) {
                    // The URL is used as the page gives it, with no ApiUrls.baseUrl prefix, unlike
                    // the "post" branch.
                    String url = dataJson.optString("url");
                    requestGet(url, callback);
                } else if ("post".equals(type)) {
                    String url = ApiUrls.baseUrl + dataJson.optString("url");
                    // "data" must be an object here, because getJSONObject throws when it is
                    // missing. feed_id then overwrites any value the page sent.
                    JSONObject postData = dataJson.getJSONObject("data");
                    postData.put("feed_id", mode == 2 ? feedId : Long.parseLong(feedId));
                    data = postData.toString();
                    submitStream(callback, url, data);
                } else if ("initDeviceData".equals(type)) {
                    if (mode == 2) {
                        try {
                            FileInputStream inputStream;
                            // The cache file lives under cacheDir/logs, named by hashing
                            // pin_feedId, and holds Base64 text that is decoded to UTF-8 before
                            // the reply. If the file is missing, there is no reply.
                            File file = new File(activity.getCacheDir().getPath(), "logs");
                            String path = DeviceKeyProvider.getPin() + "_" + feedId;
                            File pathFile = new File(file, HashUtils.hash(path));
                            if (pathFile.exists()) {
                                inputStream = new FileInputStream(pathFile.getAbsolutePath());
                                String json = FileUtils.readStream(inputStream);
                                if (callback != null) {
                                    // Flag 0 is Base64.DEFAULT.
                                    callback.callback(new String(Base64.decode(json.getBytes("UTF-8"), 0), "UTF-8"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // In the server-backed mode the cache key also ends with
                        // ApiUrls.FEED_DETAIL, and the path differs from the mode 2 path.
                        String path = DeviceKeyProvider.getPin() + "_" + feedId + "_" + ApiUrls.FEED_DETAIL;
                        File file = new File(activity.getCacheDir().getPath(), "logs");
                        String json;
                        try {
                            json = FileUtils.readFile(file.getAbsolutePath() + File.separator + HashUtils.hash(path));
                        } catch (IOException e) {
                            Logger.error(e);
                            // A read failure counts as an empty cache, which decodes to "". The
                            // page therefore still gets a reply, just an empty one.
                            json = "";
                        }
                        Logger.debug("DEV", "H5缓存加载: " + json);
                        if (callback != null) {
                            callback.callback(new String(Base64.decode(json.getBytes("UTF-8"), 0), "UTF-8"));
                        }
                    }
                } else if ("openUrl".equals(type)) {
                    Intent intent = new Intent(activity, CommonWebActivity.class);
                    intent.putExtra("url", dataJson.optString("url"));
                    activity.startActivity(intent);
                } else if ("config".equals(type)) {
                    // The "data" string is forwarded unparsed as what 1.
                    Message msg1 = handler.obtainMessage(1);
                    msg1.obj = dataJson.optString("data");
                    handler.sendMessage(msg1);
                } else if ("loading".equals(type)) {
                    //{"type":"loading","show":true}
                    Logger.debug(TAG, "加载效果: " + data);
                    // A missing "show" reads as false, so the indicator is hidden.
                    boolean isShowLoading = dataJson.optBoolean("show");
                    if (isShowLoading) {
                        activity.showLoading();
                    } else {
                        activity.hideLoading();
                    }

                }
                else if ("configActionBar".equals(type)) {
                    // A missing or non-object "data" sends what 2 with a null obj, the same as
                    // notifyActionBarUpdate.
                    JSONObject dataParse = dataJson.optJSONObject("data");
                    Message msg0 = handler.obtainMessage(2);
                    msg0.obj = dataParse;
                    handler.sendMessage(msg0);
                } else if ("closeWindow".equals(type)) {
                    //关闭h5
                    activity.finish();
                } else if ("jumpNativePage".equals(type)) {
                    //调用Native 搜藏的产品页面
                    JSONObject dataObject = dataJson.optJSONObject("data");
                    // Each lookup may return null. A missing "data", "android" or "params" throws
                    // here, and the outer catch logs it. Any pageName other than the one checked
                    // is ignored with no reply.
                    JSONObject android = dataObject.optJSONObject("android");
                    String pageName = android.optString("pageName");
                    JSONObject params = dataObject.optJSONObject("params");
                    if ("com.jd.smart.action.goJDSearchPage".equals(pageName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("keyWord", params.optString("keyWord"));
                        DeepLinkProductListHelper.startProductListActivity(activity, bundle);
                    }
                } else if ("toggle_title".equals(type)) {
                    JSONObject dataObject = dataJson.optJSONObject("data");
                    // Defaults to -1 when toggle_value is absent. The value is boxed as an Integer
                    // in obj.
                    int value = dataObject.optInt("toggle_value", -1);
                    Message msgValue = handler.obtainMessage(3);
                    msgValue.obj = value;
                    handler.sendMessage(msgValue);
                }
                else if ("registerHandler".equals(type)) {
                    String method = dataJson.optString("data");
                    // The name is stored before it is checked, so any method name counts as
                    // registered. Only the two names below also start a request, and their replies
                    // go to the callback of this same message.
                    registeredHandlers.add(method);
                    if ("registerGetFridgePics".equals(method)) {
                        JSONObject postData = new JSONObject();
                        // If filling a field fails, the error is logged and the body is still
                        // posted with whatever fields were already set.
                        try {
                            postData.put("pin", DeviceKeyProvider.getPin());
                            postData.put("feed_id", mode == 2 ? feedId : Long.parseLong(feedId));
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        String api = ApiUrls.fridgePicsUrl;
                        submitStream(callback, api, postData.toString());
                    } else if ("registerIsLackEgg".equals(method)) {
                        JSONObject postData = new JSONObject();
                        try {
                            postData.put("pin", DeviceKeyProvider.getPin());
                            postData.put("feed_id", mode == 2 ? feedId : Long.parseLong(feedId));
                            JSONArray arr = new JSONArray();
                            arr.put(1);
                            // goods_ids is always [1], giving for example
                            // {"pin":"p","feed_id":123,"goods_ids":[1]}.
                            postData.put("goods_ids", arr);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                        String api = ApiUrls.lackEggUrl;
                        submitStream(callback, api, postData.toString());
                    }
                }
            } catch (Exception e) {
                // Every exception ends up here and is only logged. The page's callback is not
                // called.
                Logger.error(e);
            }

        }
    }

    /**
     * Returns true for any name the page has sent through a registerHandler request while this
     * adapter existed. Nothing removes names from the list.
     */
    public boolean isHandlerRegistered(String method) {
        return registeredHandlers.contains(method);
    }

    /**
     * Stores the bridge for callers to read back through getWebViewBridge. Nothing in this class
     * reads it itself.
     */
    public void setWebViewBridge(WebViewJavascriptBridge bridge) {
        this.webViewBridge = bridge;
    }

    public WebViewJavascriptBridge getWebViewBridge() {
        return webViewBridge;
    }
}
