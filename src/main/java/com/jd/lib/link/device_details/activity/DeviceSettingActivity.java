/*
 * Settings screen for one device, built from the DeviceSetingParams parcel that
 * DeviceDetailActivity puts in the intent. It shows the product image and device name and offers a
 * reset-network row and an unbind button. Both actions go to DeviceSettingPresenter, which reports
 * back through the DeviceDetailActions methods. For type 2 the presenter is registered with
 * DingDongApi as a cloud callback in onCreate and removed in onDestroy. After a successful unbind
 * the activity closes and may reopen the screen named by the params' origin code.
 */
package com.jd.lib.link.device_details.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.device_details.model.DeviceSetingParams;
import com.jd.lib.link.device_details.presenter.DeviceSettingPresenter;
import com.jd.lib.link.device_details.view.DeviceDetailActions;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jd.lib.link.home.HomeActivity;
import com.jd.lib.link.image.ImageLoader;
import com.jd.lib.link.utils.DisplayOptions;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.view.ToastUtil;
import com.jingdong.common.ui.JDDialog;
import com.jingdong.common.ui.JDDialogFactory;
import com.solvirio.dingdong.ai.DingDongApi;

/**
 * 设备设置页
 */

public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener, DeviceDetailActions {

    /**
     * Read once in onCreate and used without a null check by refreshUI, the presenter and
     * onDestroy, so the intent must carry deviceSetingParams.
     */
    DeviceSetingParams params;
    private TextView nameView;
    private ImageView logoView;
    private View unbindButton;
    private DeviceSettingPresenter presenter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before refreshUI, which writes into them.
        initViews();
        params = (DeviceSetingParams) getIntent().getParcelableExtra("deviceSetingParams");
        refreshUI();
        presenter = new DeviceSettingPresenter(this, activity, params);
        if(params.getType() == 2){
            DingDongApi.getInstance().addCloudCallback(presenter);
        }
        // Type 4 hides the reset-network row. This must follow refreshUI, because initResetLayout
        // always makes that row visible.
        if(params.getType() == 4){
            this.findViewById(R.id.layout1).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackUtil.trackEvent(this, "SmartDevice_DeviceSetup");
    }

    public void refreshUI(){
        titleView.setText(R.string.device_setting);

        ImageLoader.getInstance().displayImage(params.getProduct_image(), logoView, DisplayOptions.getDefault());
        nameView.setText(params.getDevice_name());

        initResetLayout();
    }

    private void initViews(){

        backButton.setVisibility(View.VISIBLE);
        backButton.setImage("drawable_back");
        backButton.setOnClickListener(this);

        logoView = (ImageView) this.findViewById(R.id.device_logo);
        nameView = (TextView) this.findViewById(R.id.device_name);
        unbindButton = this.findViewById(R.id.btn_unbind);
        unbindButton.setOnClickListener(this);
    }

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_device_setting, null);
    }

    /**
     * The presenter's retry and refresh callbacks only show and hide the progress indicator here.
     */
    @Override
    public void onRetry() {
        showProgress();
    }

    @Override
    public void onRefresh() {
        hideProgress();
    }

    @Override
    public void onUnbindSuccess() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voids) {
                onUnbindFinished(voids);
            }

            protected void onUnbindFinished(Void voids){
                hideProgress();

                ToastUtil.showText("解绑成功");
                finish();
                if (params.getFrom() == 10) {
                    Intent intent = new Intent(DeviceSettingActivity.this, DeviceManagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (params.getFrom() == 20) {
                    Intent intent = new Intent(DeviceSettingActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    @Override
    public void onError(String msg) {
        ToastUtil.showTextWithContext(activity, msg);
    }

    /**
     * Sets up the reusable row layout1: makes it visible, routes its clicks to onClick, and fills
     * its two text views with the reset-network title and description.
     */
    private void initResetLayout(){
        View layout = this.findViewById(R.id.layout1);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(this);
        TextView txt1 = (TextView) this.findChildView(layout, R.id.txt_1);
        TextView txt2 = (TextView) this.findChildView(layout, R.id.txt_2);
        txt1.setText(R.string.device_setting_reset_net);
        txt2.setText(R.string.device_setting_reset_net_desc);

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_unbind) {
            TrackUtil.trackEvent(this, "SmartDevice_DeviceSetup_UnbindDevice","设备设置页","SmartDevice_DeviceSetup");
            Resources res = activity.getResources();
            final JDDialog dialog = JDDialogFactory.getInstance().createJdDialogWithStyle6(activity, res.getString(R.string.prompt),null,res.getString(R.string.cancel), res.getString(R.string.dialog_confirm));
            dialog.setMessage(res.getString(R.string.device_setting_unbind_device_prompt), false);

            dialog.setOnRightButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    //解绑
                    presenter.dispatchByType();
                    TrackUtil.trackEvent(DeviceSettingActivity.this, "SmartDevice_DeviceSetup_ConfirmUnbindDevice","设备设置页","SmartDevice_DeviceSetup");
                }
            });
            dialog.setOnLeftButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    TrackUtil.trackEvent(DeviceSettingActivity.this, "SmartDevice_DeviceSetup_CancelUnbindDevice","设备设置页","SmartDevice_DeviceSetup");
                }
            });

            dialog.show();
        } else if (id == R.id.button1) {
            this.finish();
        } else if (id == R.id.layout1) {
            // 重新连接路由
            TrackUtil.trackEvent(this, "SmartDevice_DeviceSetup_ReConnectNetwork","设备设置页","SmartDevice_DeviceSetup");
            this.presenter.bindDevice();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(params.getType() == 2){
            DingDongApi.getInstance().removeIDDCloudCallback(presenter);
        }
    }

}
