/*
 * 替身：本文件代替支付宝 SDK（com.alipay.sdk:alipaysdk-android）中的 PayTask 支付调用（该 SDK
 * 在可用的软件仓库中没有发布），只含本应用用到的部分，与应用源码一起编译。
 * 缴费属于计费：替身不付款，每次支付都答复未支付——用户取消（resultStatus "6001"）。
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：支付宝支付任务
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * 支付（在后台线程中调用）
     * @param orderInfo        订单信息
     * @param isShowPayLoading 是否显示等待界面
     * @return 支付结果：resultStatus、result、memo
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
