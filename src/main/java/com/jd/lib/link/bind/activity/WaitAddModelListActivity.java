/*
 * Lists models waiting to be added. They are reloaded on every onResume, so returning from a bind
 * screen refreshes the list. It reuses ProductModelListActivity's layout and adapter but adds an
 * empty-state message shown when the server returns no items. Tapping a row goes straight to the
 * shared startBindByType with request code 12, without claiming the model first.
 */
package com.jd.lib.link.bind.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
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
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.view.ToastUtil;

import java.util.ArrayList;

import okhttp3.Headers;

import org.json.JSONObject;

public class WaitAddModelListActivity extends BaseActivity implements OnClickListener, OnItemClickListener,
        OnRefreshListener<ListView> {
    private PullToRefreshListView listView;
    private ProductModelAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_product_model_list, null);
    }

    /**
     * 初始化view
     */
    private void initViews() {
        titleView.setText(R.string.wait_add);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setImage("drawable_back");
        leftButton.setOnClickListener(this);
        adapter = new ProductModelAdapter(context, new ArrayList<ProductModel>());
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull gestures are switched off in this mode, although onRefresh is still registered
        // below.
        listView.setMode(Mode.DISABLED);
        listView.setShowIndicator(false);
        int transParent = Color.parseColor("#00000000");
        View refreshView = findViewById(com.jingdong.common.R.id.pull_header_layout);
        if (refreshView != null) {
            refreshView.setBackgroundColor(transParent);
        }
        listView.setAdapter(adapter);
        listView.setShowIndicator(false);
        ((TextView) findViewById(R.id.empty_desc)).setText(R.string.prompt_waitdata_empty);
    }

    private void initListeners() {
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Toggled only after a successful parse. Failures leave it as it was.
     */
    public void setEmptyVisible(boolean visible) {
        findViewById(R.id.empty_data_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackUtil.sendPageView(this, "SmartDevice_ToBeAdd");
        // Loading here rather than in onCreate covers both the first display and each return to
        // this screen.
        loadWaitModels();
    }

    public void loadWaitModels() {
        // Loading is shown before the request is issued. onStart repeats the empty check and also
        // hides any earlier net-error view.
        if (adapter.getCount() == 0) {
            showLoading();
        }
        HttpClient.request(ApiUrls.WAIT_ADD_MODEL_LIST, "", new ResponseCallback() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onStart() {
                super.onStart();
                if (adapter.getCount() == 0) {
                    showLoading();
                    setNetErrorVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String responseBody, Throwable error) {
                // With no rows, the full-page error and its retry button appear, and the retry
                // calls loadWaitModels. With rows already shown, they stay and a toast appears.
                if (adapter.getCount() == 0) {
                    setNetErrorVisibility(View.VISIBLE);
                    findViewById(R.id.jd_tip_button).setOnClickListener(WaitAddModelListActivity.this);
                } else
                    ToastUtil.showRes(context, R.string.net_error, Toast.LENGTH_SHORT).release();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseBody) {
                // The catch takes any exception from parsing or mapping the "result" array and
                // only logs it.
                if (ResponseUtils.isSuccess(context, responseBody)) {
                    Gson gson = new Gson();
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String data = json.getString("result");
                        ArrayList<ProductModel> productModels = gson.fromJson(data, new TypeToken<ArrayList<ProductModel>>() {
                        }.getType());
                        adapter.setData(productModels);
                        // An empty result shows the empty-state message, and any rows hide it
                        // again, e.g. 0 items leads to a visible message.
                        setEmptyVisible(productModels.size() == 0);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button1) {
            finish();
        } else if (id == R.id.jd_tip_button) {
            loadWaitModels();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadWaitModels();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProductModel model = (ProductModel) parent.getItemAtPosition(position);
        // Request code 12 marks this screen as the caller, where the product list uses 13.
        ProductModelListActivity.startBindByType(model, this, 12);
    }

}
