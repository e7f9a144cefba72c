/*
 * Receives the outcome of an API request: success with a response, a failure, or a network error.
 */
package com.solvirio.dingdong.callback;

import com.solvirio.dingdong.response.ApiResponse;

/**
 * description :接口请求回调
 */
public interface RequestCallback {

  void onSuccess(ApiResponse response);

  void onFail(int errorCode, String errorMsg);

  void onNetError(int errorCode, String errorMsg);

}
