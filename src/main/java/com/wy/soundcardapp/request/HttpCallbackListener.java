package com.wy.soundcardapp.request;

import org.json.JSONException;

/**
 * 描述：网络请求回调接口
 * onFinish 与 onError 都在主线程中被调用。
 */
public interface HttpCallbackListener {

    /**
     * 请求成功
     * @param response 服务端返回的内容
     */
    void onFinish(String response) throws JSONException, InterruptedException;

    /**
     * 请求失败，或 onFinish 抛出异常
     * @param e 异常信息
     */
    void onError(Exception e);
}
