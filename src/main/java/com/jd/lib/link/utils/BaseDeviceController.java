/*
 * Gives every IDDCloudCallback method an empty body, so a subclass overrides only the events it
 * handles and all others are ignored. CloudManager is one such subclass; it overrides the connect,
 * disconnect, sign-in and state events.
 */
package com.jd.lib.link.utils;

import com.solvirio.dingdong.callback.IDDCloudCallback;
import com.solvirio.dingdong.wifi.VBoxInfo;

import java.util.List;

/** A speaker callback that does nothing; the app's speaker listeners override what they need. */
public abstract class BaseDeviceController implements IDDCloudCallback {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * CloudManager treats any nonzero value here as the speaker being on line.
     */
    @Override
    public void onStateChange(String vboxId, int isconnect) {
    }

    @Override
    public void onInitResult(int ret, String errinfo) {
    }

    @Override
    public void onSelectVboxResult(int ret, String errinfo) {
    }

    @Override
    public void onGetSingerInfo(int ret, String errinfo) {
    }

    @Override
    public void onSetParamResult(String paramItem, String paramValue) {
    }

    @Override
    public void onGetParamResult(String paramItem, String paramValue) {
    }

    @Override
    public void onQryVBoxResult(List<VBoxInfo> list) {
    }

    @Override
    public void onResetResult(int ret, String errinfo) {
    }

    @Override
    public void onPlayStateChange(int playState, int playProgress, String songInfo) {
    }

    /**
     * CloudManager reads this value the same way as onStateChange: nonzero means on line.
     */
    @Override
    public void onQueryVboxState(String vboxId, int isconnect) {
    }

    @Override
    public void onMessage(String message) {
    }
}
