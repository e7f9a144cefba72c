/*
 * Drives a product's binding through four stages, of which showStage keeps only one visible: the
 * manual, the Wi-Fi form, the binding timer and the result list. onCreate fills the shared
 * ConfigParams, either from a ProductModel extra or, in reset mode, from loose extras, then shows
 * the manual (loaded through BindPresenter) or goes straight to the Wi-Fi form. startBinding hands
 * the params to BindDeviceService with ACTION_START; timer ticks and final counts come back
 * through updateTimer and updateCount, and a local ACTION_RESULT broadcast fills the result list.
 * Both receivers registered in onCreate are unregistered in onDestroy, where a running bind is
 * also stopped.
 */
package com.jd.lib.link.bind.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.bind.presenter.BindPresenter;
import com.jd.lib.link.bind.service.BindDeviceService;
import com.jd.lib.link.bind.view.BindView;
import com.jd.lib.link.image.ImageLoader;
import com.jd.lib.link.utils.DisplayOptions;
import com.jd.lib.link.utils.WifiInfoUtils;
import com.jd.lib.link.view.ToastUtil;
import com.jd.smart.jdlink.config.model.ConfigParams;
import com.jd.smart.jdlink.config.model.WiFiScanModel;

import java.util.ArrayList;

/**
 * Binds a product: its manual, then the Wi-Fi name and password (none for type 3), then the
 * binding with its timer, then the devices bound and failed. Started from the product list (13),
 * the waiting list (12) or a QR code (11) with a ProductModel; device settings start it in reset
 * mode to put a bound device on another Wi-Fi.
 */
public class BindActivity extends BaseActivity implements BindView, View.OnClickListener {

    /**
     * ACTION_START and ACTION_STOP are the intent actions sent to BindDeviceService; ACTION_RESULT
     * is the local broadcast this screen listens to for per-device outcomes.
     */
    public static final String ACTION_START = "com.jd.smart.action.startconfig";
    public static final String ACTION_STOP = "com.jd.smart.action.stopconfig";
    public static final String ACTION_RESULT = "com.jd.smart.action.bind_result";

    /**
     * One ConfigParams serves the whole screen; each startBinding overwrites the Wi-Fi fields and
     * isRetry on it before sending it again.
     */
    private final ConfigParams params = new ConfigParams();
    private BindPresenter presenter;
    private View manualStage, wifiStage, bindingStage, resultStage;
    private EditText ssidView, passwordView;
    private TextView timeView, resultView;
    /**
     * The backing list of resultAdapter, since it is passed to the ArrayAdapter constructor; the
     * receiver edits it directly and showResult then calls notifyDataSetChanged.
     */
    private final ArrayList<WiFiScanModel> results = new ArrayList<>();
    private ResultAdapter resultAdapter;
    /**
     * Set by startBinding; it decides whether stopBinding sends ACTION_STOP and whether the next
     * start is marked as a retry.
     */
    private boolean binding;
    /** The devices already shown as bound by another user. */
    private final java.util.Set<String> repeatShown = new java.util.HashSet<>();

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either list may be missing, and a missing list counts as zero; for example, two
            // successes and no "error" extra lead to showResult(2, 0).
            ArrayList<WiFiScanModel> success = intent.getParcelableArrayListExtra("success");
            ArrayList<WiFiScanModel> error = intent.getParcelableArrayListExtra("error");
            results.clear();
            if (success != null) results.addAll(success);
            if (error != null) {
                for (WiFiScanModel model : error) {
                    // Only errors with bind_status 2 open the repeat-bind screen; all errors are
                    // still listed below.
                    if (model.getBind_status() == 2 && repeatShown.add(model.getMac())) {
                        RepeatBindActivity.start(BindActivity.this, model);
                    }
                }
                // The list shows successes first, then failures, each in broadcast order.
                results.addAll(error);
            }
            showResult(success == null ? 0 : success.size(), error == null ? 0 : error.size());
        }
    };

    /**
     * The product-list, waiting-list and QR entry points use this, with the caller's request code.
     */
    public static void start(Activity activity, ProductModel model, int requestCode) {
        Intent intent = new Intent(activity, BindActivity.class);
        intent.putExtra("product", model);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Re-networking a bound device: its type, feed id, product and keys. */
    public static void start(BaseActivity activity, int type, String id, String proUuid, String deviceName,
                             String productImage, String configType, String secretKey) {
        // These keys must match what onCreate reads when there is no "product" extra; the absence
        // of "product" is what puts the screen in reset mode.
        Intent intent = new Intent(activity, BindActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("pro_uuid", proUuid);
        intent.putExtra("device_name", deviceName);
        intent.putExtra("product_image", productImage);
        intent.putExtra("config_type", configType);
        intent.putExtra("secret_key", secretKey);
        activity.startActivity(intent);
    }

    @Override
    protected View createContentView() {
        // Inflated without a parent; BaseActivity adds it to its container with MATCH_PARENT on
        // both sides.
        return View.inflate(this, R.layout.activity_bind, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title fields exist only after super.onCreate, so they are set up from here on.
        backButton.setImage("drawable_back");
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        manualStage = findViewById(R.id.layout_card);
        wifiStage = findViewById(R.id.layout_config);
        bindingStage = findViewById(R.id.layout_binding_content);
        resultStage = findViewById(R.id.layout_content);
        ssidView = (EditText) findViewById(R.id.tv_ssid);
        passwordView = (EditText) findViewById(R.id.ed_password);
        timeView = (TextView) findViewById(R.id.tv_time);
        resultView = (TextView) findViewById(R.id.tv_result);
        resultAdapter = new ResultAdapter();
        ((ListView) findViewById(R.id.listView)).setAdapter(resultAdapter);
        ((CheckBox) findViewById(R.id.cb_eye)).setOnCheckedChangeListener((button, checked) ->
                passwordView.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()));
        // Config and retry share one click branch, so a retry passes the same SSID check as the
        // first start.
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_config).setOnClickListener(this);
        findViewById(R.id.retry).setOnClickListener(this);

        Intent intent = getIntent();
        ProductModel product = intent.getParcelableExtra("product");
        // A ProductModel means a new bind; otherwise the loose extras describe a device already
        // bound, which is re-networked under ACTION_RESET.
        if (product != null) {
            params.type = product.getType();
            params.product_uuid = product.getProduct_uuid();
            params.device_name = product.getProduct_name();
            params.iconUrl = product.getImg_url();
            params.configType = product.getConfig_type();
            params.secret_key = product.getSecret_key();
        } else {
            // With no "type" extra the type defaults to 1.
            params.type = intent.getIntExtra("type", 1);
            params.feedid = intent.getStringExtra("id");
            params.product_uuid = intent.getStringExtra("pro_uuid");
            params.device_name = intent.getStringExtra("device_name");
            params.iconUrl = intent.getStringExtra("product_image");
            params.configType = intent.getStringExtra("config_type");
            params.secret_key = intent.getStringExtra("secret_key");
            params.pass_action = ConfigParams.ACTION_RESET;
        }
        params.bindType = params.type;
        titleView.setText(params.device_name);
        // Android reports "<unknown ssid>" when the SSID can't be read; stripping it leaves the
        // field empty, so the empty check in onClick asks the user for a network.
        ssidView.setText(WifiInfoUtils.getWifiInfo(this).displaySsid.replace("<unknown ssid>", ""));

        presenter = new BindPresenter(this);
        // The presenter's timer receiver is registered before any bind can start, so the first
        // tick is not missed.
        presenter.registerTimerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(ACTION_RESULT));
        // Reset mode skips the manual, because the device is already known to the user.
        if (ConfigParams.ACTION_RESET.equals(params.pass_action)) {
            showStage(wifiStage);
        } else {
            showStage(manualStage);
            presenter.loadManual(params.type, params.product_uuid);
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers come off first, so broadcasts arriving after the stop request no longer touch
        // the views being torn down.
        presenter.unregisterTimerReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        stopBinding();
        super.onDestroy();
    }

    /** Ends a bind that still runs. */
    private void stopBinding() {
        // Nothing is sent unless startBinding has run on this screen.
        if (binding) startService(new Intent(this, BindDeviceService.class).setAction(ACTION_STOP));
    }

    private void showStage(View stage) {
        // For example, showStage(wifiStage) sets the manual, binding and result stages to GONE and
        // the Wi-Fi stage to VISIBLE.
        for (View view : new View[]{manualStage, wifiStage, bindingStage, resultStage}) {
            view.setVisibility(view == stage ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == backButton) {
            onBackPressed();
        } else if (id == R.id.btn_ok) {
            // Type 3 has no network setup, so confirming the manual starts binding straight away
            // without the Wi-Fi form.
            if (params.type == 3) {
                startBinding();
            } else {
                showStage(wifiStage);
            }
        } else if (id == R.id.btn_config || id == R.id.retry) {
            if (params.type != 3 && TextUtils.isEmpty(ssidView.getText())) {
                ToastUtil.showText(getString(R.string.prompt_needwifi_toadd));
                return;
            }
            startBinding();
        }
    }

    private void startBinding() {
        // The fields are read at each start, so a retry uses whatever the user has edited since.
        params.wifi_ssid = ssidView.getText().toString();
        params.wifi_password = passwordView.getText().toString();
        // Any earlier bind is stopped first; isRetry then takes the old flag, so the first start
        // sends false and every later start sends true.
        stopBinding();
        params.isRetry = binding;
        binding = true;
        results.clear();
        resultAdapter.notifyDataSetChanged();
        timeView.setText("");
        showStage(bindingStage);
        // The service receives the params under the extra "configParams".
        startService(new Intent(this, BindDeviceService.class).setAction(ACTION_START).putExtra("configParams", params));
    }

    private void showResult(int success, int fail) {
        resultAdapter.notifyDataSetChanged();
        // Zero counts leave the current stage as it is; updateCount handles that case with the
        // failure text instead.
        if (success + fail > 0) {
            showStage(resultStage);
            // For example, 2 bound and 1 failed gives "<ok text> 2 / <fail text> 1".
            resultView.setText(getString(R.string.add_device_bind_res_ok) + " " + success + " / "
                    + getString(R.string.add_device_bind_res_fail) + " " + fail);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getLoadingView() {
        // The base container, covering the whole content area, serves as the presenter's loading
        // view.
        return findViewById(R.id.base_ui_container);
    }

    @Override
    public void showError(String message, Throwable error) {
        // Shows the one fixed network-failure string, whatever message and error hold.
        hideLoading();
        ToastUtil.showText(getString(R.string.net_request_fail));
    }

    @Override
    public void showManual(ArrayList<String> manualUrls, String deviceImage) {
        // Only the first manual URL is loaded; an empty list leaves the WebView as it is, while
        // the device image is still shown.
        if (!manualUrls.isEmpty()) ((WebView) findViewById(R.id.webView)).loadUrl(manualUrls.get(0));
        ImageLoader.getInstance().displayImage(deviceImage, (ImageView) findViewById(R.id.device_logo), DisplayOptions.getDefault());
    }

    @Override
    public void updateTimer(long millisUntilFinished) {
        // Integer division drops the fraction, so 59500 ms shows as "59s".
        timeView.setText(millisUntilFinished / 1000 + "s");
    }

    /** The binding ended: with nothing bound or failed, the failure page. */
    @Override
    public void updateCount(int successCount, int failCount) {
        // When the bind ended with nothing bound and nothing failed, the result stage shows the
        // error tips instead of counts.
        if (successCount + failCount == 0) {
            showStage(resultStage);
            resultView.setText(getString(R.string.add_device_bind_error_tips));
        } else {
            showResult(successCount, failCount);
        }
    }

    private class ResultAdapter extends ArrayAdapter<WiFiScanModel> {
        ResultAdapter() {
            // Resource 0 is passed because getView inflates its own row layout.
            super(BindActivity.this, 0, results);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is; only new rows are inflated.
            if (view == null) {
                view = LayoutInflater.from(BindActivity.this).inflate(R.layout.fragment_bind_list_item, parent, false);
            }
            // A device with an empty bind_error_msg is shown as added; otherwise its error message
            // is shown.
            WiFiScanModel model = getItem(position);
            ((TextView) view.findViewById(R.id.tv_name)).setText(model.getName());
            ((TextView) view.findViewById(R.id.tv_text)).setText(TextUtils.isEmpty(model.bind_error_msg)
                    ? getString(R.string.add_device_added) : model.bind_error_msg);
            return view;
        }
    }
}
