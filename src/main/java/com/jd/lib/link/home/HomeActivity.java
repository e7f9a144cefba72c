/*
 * Home screen listing the user's devices. onCreate sets up the title-bar buttons and a ListView
 * whose adapter draws from the shared devices list. It then creates a HomePresenter, starts it and
 * asks it to sync devices. The presenter reports back through the DeviceListView methods, which
 * replace the list contents and refresh the adapter. Tapping a row or a power icon hands that
 * DeviceModel to the presenter. onDestroy releases the presenter and stops its service.
 */
package com.jd.lib.link.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.lib.link.BaseActivity;
import com.jd.lib.link.R;
import com.jd.lib.link.bind.activity.ProductModelListActivity;
import com.jd.lib.link.bind.activity.WaitAddModelListActivity;
import com.jd.lib.link.devicemanager.activity.DeviceManagerActivity;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.home.model.Stream;
import com.jd.lib.link.home.presenter.HomePresenter;
import com.jd.lib.link.home.view.DeviceListView;
import com.jd.lib.link.image.ImageLoader;
import com.jd.lib.link.utils.DisplayOptions;
import com.jd.lib.link.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The module's start: the user's devices with their online state and a power switch, the message
 * dot, and the ways to device management, adding a device and the devices waiting to be added.
 */
public class HomeActivity extends BaseActivity implements DeviceListView, View.OnClickListener {

    private HomePresenter presenter;
    /**
     * The adapter holds this same list instance, and getDeviceList returns it. It must therefore
     * be changed in place and never reassigned, or the adapter would keep drawing the old list.
     */
    private final List<DeviceModel> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    private View emptyView, messageDot;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_home, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("智能设备");
        button2.setText(getString(R.string.wait_add));
        button2.setVisibility(View.VISIBLE);
        button2.setOnClickListener(this);
        button3.setText(getString(R.string.add_device));
        button3.setVisibility(View.VISIBLE);
        button3.setOnClickListener(this);
        settingButton.setImage("drawable_setting");
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(this);
        // emptyView and messageDot are looked up here. showEmptyView and setRefreshing use them
        // without null checks, so those must not be called before onCreate.
        emptyView = findViewById(R.id.empty_data_layout);
        messageDot = findViewById(R.id.redpoint);
        ListView list = (ListView) findViewById(R.id.listView);
        adapter = new DeviceAdapter();
        list.setAdapter(adapter);
        // Reads devices at the tapped position, which matches the row because the adapter draws
        // from the same list. presenter is assigned on the next line, but the listener only runs
        // on a later tap.
        list.setOnItemClickListener((parent, view, position, id) -> presenter.openDeviceDetail(devices.get(position)));
        presenter = new HomePresenter(this, this);
        presenter.start();
        presenter.syncDevices();
    }

    @Override
    protected void onDestroy() {
        presenter.release();
        presenter.stopService();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference with the inherited title-bar fields. A click from any
        // other view does nothing.
        if (v == button2) {
            startActivity(new Intent(this, WaitAddModelListActivity.class));
        } else if (v == button3) {
            startActivity(new Intent(this, ProductModelListActivity.class));
        } else if (v == settingButton) {
            startActivity(new Intent(this, DeviceManagerActivity.class));
        }
    }

    @Override
    public void setDeviceList(List<DeviceModel> list) {
        // Clears and refills rather than replacing the list, so the adapter's reference stays
        // valid. A null list just empties the screen. The empty view is not updated here; it
        // changes only when showEmptyView is called.
        devices.clear();
        if (list != null) devices.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<DeviceModel> getDeviceList() {
        return devices;
    }

    /** The presenter calls this when the devices' states changed: the list shows them again. */
    @Override
    public void showLoading() {
        // Shows no loading indicator; it only redraws every row from the current list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError(String message) {
        ToastUtil.showText(message);
        // Every error shows the message as a toast and then runs the inherited checkNetwork.
        checkNetwork();
    }

    @Override
    public void onError(String message, Throwable error) {
        // The Throwable is dropped; only the message reaches the user.
        showError(message);
    }

    @Override
    public void showEmptyView() {
        // Visibility follows the current devices list, so it reflects new data only when called
        // after setDeviceList.
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The message dot: there are unread messages. */
    @Override
    public void setRefreshing(boolean isRefreshing) {
        messageDot.setVisibility(isRefreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Returns the value of the first snapshot stream whose id is "power", or null when there is no
     * snapshot or no such stream. For example, streams [mode=2, power=1] give "1". A null result
     * hides the switch in getView.
     */
    private static String power(DeviceModel model) {
        if (model.getSnap_shot() != null) {
            for (Stream stream : model.getSnap_shot()) {
                if ("power".equals(stream.getStream_id())) return stream.getValue();
            }
        }
        return null;
    }

    private class DeviceAdapter extends ArrayAdapter<DeviceModel> {
        DeviceAdapter() {
            super(HomeActivity.this, 0, devices);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, and a reused view is only refilled. So every field, including
            // visibility, image and click listener, is set on each call; otherwise a row could
            // show a previous device's state.
            if (view == null) {
                view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_devicelist_item, parent, false);
            }
            final DeviceModel model = getItem(position);
            ((TextView) view.findViewById(R.id.device_name)).setText(model.getDevice_name());
            ((TextView) view.findViewById(R.id.online_sta)).setText(HomePresenter.getStatusText(model.getOnline_state()));
            ImageLoader.getInstance().displayImage(model.getDevice_image(), (ImageView) view.findViewById(R.id.device_logo), DisplayOptions.getDefault());
            // The new tag shows only when is_new_add is exactly 1.
            view.findViewById(R.id.newbindtag).setVisibility(model.getIs_new_add() == 1 ? View.VISIBLE : View.GONE);
            ImageView power = (ImageView) view.findViewById(R.id.power_state);
            String state = power(model);
            power.setVisibility(state == null ? View.GONE : View.VISIBLE);
            // Only the string "1" draws the switch as on. Any other non-null value, such as "0" or
            // "2", draws it as off.
            power.setImageResource("1".equals(state) ? R.drawable.btn_switchon_selector : R.drawable.btn_switchoff_selector);
            // The listener is replaced on every bind and captures this row's model, so a recycled
            // row never toggles the device it showed before.
            power.setOnClickListener(v -> presenter.setPower(model));
            return view;
        }
    }
}
