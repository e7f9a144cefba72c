/*
 * Reports the outcome of a device Wi-Fi configuration to the UPLOAD_WIFI_CONFIG_INFO endpoint and
 * keeps any report the server does not accept in a per-user cache folder for a later retry. An
 * instance is made through create with a product uuid and bind type. uploadStats builds the report
 * in an executor task and posts it; on a failed request or a non-success response it hands the
 * same request body to saveToCache. saveToCache writes that body Base64-encoded as a .wifidata
 * file in a folder named after the stored pin. uploadCachedData later reads each such file back,
 * posts it in the same shape, and deletes it only after a successful response.
 */
package com.jd.lib.link.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.jd.lib.link.LinkApplication;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseCallback;
import com.jd.lib.link.log.Logger;
import com.jd.smart.jdlink.JDLink;

import java.io.File;
import java.io.FilenameFilter;

import okhttp3.Headers;

import org.json.JSONObject;

public class WifiConfigUploader {


    /**
     * Resolved once when the class loads, so LinkApplication must already have its context before
     * this class is first used.
     */
    private final static String cacheDirPath = LinkApplication.getAppContext().getCacheDir().getAbsolutePath() + File.separator;
    private int bindType;
    private String productUuid;
    /**
     * Set to the current time on each uploadStats run and sent as recTime; this one field is
     * shared by every report the instance sends.
     */
    private long recordTime;
    /**
     * Sent in string form as has_spec, so a value of 0 goes out as "0".
     */
    private int hasSpec;

    public static WifiConfigUploader create(String uuid, int bindType) {
        return new WifiConfigUploader(uuid, bindType);
    }


    private WifiConfigUploader(String productUuid, int bindType) {
        this.productUuid = productUuid;
        this.bindType = bindType;
    }

    /**
     * 统计配置结果，上传失败时缓存到本地
     */
    public final void uploadStats(final Context context, final String stageKey, final String stageValue, final String errorLog, final String feedId) {
        // Builds and sends the report inside a task handed to LinkApplication's executor.
        LinkApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // With no network the report is dropped here, before anything is built, so nothing
                // is cached for a later retry either.
                if (!NetworkUtils.isNetworkAvailable())
                    return;

                final JSONObject object = new JSONObject();
                try {
                    JSONObject jsonParams = new JSONObject();
                    WifiInfoUtils.WifiInfo wifiInfo = WifiInfoUtils.getWifiInfo(context);
                    recordTime = System.currentTimeMillis();
                    jsonParams.put("recTime", recordTime);
                    jsonParams.put("proUuid", productUuid);
                    jsonParams.put("bindType", bindType);
                    jsonParams.put("errorLog", errorLog);
                    if (!TextUtils.isEmpty(feedId)) {
                        // feedId goes out as a number; a non-numeric value throws, and the catch
                        // below turns that into a silent return with no upload and no cache.
                        jsonParams.put("feedId", Long.parseLong(feedId));
                    }
                    // The caller's stage pair is added under its own key, so a stageKey equal to a
                    // fixed key such as errorLog replaces that value.
                    jsonParams.put(stageKey, stageValue);
                    jsonParams.put("clientVersion", AppVersionUtils.getClientVersion() + "");
                    jsonParams.put("sdkVersion", JDLink.a().Version() + "");
                    jsonParams.put("platform", Build.MODEL);
                    jsonParams.put("systemVersion", Build.VERSION.RELEASE);
                    jsonParams.put("routerVer", wifiInfo.routerVersion);
                    jsonParams.put("routerName", null);
                    // Vendor and model are joined with one space, e.g. vendor "A" and model "B1"
                    // give "A B1".
                    jsonParams.put("routerInfo", wifiInfo.routerVendor + " " + wifiInfo.routerModel);
                    jsonParams.put("routerConns", wifiInfo.connectionCount + "");
                    jsonParams.put("routerRssi", wifiInfo.rssi + "");
                    jsonParams.put("routerSsid", wifiInfo.ssid);
                    jsonParams.put("routerSsidShow", wifiInfo.displaySsid);
                    jsonParams.put("has_spec", hasSpec + "");

                    // The server gets the whole parameter set as one JSON string under jsonParams,
                    // e.g. {"jsonParams":"{\"recTime\":...}"}; this outer object is also exactly
                    // what gets cached.
                    object.put("jsonParams", jsonParams.toString());
                } catch (Exception e) {
                    return;
                }

                HttpClient.post(ApiUrls.UPLOAD_WIFI_CONFIG_INFO, object, new ResponseCallback() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                        Logger.error(throwable);
                        Logger.log("配置信息统计失败");
                        // A transport failure caches the exact body that was sent, so a retry by
                        // uploadFile posts the same jsonParams, including the original recTime.
                        saveToCache(object.toString());
                    }

                    @Override
                    public void onSuccess(int statusCode, Headers headers, String responseStr) {
                        // A response that arrives but is not judged a success by ResponseUtils is
                        // cached the same way as a transport failure.
                        final boolean isSuccess = ResponseUtils.isSuccess(context, responseStr);
                        if (isSuccess) {
                            Logger.log("配置信息统计成功");
                        } else {
                            Logger.log("配置信息统计失败" + responseStr);
                            saveToCache(object.toString());
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public boolean isCanceled() {
                        return false;
                    }
                });
            }
        });
    }


    /**
     * Static, so it needs no instance; returns the .wifidata file, or null if any step throws.
     */
    public static File saveToCache(String wifiInfo) {
        File wifiCacheFile = null;
        try {
            String pin = PreferenceUtils.getString(LinkApplication.getAppContext(), "pref_user", "pin", "");

            // This folder path must match the one uploadCachedData scans, or cached reports are
            // never found.
            File dir = new File(cacheDirPath + pin + File.separator + "wifidata");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // a name of its own for each stat, even within one millisecond
            File tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".cachedata", dir);
            // The final name only swaps the suffix, e.g. <millis><random>.cachedata becomes
            // <millis><random>.wifidata.
            wifiCacheFile = new File(dir, tempFile.getName().replace(".cachedata", ".wifidata"));

            // Base64.DEFAULT wraps lines and ends with a newline, e.g. "{}" becomes "e30=\n";
            // readCacheFile decodes with the same flag.
            String base64Str = Base64.encodeToString(wifiInfo.getBytes(), Base64.DEFAULT);
            // The content is written under .cachedata first and renamed only after a successful
            // write, because uploadCachedData lists only .wifidata files and so never reads a
            // partly written one.
            if (FileUtils.writeFile(base64Str, tempFile.getAbsolutePath())) {
                tempFile.renameTo(wifiCacheFile);
                tempFile.delete();
                Logger.debug("WifiConfigInfoUploadUtil", "上传配置信息失败，临时保存" + wifiCacheFile.getName());
            }
        } catch (Exception e) {
            Logger.error(e);
            wifiCacheFile = null;
        }
        return wifiCacheFile;
    }


    /**
     * Returns null when the file cannot be read, decoded or parsed; the caller then skips that
     * file, which stays on disk.
     */
    private synchronized JSONObject readCacheFile(File fileName) {
        JSONObject wifiInfoObject = null;
        try {
            String cacheData = FileUtils.readFile(fileName.getAbsolutePath());
            String decodeStr = new String(Base64.decode(cacheData, Base64.DEFAULT));
            wifiInfoObject = new JSONObject(decodeStr);
            Logger.logVerbose("WifiConfigInfoUploadUtil", wifiInfoObject.toString());
        } catch (Throwable e) {
            Logger.error(e);
            wifiInfoObject = null;
        }
        return wifiInfoObject;
    }

    /**
     * Called only from the success callback in uploadFile, so a file leaves the cache once the
     * server accepts it.
     */
    private synchronized void removeUploadedFile(File file) {
        Logger.debug("WifiConfigInfoUploadUtil", "文件名 = " + file.getName() + " 上传成功,将被删除");
        file.delete();
    }

    /**
     * Synchronized on the instance, as are readCacheFile and removeUploadedFile, so two scans on
     * one instance do not run at the same time.
     */
    public synchronized void uploadCachedData() {
        Logger.debug("WifiConfigInfoUploadUtil", "检查是否有设备数据");
        String pin = PreferenceUtils.getString(LinkApplication.getAppContext(), "pref_user", "pin", "");
        File dir = new File(cacheDirPath + pin + File.separator + "wifidata");

        if (!dir.exists()) {
            return;
        }
        // Only renamed, fully written .wifidata files are picked; leftover .cachedata files are
        // ignored.
        File[] cacheFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".wifidata");
            }
        });

        // listFiles returns null on an I/O error, which is treated the same as an empty folder.
        if (cacheFiles == null || cacheFiles.length <= 0) {
            return;
        }
        Logger.debug("WifiConfigInfoUploadUtil", "检查到 " + cacheFiles.length + " 条设备数据");

        // Each file is posted on its own; a failure for one does not stop the rest, and that file
        // stays for the next call.
        for (final File file : cacheFiles) {
            uploadFile(file);
        }
    }

    private void uploadFile(final File file) {
        try {
            JSONObject wifiInfo = readCacheFile(file);
            if (wifiInfo == null) {
                return;
            }
            // Posts the cached object as read, i.e. the jsonParams wrapper that uploadStats built.
            HttpClient.post(ApiUrls.UPLOAD_WIFI_CONFIG_INFO, wifiInfo, new ResponseCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(int statusCode, Headers headers, String responseString, Throwable throwable) {
                    // Failures are only logged; the file is not saved again because it is still in
                    // the cache.
                    Logger.error(throwable);
                    Logger.log("配置信息统计失败");
                }

                @Override
                public void onSuccess(int statusCode, Headers headers, String responseStr) {
                    final boolean isSuccess = ResponseUtils.isSuccess(LinkApplication.getAppContext(), responseStr);
                    if (isSuccess) {
                        Logger.log("配置信息统计成功");
                        // The cached file is deleted only on a success response.
                        removeUploadedFile(file);
                    } else {
                        Logger.log("配置信息统计失败" + responseStr);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
