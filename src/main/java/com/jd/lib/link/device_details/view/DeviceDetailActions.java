package com.jd.lib.link.device_details.view;

/**
 * Callbacks for error, retry, refresh and a finished unbind; onError carries only a message string.
 */
public interface DeviceDetailActions {
        void onError(String errorMsg);
        void onRetry();
        void onRefresh();
        void onUnbindSuccess();
    }
