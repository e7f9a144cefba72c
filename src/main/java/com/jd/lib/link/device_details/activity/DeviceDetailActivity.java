/*
 * Shows one device's detail page. The launching intent supplies a feed id, a device type and an
 * origin code, and the activity passes these to DeviceDetailsController. The controller drives the
 * DeviceDetailView methods below to load a page URL into the WebView, set the title and update the
 * title buttons. A WebViewJavascriptBridge wired to an Html5Adapter lets the page post messages to
 * UiHandler, which forwards header, button and loading-view changes. Title-button taps either run
 * a built-in action (goBack, close, setting) or call a JavaScript function named by the button's
 * tag. The presenter's receiver is registered in onResume and unregistered in onPause, and
 * finish() may reopen the screen the user came from.
 */
package com.jd.lib.link.device_details.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.common.jsbridge.Html5Adapter;
import com.jd.lib.link.common.jsbridge.WebViewJavascriptBridge;
import com.jd.lib.link.device_details.model.DeviceSetingParams;
import com.jd.lib.link.device_details.model.Result;
import com.jd.lib.link.device_details.model.ResultDevice;
import com.jd.lib.link.device_details.model.ResultH5;
import com.jd.lib.link.device_details.presenter.DeviceDetailsController;
import com.jd.lib.link.device_details.view.DeviceDetailView;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jd.lib.link.home.HomeActivity;
import com.jd.lib.link.home.presenter.HomePresenter;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.utils.WebViewUtils;
import com.jd.lib.link.view.HtmlTitleButton;
import com.jd.lib.link.view.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设备详情Activity
 */

public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener, DeviceDetailView {

    private WebView webView;
    /**
     * Type code from the intent; start() accepts only 1 to 4. Type 3 hides the settings button,
     * and type 2 picks the speaker tracking event and secondaryKey in openSetting.
     */
    private int deviceType;
    private String feedId;
    private DeviceDetailsController presenter;
    private UiHandler handler;
    private Html5Adapter jsBridgeHandler;
    private ResultDevice device;
    private String deviceName;
    /**
     * Set by showStatus and passed to the settings screen in place of productUuid when deviceType
     * is 2.
     */
    private String secondaryKey;
    private String productImgUrl;
    /**
     * productUuid, secretKey and configType are filled only from the product in showDevice and
     * forwarded to DeviceSettingActivity through DeviceSetingParams.
     */
    private String productUuid;
    private String secretKey;
    private String configType;
    /**
     * Maps the keys button1 to button4 to the title buttons so the presenter can reach them by
     * name through getButtons; button4 is the settings button.
     */
    private HashMap<String,HtmlTitleButton> buttons= new HashMap<>();
    /**
     * Origin code from the intent. finish() reopens DeviceManagerActivity for 10 and HomeActivity
     * for 20, and just closes for any other value.
     */
    private int from;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_device_detail, null);
    }

    /**
     * Validates before launching: an empty feed id or a type outside 1 to 4 throws
     * IllegalArgumentException, so a start through here always carries a non-empty feed_id.
     */
    public static void start(BaseActivity activity, String feedId, int type, int from){
        if(TextUtils.isEmpty(feedId) || (type != 1 && type != 2 && type != 3 && type != 4)){
            throw new IllegalArgumentException("the param id or type can not be null!");
        }
        Intent intent = new Intent(activity, DeviceDetailActivity.class);
        intent.putExtra("feed_id", feedId);
        intent.putExtra("type", type);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing type or origin extra falls back to 0, which finish() treats as having no
        // return target.
        deviceType = getIntent().getIntExtra("type", 0);
        feedId = getIntent().getStringExtra("feed_id");
        from = getIntent().getIntExtra("from",0);
        // An intent built elsewhere can still omit feed_id. This returns before the presenter is
        // created, which is why onDestroy checks presenter for null.
        if(TextUtils.isEmpty(feedId)){
            ToastUtil.showText("缺少必要参数，请检查");
            finish();
            return;
        }
        // The handler must exist before initWebView, because the Html5Adapter built there is given
        // it to post page messages.
        handler = new UiHandler(this);
        //初始化views
        webView = (WebView) this.findViewById(R.id.webView);
        backButton.setImage("drawable_back");
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        settingButton.setImage("drawable_setting");
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(this);
        // button2 and button3 get no image or visibility here; what they do comes only from the
        // view tag read in onClick.
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        // Type 3 devices get no settings entry; showDevice hides the button again if the server
        // result reports type 3.
        if(deviceType == 3){
            settingButton.setVisibility(View.GONE);
        }

        buttons.put("button1",backButton);
        buttons.put("button2",button2);
        buttons.put("button3",button3);
        buttons.put("button4",settingButton);

        // initWebView reads feedId, deviceType and handler, so it must run after all three are
        // set.
        initWebView();

        presenter = new DeviceDetailsController(this);

        presenter.handleDeviceType(deviceType, feedId);

        HomePresenter.notifyDeviceType(deviceType, feedId, this);

    }

    private void initWebView(){
        WebViewUtils.setupWebView(webView, false);
        // 移除系统注入的JS接口
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable ignored) {
            }
        }

        // The adapter receives page messages through its JsMessageHandler, and the bridge is
        // handed back to it so it can talk to the page. The adapter is also stored as the WebView
        // tag so code holding only the view can reach it.
        jsBridgeHandler = new Html5Adapter(this, feedId, deviceType, handler);
        WebViewJavascriptBridge webViewJavascriptBridge = new WebViewJavascriptBridge(activity, webView, jsBridgeHandler.new JsMessageHandler());
        jsBridgeHandler.setWebViewBridge(webViewJavascriptBridge);

        webView.setTag(jsBridgeHandler);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void onError(String what, Throwable e) {
        if(e != null){
            ToastUtil.showResString(R.string.net_error_timeout);
        }else{
            ToastUtil.showText("数据请求失败");
        }
        checkNetwork();
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    @Override
    public void showStatus(String url, String deviceName, String secondaryKey, String productImgUrl) {
        webView.loadUrl(url);

        this.deviceName = deviceName;
        String tmp = deviceName;
        if(tmp.length() > 10){
            tmp = tmp.substring(0,10)+"...";
        }

        titleView.setText(tmp);

        this.secondaryKey = secondaryKey;
        this.productImgUrl = productImgUrl;
    }

    @Override
    public void showDevice(String feedKey, Result result) {
        Logger.debug(TAG, result.toString());
        device = result.getDevice();
        if(null != device){
            String tmp = device.getDevice_name();
            if(tmp.length() > 10){
                tmp = tmp.substring(0,10)+"...";
            }
            titleView.setText(tmp);
            this.deviceName = device.getDevice_name();
        }

        ResultH5 resultH5 = result.getH5();
        if(null != resultH5){
            String pageUrl = resultH5.getUrl();
            resultH5.getVersion();
            webView.loadUrl(pageUrl);
        }
        presenter.updateTitleButtons();
        presenter.sendSnapshotRequest(feedId);

        if(null != result.getProduct()){
            this.productImgUrl = result.getProduct().getP_img_url();
            this.productUuid = result.getProduct().getProduct_uuid();
            this.secretKey = result.getProduct().getSecret_key();
            this.configType = result.getProduct().getConfig_type();
        }
        if(result.getType() == 3){
            settingButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume重新开始接收消息
        refreshOnResume();
        presenter.registerReceiver(feedId);
        if (null != jsBridgeHandler) {
            jsBridgeHandler.paused = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        //onPause取消接收消息
        presenter.unregisterReceiver();
        if (null != jsBridgeHandler) {
            jsBridgeHandler.paused = true;
        }
    }

    @Override
    public HashMap<String, HtmlTitleButton> getButtons() {
        return buttons;
    }

    @Override
    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public TextView getDescView() {
        return descView;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public ResultDevice getDevice() {
        return device;
    }

    @Override
    public void onBackPressed() {
        if("drawable_back".equals(backButton.getImageKey())){
            onClick(backButton);
        }else{
            goBack();
        }
    }

    /**
     * Steps back in the WebView history first and closes the activity only when there is no
     * earlier page.
     */
    private void goBack(){
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            finish();
        }
    }

    private void openSetting(){

        if(deviceType == 2){
            TrackUtil.trackEvent(this, "MSmartDevice_SpeakerDetail_Setup", "设备详情页(M)", "MSmartDevice_SpeakerDetail");
        }else{
            TrackUtil.trackEvent(this, "MSmartDevice_DeviceDetail_Setup","设备详情页(M)","MSmartDevice_DeviceDetail");
        }
        Intent i = new Intent(this, DeviceSettingActivity.class);
        DeviceSetingParams params = new DeviceSetingParams(deviceType, feedId, deviceType == 2 ? secondaryKey : productUuid, deviceName, productImgUrl, secretKey, configType);
        params.setFrom(from);
        i.putExtra("deviceSetingParams", params);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.button1) {
            if(v.getTag() != null && !TextUtils.isEmpty((CharSequence)v.getTag())){
                String methodName = (String) v.getTag();

                if("goBack".equals(methodName)){
                    goBack();
                }else if("close".equals(methodName)){
                    // close goes through finish, so the origin-based return in finish still
                    // applies.
                    activity.finish();
                }else if("setting".equals(methodName)){
                    openSetting();
                }else{
                    webView.loadUrl("javascript:"+methodName+"();");
                }

            }else{
                goBack();
            }
        } else if (id == R.id.button2 || id == R.id.button3) {
            if(v.getTag() != null && !TextUtils.isEmpty((CharSequence)v.getTag())){
                String methodName = (String) v.getTag();

                if("goBack".equals(methodName)){
                    goBack();
                }else if("close".equals(methodName)){
                    activity.finish();
                }else if("setting".equals(methodName)){
                    openSetting();
                }else{
                    webView.loadUrl("javascript:"+methodName+"();");
                }

            }
        } else if (id == R.id.button4) {
            if(v.getTag() != null && !TextUtils.isEmpty((CharSequence)v.getTag())){
                String methodName = (String) v.getTag();

                if("goBack".equals(methodName)){
                    goBack();
                }else if("close".equals(methodName)){
                    activity.finish();
                }else if("setting".equals(methodName)){
                    openSetting();
                }else{
                    webView.loadUrl("javascript:"+methodName+"();");
                }

            }else{
                openSetting();
            }
        }

    }


    /**
     * Holds the activity weakly so queued messages do not keep a closed activity alive; a message
     * arriving after the activity is collected is dropped. what 1 updates the header from msg.obj
     * as text, and 2 passes a JSONObject of button settings. what 3 hides the loading view when
     * obj is the Integer 0 and shows it for any other value.
     */
    private static class UiHandler extends Handler {

        private WeakReference<DeviceDetailActivity> activityRef;

        public UiHandler(DeviceDetailActivity activity) {

            activityRef = new WeakReference<DeviceDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef.get() != null){
                DeviceDetailActivity activity = activityRef.get();

                switch (msg.what) {
                    case 1:
                        // 设置title和desc
                        activity.presenter.updateHeader(msg.obj.toString());
                        break;
                    case 2:
                        // 设置按钮属性
                        activity.presenter.updateButtons((JSONObject)msg.obj);
                        break;
                    case 3:
                        // 设置是否显示加载图
                        if((Integer) msg.obj == 0){
                            activity.findViewById(activity.getLoadingViewId()).setVisibility(View.GONE);
                        }else{
                            activity.findViewById(activity.getLoadingViewId()).setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // presenter is null when onCreate returned early for a missing feed id.
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // 返回进入详情页之前的页面
        if (from == 10) {
            Intent intent = new Intent(this, DeviceManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (from == 20) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
