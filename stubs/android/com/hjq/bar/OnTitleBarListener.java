/*
 * 替身：本文件代替 com.hjq.bar 标题栏库中的同名接口（该库在可用的软件仓库中没有发布），
 * 只含本应用调用的三个回调，与应用源码一起编译。
 */
package com.hjq.bar;

import android.view.View;

/**
 * 描述：标题栏点击监听
 */
public interface OnTitleBarListener {

    /**
     * 左边（返回）被点击
     */
    void onLeftClick(View v);

    /**
     * 标题被点击
     */
    void onTitleClick(View v);

    /**
     * 右边文字被点击
     */
    void onRightClick(View v);
}
