/*
 * Shows a short toast from any thread: on the main looper it shows the toast directly, and on any
 * other thread it posts the same call to a handler on the main looper.
 */
package com.wy.soundcardapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 描述：提示信息
 */
public class MessageUtil {

    /**
     * 弹出提示，可在任意线程中调用（非主线程时转到主线程显示）
     * @param context 上下文
     * @param message 提示内容
     */
    public static void tipFunc(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            // Toast needs a thread with a looper, so a background caller that lacks one would fail
            // if it showed the toast itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
