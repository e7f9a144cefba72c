package com.solvirio.dingdong.cloudcmd;

/**
 * One named setting and its string value. A new item has an empty name and NOT_SET, so an unfilled
 * item reads as not set rather than closed.
 */
public class SettingItem {

  /**
   * These values are the keys sent in settings JSON. The constant names do not match them.
   */
  public static final String SETING_BOOT_RECOMMEND = "boot_autoplay";
  public static final String SETING_AUTO_SYNCTIME = "autosynctime";
  public static final String SETING_TIMEZONE = "timezone";
  public static final String SETING_ALARM_VOLUME = "alarm_volume";
  public static final String SETING_AUTO_PAUSE = "auto_pause";
  public static final String SETING_AIUI = "aiui";
  public static final String SETING_AIUI_TIMEOUT = "aiui_timeout";
  public static final String SETING_PLAYTIPS = "playtips";
  public static final String SETING_AUTO_SHUTDOWN = "auto_shutdown";

  /**
   * @OPEN 开启 * @CLOSE 关闭
   * @NOT_SET 参数值没有设置 * @NOT_SUPPORT 暂不支持该设置项
   */
  public static final String OPEN = "1";
  public static final String CLOSE = "0";
  public static final String NOT_SET = "-1";
  public static final String NOT_SUPPORT = "-2";
  /**
   * 参数名称，取值为：
   * boot_autoplay 开机自动播放 * playtips 播放提示 * auto_shutdown 自动关机 *
   * autosynctime 同步时间 * aiui AIUI功能接口 *
   */
  public String name = "";

  /**
   * 参数值，取值为： * 0：关闭；* 1：开启；* -1：没有设置；* -2：暂不支持；
   */
  public String value = NOT_SET;
}
