package com.wy.soundcardapp.utils;

/**
 * 描述：加载对话框
 * 各页面的加载对话框由页面自己创建、显示和关闭（如 FragmentDevice 的 mDialog），
 * 本类不显示对话框，因此 dismiss 没有需要关闭的对话框。
 */
public class ProgressDialogUtil {

    /**
     * 关闭由本类显示的对话框，可在任意线程中调用；本类从不显示对话框，故不做任何事
     */
    public static void dismiss() {
    }
}
