/*
 * Runs one Alipay payment for an order string from the server. doPay calls the blocking SDK method
 * payV2 on a new thread, then posts the returned map to the main thread. There notifyResult turns
 * the resultStatus code into exactly one callback, so callers can update the UI directly.
 */
package com.wy.soundcardapp.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 描述：支付宝支付
 * 在后台线程中调用支付宝 SDK 的支付接口，在主线程中回调支付结果
 */
public class Alipay {

    private final Activity mActivity;
    private final String mParams;
    private final AlipayResultCallBack mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 支付结果回调
     */
    public interface AlipayResultCallBack {
        void onSuccess();

        void onDealing();

        void onError(int error_code);

        void onCancel();
    }

    /**
     * @param activity  当前页面
     * @param orderInfo 服务器返回的订单信息
     * @param callBack  结果回调
     */
    public Alipay(Activity activity, String orderInfo, AlipayResultCallBack callBack) {
        mActivity = activity;
        mParams = orderInfo;
        mCallback = callBack;
    }

    /**
     * 发起支付
     */
    public void doPay() {
        // payV2 blocks until the payment flow ends, so it must not run on the main thread. Each
        // doPay call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(mActivity);
                // Passing true lets the SDK show its loading indicator while it works.
                final Map<String, String> result = payTask.payV2(mParams, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * 按支付宝结果码回调：9000 成功，8000/6004 处理中，6001 取消，6002 网络错误，其余失败
     */
    private void notifyResult(Map<String, String> result) {
        if (mCallback == null) {
            return;
        }
        // A null map, or a missing or empty resultStatus, leads to onError(1). For example, "6004"
        // goes to onDealing and "1234" goes to onError(2).
        String resultStatus = result == null ? null : result.get("resultStatus");
        if (TextUtils.isEmpty(resultStatus)) {
            mCallback.onError(1);   // 支付结果解析错误
            return;
        }
        switch (resultStatus) {
            case "9000":
                mCallback.onSuccess();
                break;
            case "8000":
            case "6004":
                mCallback.onDealing();
                break;
            case "6001":
                mCallback.onCancel();
                break;
            case "6002":
                mCallback.onError(3);   // 网络连接错误
                break;
            default:
                mCallback.onError(2);   // 支付失败
                break;
        }
    }
}
