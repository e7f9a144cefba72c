/*
 * Callback contract through which the SDK reports remote-service links, speaker connect state,
 * init and selection results, parameter get and set results, play state and raw messages to the
 * app.
 */
package com.solvirio.dingdong.callback;

import com.solvirio.dingdong.wifi.VBoxInfo;

import java.util.List;

/**
 * description :Vbox连接状态变化、响应等回调
 * 联网成功,联网失败,连接成功,连接断开
 */
public interface IDDCloudCallback {

  /**
   * 远程服务连接成功
   */
  void onConnected();

  /**
   * 远程服务连接断开
   */
  void onDisconnected();

  /**
   * 虚拟音响连接/断开变化回调
   */
  void onStateChange(String vboxId, int isconnect);

  /**
   * Vbox初始化结果
   */
  void onInitResult(int ret, String errinfo);

  /**
   * 选择Vbox结果
   */
  void onSelectVboxResult(int ret, String errinfo);

  void onGetSingerInfo(int ret, String errinfo);

  /**
   * 设置参数结果
   */
  void onSetParamResult(String paramItem, String paramValue);

  /**
   * 获取参数结果
   */
  void onGetParamResult(String paramItem, String paramValue);

  void onQryVBoxResult(List<VBoxInfo> list);

  void onResetResult(int ret, String errinfo);

  void onPlayStateChange(int play_state, int playProgress, String song_info);

  /**
   * Reports the state of a queried speaker, separate from the change notifications of
   * onStateChange.
   */
  void onQueryVboxState(String vboxId, int isconnect);

  void onMessage(String message);
}
