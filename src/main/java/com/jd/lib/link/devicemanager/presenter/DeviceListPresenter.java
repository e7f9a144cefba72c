/*
 * Drives a horizontally scrolling device list: it fetches devices over HTTP and hands them to the
 * view, keeps one item selected and centred, and resizes and fades item icons by their distance
 * from the list's centre. The RecyclerView reaches it through scrollListener and attachListener:
 * each scroll step rescales the visible items, and when scrolling stops, the item near the middle
 * is passed to selectPosition, which centres it and may start a voice-box selection. onReset picks
 * an unbind, reset or auth-release request from the selected device's type. Results come back
 * through network handlers or onResetResult and onSelectVboxResult, which hide loading and reload
 * the list. Every callback shares the one view reference, and userScrolling records whether
 * scrolling is under way.
 */
package com.jd.lib.link.devicemanager.presenter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.R;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseHandler;
import com.jd.lib.link.devicemanager.HorizontalCardDecoration;
import com.jd.lib.link.devicemanager.adapter.DeviceListAdapter.DeviceActionListener;
import com.jd.lib.link.devicemanager.view.DeviceListView;
import com.jd.lib.link.home.model.DeviceModel;
import com.jd.lib.link.common.account.DeviceKeyProvider;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.BaseDeviceController;
import com.jd.lib.link.utils.CloudManager;
import com.jd.lib.link.utils.ResponseUtils;
import com.jd.lib.link.utils.TrackUtil;
import com.jd.lib.link.log.Logger;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.jingdong.jdsdk.utils.DPIUtil;
import com.solvirio.dingdong.ai.DingDongApi;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the adapter's item-click listener, and overrides the result callbacks for box
 * reset and box selection.
 */
public class DeviceListPresenter extends BaseDeviceController implements DeviceActionListener {
    private DeviceListView view;
    /**
     * Full item width in pixels, read once in the constructor; selectPosition uses it for its
     * centring arithmetic.
     */
    private int itemWidth = 0;
    /**
     * Screen width captured at construction; selectPosition centres against it rather than against
     * the RecyclerView's current width.
     */
    private int screenWidth = DPIUtil.getWidth();
    /**
     * A 10dp tolerance in pixels: scaleItems treats any item whose centre is this close to the
     * middle as exactly centred.
     */
    private int edgeMarginPx = DPIUtil.dip2px(10.0f);

    public DeviceListPresenter(DeviceListView view) {
        this.view = view;
        itemWidth = this.view.getContext().getResources().getDimensionPixelOffset(R.dimen.personel_base_card_horizontal_list_item_width);
    }

    public void loadDevices() {
        // Sends an empty body. The handler overrides tie the handler's loading state to the view's
        // indicator and report whether the host screen is finishing.
        HttpClient.request(ApiUrls.DEVICE_LIST, "", new ResponseHandler() {

            @Override
            public boolean isActivityFinishing() {
                return view.getContext().isFinishing();
            }

            @Override
            public void hideLoading() {
                super.hideLoading();
                view.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                view.showError(response, throwable);
            }

            @Override
            public void showLoading() {
                super.showLoading();
                view.showLoading();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                // Only responses that ResponseUtils accepts are parsed; for others this method
                // shows nothing itself.
                if (ResponseUtils.isSuccess(view.getContext(), response)) {
                    Gson gson = new Gson();
                    try {
                        JSONObject oResponse = new JSONObject(response);
                        // "result" is read as a string and parsed a second time. A missing key
                        // throws JSONException, so showDevices is not called at all.
                        JSONObject oResult = new JSONObject(oResponse.getString("result"));
                        JSONArray oDevices = oResult.optJSONArray("device_list");
                        java.lang.reflect.Type type = new TypeToken<ArrayList<DeviceModel>>() {
                        }.getType();
                        // A missing device_list becomes "[]", so showDevices receives an empty
                        // list instead of null.
                        String strDevicesJson = oDevices == null ? "[]" : oDevices.toString();
                        ArrayList<DeviceModel> devices = gson.fromJson(strDevicesJson, type);

                        view.showDevices(devices);
                    } catch (JSONException e) {
                        // Parse errors are only logged; the view gets neither devices nor an error
                        // message.
                        Logger.error(e);
                    }
                }
            }

        });
    }

    /**
     * Selects newPosition, updates the name and time labels, and scrolls the item to the screen
     * centre. isSmooth picks an animated or an instant scroll, and needTrack allows the click
     * report.
     */
    public void selectPosition(int newPosition, boolean isSmooth,boolean needTrack) {
        // Out-of-range positions are ignored; with an empty adapter that covers every position.
        if (newPosition < 0 || newPosition >= view.getAdapter().getItemCount())
            return;
        if(view.getAdapter().getSelectedIndex() != newPosition && needTrack){//相同时不需要再拼接并上报
            TrackUtil.sendClickData(view.getContext(),
                    "SmartDevice_DeviceManage_Device","智能设备管理页","SmartDevice_DeviceManage");
        }
        // Stops any fling first so the first visible position and its left edge are read from a
        // list that is no longer moving.
        view.getRecyclerView().stopScroll();
        int firstVisiblePosition = view.getLayoutManager().findFirstVisibleItemPosition();
        View view2Select = view.getLayoutManager().findViewByPosition(firstVisiblePosition);
        // If nothing is laid out at the first visible position, the method returns before the
        // selection changes.
        if (view2Select == null) return;
        view.getAdapter().setSelectedIndex(newPosition);
        if (view.getAdapter().getSelectedDevice() != null) {
            view.getNameView().setText(view.getAdapter().getSelectedDevice().getDevice_name());
            view.getTimeView().setText(view.getAdapter().getSelectedDevice().getGmt_create());
        }
        // The item's distance from the screen centre, measured from the first visible item. With
        // itemWidth 200, spacing 20, firstVisible 3, newPosition 5: offsetItem = 2*220 = 440. On a
        // 1080 screen with that item's left at -50, centerOfItem = 540+50-100 = 490, so offset =
        // -50 and the list scrolls 50px back.
        int offsetItem = (newPosition - firstVisiblePosition) * (itemWidth + HorizontalCardDecoration.itemSpacing);
        int centerOfScreen = screenWidth / 2;
        int centerOfItem = centerOfScreen - view2Select.getLeft() - itemWidth / 2;
        final int offset = offsetItem - centerOfItem;
        // A difference of one pixel counts as already centred. This return also skips the
        // type-dependent steps below.
        if (firstVisiblePosition < 0 || offset==1 || offset == -1) return;
        if (isSmooth)
            view.getRecyclerView().smoothScrollBy(offset, 0);
        else view.getRecyclerView().scrollBy(offset, 0);
        if (view.getAdapter() != null) {
            if(view.getAdapter().getSelectedDevice() != null) {//避免取出的device为null
                // For type 2 the call waits until CloudManager is ready. The selection is checked
                // again inside the Runnable because it may have changed or been cleared by then.
                // The loading shown here is hidden in onSelectVboxResult.
                if (view.getAdapter().getSelectedDevice().getType() == 2) {
                    CloudManager.getInstance().runWhenReady(LinkApplication.getInstance(), new Runnable() {
                        @Override
                        public void run() {
                            if(view.getAdapter() != null && view.getAdapter().getSelectedDevice() != null) {
                                view.showLoading();
                                DingDongApi.getInstance().selectVbox(view.getAdapter().getSelectedDevice().getAudio_uuid());
                            }
                        }
                    });
                }
                // The placeholder is hidden only for type 3 and shown for every other type.
                if (view.getAdapter().getSelectedDevice().getType() == 3) {
                    if (view.getPlaceholderView() != null) {
                        view.getPlaceholderView().setVisibility(View.GONE);
                    }
                } else {
                    if (view.getPlaceholderView() != null) {
                        view.getPlaceholderView().setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Set true by scrollListener whenever the scroll state leaves idle, and false when it returns
     * to idle.
     */
    protected boolean userScrolling = false;

    /**
     * Called on every scroll step. It computes each attached child's distance from the list centre
     * and passes it to scaleItem.
     */
    public void scaleItems() {
        int firstPosition = view.getLayoutManager().findFirstVisibleItemPosition();
        int lastPosition = view.getLayoutManager().findLastVisibleItemPosition();
        final int childCount = view.getRecyclerView().getChildCount();
        // Nothing is scaled here with a single child; scaleSingleItem covers that case from
        // attachListener.
        if (firstPosition == lastPosition || childCount <= 1) return;

        final int centerOfScreen = view.getRecyclerView().getWidth() / 2;
        //选中缩放后宽度及中心点距离left的位移
        final int baseWidthSelected = (int) view.getContext().getResources().getDimension(R.dimen.personel_base_card_horizontal_list_item_icon_selected_width) / 2;
        // Half the item width. This local shadows the field of the same name, which holds the full
        // width.
        final int itemWidth = view.getContext().getResources().getDimensionPixelOffset(R.dimen.personel_base_card_horizontal_list_item_width) / 2;

        final int baseWidth = (int) view.getContext().getResources().getDimension(R.dimen.personel_base_card_horizontal_list_item_icon_width);

        for (int i = 0; i < childCount; i++) {
            View item = view.getRecyclerView().getChildAt(i);
            // The distance between the item's centre (left plus half width) and the list centre.
            // With a centre of 540 and a half width of 100, left 440 gives 0 and left 200 gives
            // 240.
            int offset = Math.abs(item.getLeft() - centerOfScreen + itemWidth);
            if (offset <= edgeMarginPx) {//如果当前item在边界范围内，需要测量缩放到哪一步
                scaleItem(item, 0, baseWidth, baseWidthSelected * 2);
            } else {
                scaleItem(item, offset, baseWidth, baseWidthSelected * 2);
            }
        }
    }

    /**
     * The argument order is max, min, value, and the result is value limited to [min, max].
     */
    public float clamp(float max, float min, float value) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Sets alpha and size for one item from its pixel distance to the centre. The icon layout and
     * background grow from baseWidth up to baseWidthSelected, and the icon stays at 77% of them.
     */
    private void scaleItem(View item, int offset, int baseWidth, int baseWidthSelected) {
        float centerOfScreen = view.getRecyclerView().getWidth() / 2.0f;

        int maxOffset = view.getContext().getResources().getDimensionPixelOffset(R.dimen.personel_base_card_horizontal_list_item_width);
        // Before layout the width is 0, and returning here avoids dividing by it.
        if (centerOfScreen == 0) return;
        // Falls linearly from 1 at the centre to 0 at half the list width. With a centre of 540,
        // an offset of 270 gives 0.5.
        float basePercent = clamp(1, 0, 1 - offset / centerOfScreen);
        View icon = item.findViewById(R.id.base_card_hor_item_icon);
        View iconBg = item.findViewById(R.id.base_card_hor_item_icon_bg);
        View iconLayout = item.findViewById(R.id.base_card_hor_item_icon_layout);
        View name = item.findViewById(R.id.base_card_hor_item_text);
        // Icons never fade below 0.4 alpha, so off-centre items stay visible.
        float alpha = clamp(1, 0.4f, basePercent);
        icon.setAlpha(alpha);
        iconBg.setAlpha(alpha);
        // The name fades over a shorter span, the item width minus 3px: with width 200 it is fully
        // transparent from an offset of 197.
        float nameAlpha = 1 - offset / (maxOffset - 3.0f);
        float alphaText = clamp(1, 0, nameAlpha);
        name.setAlpha(alphaText);

        // Sizes never drop below baseWidth. With base 60, selected 100 and basePercent 0.5,
        // 100*0.5 = 50 is under 60, so 60 is used (times 0.77 for the icon). At 0.9 the size is
        // 90.
        icon.getLayoutParams().height = (int) Math.max(baseWidth * 0.77f, baseWidthSelected * basePercent * 0.77f);
        icon.getLayoutParams().width = (int) Math.max(baseWidth * 0.77f, 0.77f * (baseWidthSelected * basePercent));
        iconBg.getLayoutParams().height = (int) Math.max(baseWidth, baseWidthSelected * basePercent);
        iconBg.getLayoutParams().width = (int) Math.max(baseWidth, baseWidthSelected * basePercent);
        iconLayout.getLayoutParams().height = (int) Math.max(baseWidth, baseWidthSelected * basePercent);
        iconLayout.getLayoutParams().width = (int) Math.max(baseWidth, baseWidthSelected * basePercent);

        // The layout params fields were changed in place, so each view must ask for a new layout
        // before the sizes show.
        icon.requestLayout();
        iconBg.requestLayout();
        iconLayout.requestLayout();
    }

    /**
     * Gives a lone item its full centred size, because scaleItems returns early when there is only
     * one child.
     */
    private void scaleSingleItem() {
        if (view.getRecyclerView() == null || view.getAdapter() == null) return;
        // Scaling here applies only when the adapter reports view type 1.
        int viewType = view.getAdapter().getViewType();
        final int childCount = view.getRecyclerView().getChildCount();
        //只有当单个设备时，才进行缩放(多个时在onScrolled方法中已经进行缩放)
        if (childCount == 1 && viewType == 1) {
            final int baseWidthSelected = (int) view.getContext().getResources().getDimension(R.dimen.personel_base_card_horizontal_list_item_icon_selected_width) / 2;
            final int baseWidth = (int) view.getContext().getResources().getDimension(R.dimen.personel_base_card_horizontal_list_item_icon_width);
            View item = view.getRecyclerView().getChildAt(0);
            scaleItem(item, 0, baseWidth, baseWidthSelected * 2);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // A click selects the item with a smooth scroll and allows the click report.
        selectPosition(position, true,true);
    }

    /**
     * Uses the selected device's type to choose a request. Type 1 unbinds, type 2 resets the box
     * (its result reaches onResetResult), and type 4 releases authorisation and then unbinds.
     * Other types, or no selection, send nothing.
     */
    public void onReset() {
        if (view.getAdapter() != null) {
            DeviceModel device2Unbind = view.getAdapter().getSelectedDevice();
            if (device2Unbind != null) {
                int type = device2Unbind.getType();
                if (type == 1) {
                    unbindDevice(device2Unbind.getFeed_id());
                } else if (type == 2) {
                    resetVbox();
                } else if (type == 4) {
                    releaseUserAuth(device2Unbind.getFeed_id());
                }
            }
        }
    }

    private void releaseUserAuth(final String feedId) {
        // As in unbindDevice, a device without a feed id sends nothing.
        if (TextUtils.isEmpty(feedId)) return;
        HashMap<String, Object> params = new HashMap<>();
        // feedId must parse as a long. Long.parseLong throws on non-numeric text.
        params.put("feed_id", Long.parseLong(feedId));
        params.put("auth_type", 2);
        params.put("src", "ACME");
        HttpClient.request(ApiUrls.RELEASE_USER_AUTH, params, new ResponseHandler() {
            @Override
            public boolean isActivityFinishing() {
                return view.getContext().isFinishing();
            }

            @Override
            public void hideLoading() {
                super.hideLoading();
                view.hideLoading();
            }

            @Override
            public void showLoading() {
                super.showLoading();
                view.showLoading();
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                Logger.error(throwable);
                view.showToast(view.getContext().getResources().getString(R.string.net_error));
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                Logger.debug("releaseUserAuth", response);
                if (ResponseUtils.isSuccess(view.getContext(), response)) {
                    // The second step: only after the release succeeds is the same feed id
                    // unbound, and that success reloads the list.
                    unbindDevice(feedId);
                }
            }
        });
    }

    /**
     * Deferred until CloudManager is ready. Loading stays visible until onResetResult hides it.
     */
    public void resetVbox() {
        CloudManager.getInstance().runWhenReady(view.getContext().getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                view.showLoading();
                DingDongApi.getInstance().resetVbox();
            }
        });
    }

    /**
     * An empty or null feedId sends nothing. A non-numeric one makes Long.parseLong throw before
     * any request starts.
     */
    public void unbindDevice(String feedId) {
        if (!TextUtils.isEmpty(feedId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("feed_id", Long.parseLong(feedId));
            params.put("force", "1");
            HttpClient.request(ApiUrls.UNBIND_DEVICE, params, new ResponseHandler() {
                @Override
                public void hideLoading() {
                    super.hideLoading();
                    view.hideLoading();
                }

                @Override
                public void showLoading() {
                    super.showLoading();
                    view.showLoading();
                }

                @Override
                public boolean isActivityFinishing() {
                    return view.getContext().isFinishing();
                }

                @Override
                public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                    view.showToast(view.getContext().getResources().getString(R.string.net_error));
                }

                @Override
                public void onSuccess(int statusCode, Headers headers, String response) {
                    Logger.debug("unBind", response);
                    if (ResponseUtils.isSuccess(view.getContext(), response)) {
                        // On success the view reloads, so the unbound device drops out of the
                        // list.
                        view.reloadDevices();
                    }
                }
            });
        }
    }

    /**
     * Result of resetVbox; state 0 means success.
     */
    @Override
    public void onResetResult(int state, String msg) {
        view.hideLoading();
        if (state == 0) {//解绑成功
            //删除本地缓存的日志目录
            try {
                if (view.getAdapter() != null) {
                    if (view.getAdapter().getSelectedDevice() != null) {
                        // The file is named by hashing the account pin joined by "_" with the
                        // audio uuid of the device selected when this callback runs, and it sits
                        // under the cache directory's logs folder.
                        File file = new File(LinkApplication.getInstance().getCacheDir().getPath(), "logs");//导出的日志目录
                        String key = DeviceKeyProvider.getPin();
                        String md5Key = key + "_" + view.getAdapter().getSelectedDevice().getAudio_uuid();
                        File tmpfile = new File(file, HashUtils.hash(md5Key));
                        if (tmpfile.exists()) {//判断目录是否存在,存在则删除
                            tmpfile.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            view.reloadDevices();
        } else {
            // Shows the returned message, or a fixed fallback text when it is empty.
            view.showToast(TextUtils.isEmpty(msg) ? "解绑失败，请稍后重试" : msg);
        }
    }

    @Override
    public void onSelectVboxResult(int i, String s) {
        // Only hides the loading shown by selectPosition; the result values are not used.
        view.hideLoading();//展示toast时隐藏loading
    }

    /**
     * Must be registered on the RecyclerView. It rescales items while moving and snaps the
     * selection when movement stops.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {//滚动完成后滚动到最近的item
                userScrolling = false;
                int firstPosition = view.getLayoutManager().findFirstVisibleItemPosition();
                int lastPosition = view.getLayoutManager().findLastVisibleItemPosition();
                final int childCount = view.getRecyclerView().getChildCount();
                // One visible item needs no snapping.
                if (firstPosition == lastPosition || childCount <= 1) {
                    return;
                }
                // The match band runs one half item plus half the spacing on each side of the
                // screen centre. With half width 100 and spacing 20 on a 1080 screen, that is 430
                // to 650.
                final int baseMargin = HorizontalCardDecoration.itemSpacing / 2;
                final int baseWidth = view.getContext().getResources().getDimensionPixelOffset(R.dimen.personel_base_card_horizontal_list_item_width) / 2;
                final int centerOfScreen = DPIUtil.getWidth() / 2;
                final int itemWidthRange = baseWidth + baseMargin;
                final int edgeLeft = centerOfScreen - itemWidthRange;
                final int edgeRight = centerOfScreen + itemWidthRange;
                int[] loc = new int[2];
                try {
                    for (int i = 0; i < childCount; i++) {
                        View item = view.getRecyclerView().getChildAt(i);
                        // Window coordinates are compared against half the screen width. The icon
                        // centre is taken as the window x plus half the item width.
                        item.getLocationInWindow(loc);
                        int iconCenter = loc[0] + baseWidth;
                        //item中心位置在屏幕中点时，认为选中，自动滚动该item
                        if (iconCenter <= edgeRight && iconCenter >= edgeLeft) {
                            int position = view.getRecyclerView().getChildAdapterPosition(item);
                            // The first child inside the band wins. The scroll from selectPosition
                            // ends in another idle state that picks the same item again, and then
                            // no click is reported because the index has not changed.
                            selectPosition(position, true,true);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Any dragging or settling state marks the list as moving.
                userScrolling = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scaling follows every scroll delta, whatever dx and dy are.
            scaleItems();
        }
    };

    /**
     * Adding or removing a child can leave a single item on screen, so scaleSingleItem runs on
     * both events.
     */
    public RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        //在子view移除和添加时，刷新，目前先只在没有其他设备时传入
        @Override
        public void onChildViewAttachedToWindow(View view) {
            scaleSingleItem();
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            scaleSingleItem();
        }
    };
}
