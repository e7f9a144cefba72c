/*
 * Shows the product models a user can add and hands a tapped model to the binding flow. The list
 * is loaded from the server on creation and again on a retry tap or refresh. loadProductModels
 * fills the shared adapter, and its callbacks check whether the adapter is still empty to choose
 * between full-screen loading and net-error states or a short toast. Tapping a row sends
 * claimProduct in the background and then calls startBindByType. Its static helpers (Wi-Fi check,
 * prompt dialog, type switch) are also used by WaitAddModelListActivity. The footer with its help
 * link appears only after a successful load.
 */
package com.jd.lib.link.bind.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.adapter.ProductModelAdapter;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.common.activity.CommonWebActivity;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.view.ToastUtil;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductModelListActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
        OnRefreshListener<ListView> {
    private PullToRefreshListView listView;
    private ProductModelAdapter adapter;
    /**
     * Footer row inflated in initViews; kept as a field so onSuccess can reveal it and
     * initListeners can reach its button.
     */
    View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        loadProductModels();
    }

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_product_model_list, null);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        titleView.setText(R.string.model_add);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImage("drawable_back");
        leftButton.setOnClickListener(this);
        adapter = new ProductModelAdapter(context, new ArrayList<ProductModel>());
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull gestures are switched off in this mode, although onRefresh is still registered as
        // the refresh listener below.
        listView.setMode(Mode.DISABLED);
        //初始化FooterView
        footerView = LayoutInflater.from(context).inflate(R.layout.layout_product_modellist_footer_view, null);
        // Passing false makes the footer row unselectable as a list item, so only its inner toknow
        // button reacts to taps. It is added before setAdapter, which older Android versions
        // require for footers.
        listView.getRefreshableView().addFooterView(footerView, null, false);
        int transParent = Color.parseColor("#00000000");
        listView.setAdapter(adapter);
        listView.setShowIndicator(false);
        // The shared pull header is looked up by id and made transparent only when the lookup
        // finds it.
        View refreshView = findViewById(com.jingdong.common.R.id.pull_header_layout);
        if (refreshView != null) {
            refreshView.setBackgroundColor(transParent);
        }
        // Hidden until onSuccess has parsed a list, so an empty or failed screen shows no help
        // link.
        footerView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackUtil.sendPageView(this, "SmartDevice_DeviceAdd");
    }

    private void initListeners() {
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        footerView.findViewById(R.id.toknow).setOnClickListener(this);
    }

    /**
     * 加载可以添加的模板列表
     */
    public void loadProductModels() {
        // Sent with an empty parameter string. isCanceled reports true once the activity is
        // finishing.
        HttpClient.request(ApiUrls.PRODUCT_MODEL_LIST, "", new ResponseCallback() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onStart() {
                super.onStart();
                // Full-screen loading, and clearing an earlier net-error view, happen only while
                // nothing is listed. A reload over existing rows leaves the list on screen.
                if (adapter.getCount() == 0) {
                    showLoading();
                    setNetErrorVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Clears both the loading view and the list's refreshing state so neither stays
                // stuck after the request ends.
                hideLoading();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseBody, Throwable error) {
                // With no rows, the full-page error appears and its retry button is wired to
                // onClick, which calls loadProductModels again. With rows already shown, they stay
                // and only a toast appears.
                if (adapter.getCount() == 0) {
                    setNetErrorVisibility(View.VISIBLE);
                    findViewById(R.id.jd_tip_button).setOnClickListener(ProductModelListActivity.this);
                } else
                    ToastUtil.showRes(context, R.string.net_error, Toast.LENGTH_SHORT).release();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseBody) {
                // The reply's "result" field holds a JSON array as a string. Gson maps it to
                // ProductModel objects, and the TypeToken supplies the generic list type. A
                // missing "result" throws JSONException, which is logged, and the adapter keeps
                // its old data.
                if (ResponseUtils.isSuccess(context, responseBody)) {
                    Gson gson = new Gson();
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String data = json.getString("result");
                        ArrayList<ProductModel> productModels = gson.fromJson(data, new TypeToken<ArrayList<ProductModel>>() {
                        }.getType());
                        adapter.setData(productModels);
                        footerView.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                }
            }

        });
    }

    /**
     * 型号数量不为0时请求接口，成功后将数量置0
     */
    public void claimProduct(final ProductModel model) {
        // A model whose count is already 0 sends no request. Otherwise its uuid and type are
        // posted.
        if (model.getNum() == 0) return;
        Map<String, Object> params = new HashMap<>();
        params.put("product_uuid", model.getProduct_uuid());
        params.put("type", model.getType());
        HttpClient.request(ApiUrls.CLAIM_PRODUCT, params, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Headers headers, String responseBody, Throwable error) {
                ToastUtil.showRes(context, R.string.net_error, Toast.LENGTH_SHORT).release();
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseBody) {
                // The model is the adapter's own item from getItemAtPosition, so zeroing its count
                // and notifying the adapter redraws that row in place.
                if (ResponseUtils.isSuccess(context, responseBody, false)) {
                    model.setNum(0);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // button1 is handled as the back control and simply closes the screen.
        if (id == R.id.button1) {
            finish();
        } else if (id == R.id.toknow) {
            TrackUtil.sendClick(this, "SmartDevice_DeviceAdd_Know", "设备添加页", "SmartDevice_DeviceAdd");
            Intent intent = new Intent(context, CommonWebActivity.class);
            // Opens a fixed help page in CommonWebActivity, which receives the address through the
            // "url" extra.
            intent.putExtra("url", "https://storage.example/testsmartcloud/whatSmartDevice.html");
            startActivity(intent);
        } else if (id == R.id.jd_tip_button) {
            // Retry button of the net-error layout shown by onFailure.
            loadProductModels();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadProductModels();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is ignored, so only rows from position 1 onward claim and bind.
        if ((position) >= 1) {
            TrackUtil.sendClick(this, "SmartDevice_DeviceAdd_AddDevice", "设备添加页", "SmartDevice_DeviceAdd");
            ProductModel model = (ProductModel) parent.getItemAtPosition(position);
            // The claim runs asynchronously. Binding starts at once and does not wait for the
            // claim's reply.
            claimProduct(model);
            startBindByType(model, this, 13);
        }
    }

    /**
     * Returns true when Wi-Fi is connected. Otherwise it shows the need-Wi-Fi prompt and returns
     * false, so the caller skips starting the bind.
     */
    public static boolean checkWifiForAdd(Activity activity) {
        boolean result = true;
        //没有连接wifi，提示
        if (!isWifiConnected(activity)) {
            result = false;
            int titleId = R.string.prompt;
            int contentId = R.string.prompt_needwifi_toadd;
            showWifiPromptDialog(activity, titleId, contentId, R.string.iknow);
        }
        return result;
    }

    /**
     * Same Wi-Fi check and same prompt text as checkWifiForAdd.
     */
    public static boolean checkWifiForModel(ProductModel model, Activity activity) {
        boolean result = true;
        //没有连接wifi，提示
        if (!isWifiConnected(activity)) {
            result = false;
            int titleId = R.string.prompt;
            int contentId = R.string.prompt_needwifi_toadd;
            showWifiPromptDialog(activity, titleId, contentId, R.string.iknow);
        }
        return result;
    }

    /**
     * 检查WIFI连接情况
     *
     * @return 是否连接上
     */
    public static boolean isWifiConnected(Activity activity) {
        // Only the Wi-Fi network entry is consulted, so a mobile data connection alone yields
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    /**
     * 根据不同类型，跳转配网页面
     */
    public static void startBindByType(ProductModel model, BaseActivity activity, int requestCode) {
        // Types 1 and 2 start BindActivity only after the Wi-Fi check passes. Type 3 starts it
        // without a check, and any other type does nothing. For example, type 2 without Wi-Fi
        // shows the prompt and opens no screen.
        switch (model.getType()) {
            case 1:
                if (checkWifiForModel(model, activity)) {
                    BindActivity.start(activity, model, requestCode);
                }
                break;
            case 2:
                if (checkWifiForAdd(activity)) {
                    BindActivity.start(activity, model, requestCode);
                }
                break;
            case 3:
                BindActivity.start(activity, model, requestCode);
                break;
            default:
                break;
        }
    }

    public static void showWifiPromptDialog(final Activity activity, int titleId, int contentId, int confirmId) {
        Resources resources = activity.getResources();
        final JDDialog dialog = JDDialogFactory.getInstance()
                .createJdDialogWithStyle5(activity, resources.getString(titleId),
                        resources.getString(contentId), resources.getString(confirmId));
        // Only the left button is wired. It dismisses the dialog and leaves the current screen
        // open.
        dialog.setOnLeftButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
