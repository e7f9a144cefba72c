/*
 * Reads the device's Wi-Fi state through the system Wi-Fi service, fetched from the application
 * context that DingDongApi holds, to report the local IPv4 address and the BSSID of the connected
 * access point. It also compares two MAC address strings as hexadecimal numbers. getLocalIpAddress
 * tries three sources in turn: the DHCP lease, then a walk over all network interfaces, then the
 * packed integer in the current connection info. The public static fields are mutable state shared
 * by the whole process.
 */
package com.solvirio.dingdong.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.wifi.WifiUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Util methods for networking
 */
public final class NetworkUtils
{
    public static String localIpAddress = null;
    public static long lastUpdateTime = 0;
    public static int bufferSize = 1024 * 5;
    public static String macSeparator = ":";
    public static String mountPoint = "/mnt";
    public static Map<String, String> valueMap = new HashMap<>();
    public static double ratio = -1;
    public static float scale = 0;
    public static float offset = 0;
    public static String prefix = "";
    public static String suffix = "";
    
    /**
     * Each call queries WifiManager afresh; the result is not cached.
     */
    public static String getLocalIpAddress()
    {
        WifiManager wifiManager = (WifiManager) DingDongApi.getInstance().globalContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo di;
        String ipAddress = "";
        // With Wi-Fi switched off the method returns a fixed string and never reads DHCP or the
        // interfaces.
        if (!wifiManager.isWifiEnabled())// wifi不可用
        {
            return "192.168.0.255";
        }
        else
        {
            di = wifiManager.getDhcpInfo();
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            ipAddress = Formatter.formatIpAddress(di.ipAddress);
            if (ipAddress.equals("0.0.0.0"))// DHCP未给出地址时遍历网络接口
            {
                try
                {
                    Enumeration<NetworkInterface> nis = null;
                    nis = NetworkInterface.getNetworkInterfaces();
                    while (nis.hasMoreElements())// 在所有的接口下再遍历IP
                    {
                        NetworkInterface ni = nis.nextElement();
                        Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                        while (inetAddresses.hasMoreElements())
                        {
                            InetAddress ia = inetAddresses.nextElement();
                            // Only the first non-loopback address whose text form is IPv4 is used,
                            // in enumeration order, and it returns at once; IPv6 addresses are
                            // skipped.
                            if (!ia.isLoopbackAddress()
                                    && InetAddressUtils.isIPv4Address(ia.getHostAddress()))// Loopback即127.0.*.*
                            {
                                return ia.getHostAddress();
                            }
                        }
                    }
                }
                catch (SocketException e)
                {
                    // A failed interface scan is only printed, and control falls through to the
                    // connection-info fallback below.
                    e.printStackTrace();
                }
            }
            if (ipAddress.length() <= 0 || ipAddress.equals("0.0.0.0"))
            {
                if (connectionInfo != null)
                {
                    int ip = connectionInfo.getIpAddress();
                    ipAddress =
                        (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
                }
            }
            return ipAddress;
        }
    }
    
    
    /**
     * Returns the connected BSSID passed through WifiUtils.formatBssid, or "" when there is no
     * connection info.
     */
    public static String getConnectedBssid() {
        WifiManager wifiManager = (WifiManager) DingDongApi.getInstance().globalContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null)
        {
            return WifiUtils.formatBssid(connectionInfo.getBSSID());
        }
        return "";
    }
    
    /**
     * 两个MAC地址按十六进制数值相差小于10时视为相邻
     */
    public static boolean isNearMacAddress(String mac1, String mac2) {
        // Returns false when StringUtils.isNotEmpty rejects either argument, before any parsing is
        // tried.
        if (!StringUtils.isNotEmpty(mac1) || !StringUtils.isNotEmpty(mac2)) {
            return false;
        }
        // Pads single-digit groups so each octet keeps two hex digits: "0:1a:2b:3c:4d:5e" becomes
        // "001a2b3c4d5e". Without padding, "0" would shift every later digit. Strings without
        // colons are used as they are, so dash-separated forms fail to parse.
        if (mac1.contains(":")) {
            String macs[] = mac1.split(":");
            StringBuffer result = new StringBuffer();
            for (String mac : macs) {
                if (mac.length() == 1) {
                    mac = 0 + mac;
                }
                result.append(mac);
            }
            mac1 = result.toString();
        }
        if (mac2.contains(":")) {
            String macs[] = mac2.split(":");
            StringBuffer result = new StringBuffer();
            for (String mac : macs) {
                if (mac.length() == 1) {
                    mac = 0 + mac;
                }
                result.append(mac);
            }
            mac2 = result.toString();
        }
        try {
            // Six octets make twelve hex digits, which fit in a long. For example, "...4d:5e" and
            // "...4d:65" differ by 0x65 - 0x5e = 7, so the result is true.
            long distance = Long.parseLong(mac1, 16) - Long.parseLong(mac2, 16);
            if (Math.abs(distance) < 10) {
                return true;
            }
        } catch (Exception e) {
        }
        // Parse failures from non-hex characters or overlong input are swallowed and also end here
        // as false.
        return false;
    }
    
}
