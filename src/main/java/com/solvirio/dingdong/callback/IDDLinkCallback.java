package com.solvirio.dingdong.callback;

import com.solvirio.dingdong.wifi.WifiScanResult;

import java.util.List;

/**
 * description :配网过程中的回调
 * 发现配网模式vbox，获取wifi列表，绑定vbox成功，绑定vbox失败
 */
public interface IDDLinkCallback {

  /**
   * 发现多个vbox在网络上的模式
   */
  int onMultiApFound(List<String> wifi);

  /**
   * 认证成功的vbox返回的wifi列表
   */
  void onWifiList(List<WifiScanResult> wifiList);

  /**
   * vbox绑定成功
   */
  void onBindSuccess(String sn);

  /**
   * vbox绑定失败
   */
  void onBindFailed(int ret, String errinfo);
}
