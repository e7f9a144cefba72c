package com.solvirio.dingdong.postRequest;

import android.os.Handler;
import android.os.Looper;

import com.solvirio.dingdong.callback.RequestCallback;
import com.solvirio.dingdong.params.ApiType;
import com.solvirio.dingdong.request.RequestInfo;
import com.solvirio.dingdong.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 带参数的网络请求
 *
 */
public class PostRequester {

    /**
     * Each request's url, body and callback are kept on the requester and read later by
     * HttpPostTask on a pool thread.
     */
    private static PostRequester instance = null;
    /**
     * The executor below is shared by every requester; beyond 8 running requests, more wait in its
     * queue.
     */
    public static int threadCount = 8;
    /**
     * 线程池, 一共 8 条线程
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(8);
    Handler mainHandler;
    byte[] body;
    Boolean cancelled;
    String url;
    RequestCallback callback;


    private PostRequester() {
        mainHandler = new Handler(Looper.getMainLooper());
        cancelled = false;
    }

    public static PostRequester getInstance() {
        if (instance == null) {
            synchronized (PostRequester.class) {
                if (instance == null) {
                    instance = new PostRequester();
                }
            }
        }
        // Each call returns a new requester, so concurrent requests do not overwrite each other's
        // url, body and callback; the field is not read back, as another call may have replaced it.
        PostRequester requester = new PostRequester();
        instance = requester;

        return requester;
    }

    /**
     * 发送 post指令;
     */
    public final void sendRequest(RequestInfo request, ApiType.Method apiType) {
        // All fields are set before the task is submitted, because the task reads them from this
        // object.
        cancelled = false;
        callback = request.callback;
        url = request.url;
        Logger.log("zpp", url);
        body = request.body;

        synchronized (PostRequester.class) {
            HttpPostTask task = new HttpPostTask(this, apiType);
            executor.submit(task);
        }
    }
}
