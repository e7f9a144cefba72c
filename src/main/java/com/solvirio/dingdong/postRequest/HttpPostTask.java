/*
 * Sends a JSON POST built from a PostRequester's url and body and reads a 200 response line by
 * line. The text is converted with JsonUtils.encrypt(...).toText(), and one ResponseParser method,
 * chosen by the API type, parses it. The outcome is posted to the requester's main-thread handler.
 * All network work stays on the pool thread that runs this task; only the callbacks run on the
 * main thread. The cancelled flag is checked while the body is read and before reporting, so a
 * request cancelled during that read reports nothing.
 */
package com.solvirio.dingdong.postRequest;

import com.solvirio.dingdong.params.ApiType;
import com.solvirio.dingdong.response.ApiResponse;
import com.solvirio.dingdong.util.JsonUtils;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.ResponseParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one POST on a pool thread and reports on the main thread. A 200 response ends in ResultTask
 * (success or read failure); any other status ends in NetErrorTask, and so does a failure before
 * a status arrives, with code -1.
 */
final class HttpPostTask implements Runnable {
    /**
     * The url, body, cancelled flag, main handler and callback are all read through this
     * requester.
     */
    final PostRequester requester;
    /**
     * Chooses which ResponseParser method builds the result.
     */
    private final ApiType.Method requestType;

    HttpPostTask(PostRequester postRequester, ApiType.Method method) {
        requester = postRequester;
        requestType = method;
    }

    @Override
    public final void run() {
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws here and ends in the outer catch with code -1.
            URL url = new URL(requester.url);
            conn = (HttpURLConnection) url.openConnection();
            //设置是否向httpUrlConnection输出，因为是post请求，参数放在http流里面，所以需要设置为true，默认false
            conn.setDoOutput(true);
            //设置是否从httpUrlConnection读入，默认情况下是true
            conn.setDoInput(true);
            //post 不能使用缓存
            conn.setUseCaches(false);
            //设置实际的请求方式
            conn.setRequestMethod("POST");
            // 5-second timeouts. A timeout before the status arrives goes to onNetError. A timeout
            // while reading the body goes to onFail.
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // Content-Length is the body's byte count; a null body throws here and ends in
            // onNetError.
            conn.setRequestProperty("Content-Length", String.valueOf(requester.body.length));
            // Both a lowercase contentType header and the standard Content-Type header are sent
            // with the same value.
            conn.setRequestProperty("contentType", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            // A timeout here is a failure before any status, so it goes to onNetError.
            conn.connect();
            //获取URLConnection对象对应的输出流
            out = conn.getOutputStream();
            // The whole body is written in one call; its length matches the Content-Length set
            // above.
            out.write(requester.body);//Post请求传递json参数
            //刷新缓冲
            out.flush();
            out.close();
            // Blocks until the status line arrives, within the read timeout.
            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();
            // Only 200 counts as success; any other status, including other 2xx codes such as 201,
            // goes to NetErrorTask with that code.
            if (HttpURLConnection.HTTP_OK == code) {
                in = conn.getInputStream();
                String result = "";
                BufferedReader reader = null;
                try {
                    // The body is decoded as UTF-8.
                    reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line = "";
                    // readLine drops line breaks, so a body whose lines are "{" and "}" becomes
                    // "{}".
                    while ((line = reader.readLine()) != null) {
                        // Cancellation is checked once per line, so a cancel stops the read at the
                        // next line.
                        if (requester.cancelled) break;
                        stringBuffer.append(line);
                    }
                    // A request cancelled during the read ends here without any callback.
                    if (!requester.cancelled) {
                        result = stringBuffer.toString();
                        Logger.log("zpp", "加密报文 : " + result);
                        // The converted text is what gets parsed; the raw body in result is what
                        // ResultTask receives as data.
                        String response = JsonUtils.encrypt(result).toText();
                        // This default survives only if no case matches; each of the six Method
                        // values has a case.
                        ApiResponse o = new ApiResponse();
                        switch (requestType) {
                            case LOGIN:         // 用户登录
                                o = ResponseParser.parseLoginEntity(response);
                                break;
                            case USERBOXS:         // 用户绑定的终端查询
                                o = ResponseParser.parseUserVboxEntity(response);
                                break;
                            case CLOUD:         // 终端和APP的 云端连接查询
                                o = ResponseParser.parseCloudLinkEntity(response);
                                break;
                            case VBOXRESET:         // 终端强制恢复出厂
                                o = ResponseParser.parseVboxResetEntity(response);
                                break;
                            case SINGERINFO:
                                o = ResponseParser.parseSingerInfoEntity(response);
                                break;
                            case ACCBIND:         // 账号绑定
                                o = ResponseParser.parseAccbindEntity(response);
                                break;
                        }
                        // Code 0 with a non-null result makes ResultTask call onSuccess.
                        requester.mainHandler.post(new ResultTask(requester, result, o, 0, ""));
                    }
                } catch (Exception e) {
                    // A failure while reading or parsing, including a read timeout, is reported
                    // with code 1 through onFail, unless the request was cancelled.
                    if (!requester.cancelled) {
                        result = "";
                        // The exception message replaces the HTTP status message and may be null.
                        msg = e.getMessage();
                        Logger.log("zpp", "加密报文 : " + result);
                        // The empty string is still converted and parsed, but ResultTask passes
                        // only the code and message to onFail.
                        String response = JsonUtils.encrypt(result).toText();
                        ApiResponse t = new ApiResponse();
                        switch (requestType) {
                            case LOGIN:         // 用户登录
                                t = ResponseParser.parseLoginEntity(response);
                                break;
                            case USERBOXS:         // 用户绑定的终端查询
                                t = ResponseParser.parseUserVboxEntity(response);
                                break;
                            case CLOUD:         // 终端和APP的 云端连接查询
                                t = ResponseParser.parseCloudLinkEntity(response);
                                break;
                            case VBOXRESET:         // 终端强制恢复出厂
                                t = ResponseParser.parseVboxResetEntity(response);
                                break;
                            case SINGERINFO:
                                t = ResponseParser.parseSingerInfoEntity(response);
                                break;
                            case ACCBIND:         // 账号绑定
                                t = ResponseParser.parseAccbindEntity(response);
                                break;
                        }
                        requester.mainHandler.post(new ResultTask(requester, result, t, 1, msg));
                    }
                    e.printStackTrace();
                } finally {
                    // Closing the reader also closes the input stream under it.
                    if (in != null) {
                        reader.close();
                    }
                    //关闭连接
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                // Any status other than 200 goes to onNetError with that code and message, for
                // example 404, and the body is never read.
                requester.mainHandler.post(new NetErrorTask(this,code, msg));
            }
        } catch (Exception e) {
            // Bad URL, connect, write or timeout failures before a status reach onNetError.
            Logger.log("zpp", "postRequest = " + e.getMessage());
            e.printStackTrace();
            // Posted whether or not the request was cancelled; the cancelled flag is not checked
            // on this path.
            requester.mainHandler.post(new NetErrorTask(this, -1, e.getMessage()));
        }
    }
}
