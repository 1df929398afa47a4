/*
 * Sends one form-encoded HTTP POST per execute and delivers the outcome on the main thread.
 * execute queues the work on a shared single-thread executor, where post encodes the params map,
 * writes the body and reads the whole response as UTF-8 text. The response goes to onFinish. A
 * failure in sending or reading goes to onError instead, and if onFinish itself throws, onError
 * follows it.
 */
package com.wy.soundcardapp.request;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 描述：异步网络请求
 * 以 application/x-www-form-urlencoded（UTF-8）表单 POST 参数到指定地址，
 * 请求在后台线程中执行，结果在主线程中回调，因此可在任意线程中创建和执行。
 */
public class DataAsyncTask {

    /**
     * 所有请求共用的单个工作线程（守护线程，不阻止进程退出）：请求按 execute 的先后逐个执行
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DataAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Map<String, String> params;
    private final HttpCallbackListener listener;
    /**
     * 主线程 Handler，用于回调
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param params   请求参数
     * @param listener 回调
     */
    public DataAsyncTask(Map<String, String> params, HttpCallbackListener listener) {
        this.params = params;
        this.listener = listener;
    }

    /**
     * 执行请求
     * @param url 请求地址
     */
    public void execute(final String url) {
        // The executor has one thread, so a slow request holds back every later request from any
        // instance.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = post(url);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Exceptions thrown by onFinish, such as a JSONException from parsing,
                            // are caught here and passed to onError in the same main-thread task.
                            try {
                                listener.onFinish(response);
                            } catch (Exception e) {
                                listener.onError(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * 发送表单并读取返回内容
     */
    private String post(String url) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs follow the map's iteration order, and each key and value is URL-encoded. For
        // example, {"name": "a b&c"} becomes "name=a+b%26c", and an empty map gives an empty body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            form.append('=');
            form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known in advance, so it is streamed with a fixed Content-Length
            // instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            // For an HTTP error status, getInputStream throws, so such responses reach onError
            // rather than onFinish.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            in.close();
            return result.toString("UTF-8");
        } finally {
            // disconnect runs even when writing or reading throws, which releases the connection.
            connection.disconnect();
        }
    }
}
