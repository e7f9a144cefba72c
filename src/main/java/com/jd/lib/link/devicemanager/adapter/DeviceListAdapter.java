/*
 * Adapts a list of device models to card views in a horizontal RecyclerView and tracks which card
 * is selected. Each read or write of the selected index goes through clampIndex, which keeps it
 * inside the current list and falls back to 0 when the list is empty. Card clicks reach the
 * DeviceActionListener with the clicked adapter position. Within this class, selection changes
 * only through setSelectedIndex and removeAt.
 */
package com.jd.lib.link.devicemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jd.lib.link.R;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.image.ImageLoader;
import com.jd.lib.link.utils.DisplayOptions;
import com.jd.lib.link.log.Logger;

import java.util.List;

/**
 * 设备列表adapter
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private Context context;
    private List<DeviceModel> devices;
    private LayoutInflater inflater;
    /**
     * Can fall out of range when the list changes; every reader passes it through clampIndex
     * first.
     */
    private int selectedIndex = 0;
    private DeviceActionListener listener;

    public interface DeviceActionListener { //设备列表点击回调
        void onItemClick(View view, int position);
    }

    public DeviceListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public DeviceListAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_device_manager_item, parent, false);
        return new DeviceViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(DeviceListAdapter.DeviceViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return this.devices == null ? 0 : this.devices.size();
    }

    public void setDevices(List<DeviceModel> devices) {
        // Keeps the caller's list itself, not a copy, so removeAt later removes from that same
        // list.
        this.devices = devices;
        notifyDataSetChanged();
    }

    public List<DeviceModel> getDevices() {
        return this.devices;
    }

    public void setSelectedIndex(int index) {
        int idx = clampIndex(index);
        Logger.debug("setCurHorIndex", "curHorIndex = " + idx);
        // For a null or empty list, any index, e.g. setSelectedIndex(3), clears the list to null
        // and resets selection to 0.
        if (idx != -1)
            this.selectedIndex = idx;
        else {
            this.selectedIndex = 0;
            this.devices = null;
            this.notifyDataSetChanged();
        }
    }

    public int getSelectedIndex() {
        int index = clampIndex(selectedIndex);
        return index == -1 ? 0 : index;
    }

    public void removeSelected() {
        // Passes the raw index; removeAt skips the removal when the index is out of range but
        // still resets selection and refreshes.
        removeAt(selectedIndex);
    }

    public void removeAt(int index) {
        if (devices != null && index >= 0 && devices.size() > index) {
            devices.remove(index);
        }
        // Selection returns to the first card after every call, whether or not anything was
        // removed.
        selectedIndex = 0;
        this.notifyDataSetChanged();
    }

    /**
     * Returns -1 when there are no devices, otherwise the index limited to 0..size-1: with three
     * devices, 7 gives 2 and -1 gives 0.
     */
    private int clampIndex(int index) {
        if (devices == null || devices.size() == 0)
            return -1;
        else
            return Math.max(0, Math.min(devices.size() - 1, index));
    }

    public DeviceModel getSelectedDevice() {
        int idx = clampIndex(selectedIndex);
        if (idx == -1 || devices == null || devices.size() <= idx)
            return null;
        return devices.get(idx);
    }

    /** 1 while there are device cards to show, 0 for none. */
    public int getViewType() {
        return getItemCount() > 0 ? 1 : 0;
    }

    public int getCount() {
        return getItemCount();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView icon;
        public TextView text;
        public ImageView iconBg;

        /**
         * The click handler captures the listener given here, so holders made before setListener
         * keep a null listener and ignore clicks.
         */
        public DeviceViewHolder(View itemView, final DeviceActionListener listener) {
            super(itemView);
            this.icon = (SimpleDraweeView) itemView.findViewById(R.id.base_card_hor_item_icon);
            this.text = (TextView) itemView.findViewById(R.id.base_card_hor_item_text);
            this.iconBg = (ImageView) itemView.findViewById(R.id.base_card_hor_item_icon_bg);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(view, getAdapterPosition());
                }
            });
        }

        public void bind(int position) {
            // Only called for positions below getItemCount, which is 0 while the list is null, so
            // devices is non-null here.
            DeviceModel device = devices.get(position);
            text.setText(device.getDevice_name());
            ImageLoader.getInstance().displayImage(device.getDoc_image(), icon, DisplayOptions.getDefault());
        }
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }
}
