/*
 * Paints the status bar in the app's blue. It then switches the icons between dark and light by
 * toggling only the light-status bit, keeping the other system UI flags already set on the decor
 * view.
 */
package com.wy.soundcardapp.utils;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.wy.soundcardapp.R;

/**
 * 描述：状态栏设置
 */
public class StatusBarUtil {

    /**
     * 设置状态栏颜色（与标题栏同色）
     * @param isLight  true 为浅色状态栏（深色图标），false 为深色状态栏（浅色图标）
     * @param activity 当前页面
     */
    public static void initSystemBar(boolean isLight, Activity activity) {
        Window window = activity.getWindow();
        // The colour is ignored while the status bar is translucent, so that flag is cleared and
        // system bar background drawing is turned on before setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorBlue));
        View decorView = window.getDecorView();
        // The current flags are read first so that only the light-status bit changes and the other
        // flags stay as they are.
        int flags = decorView.getSystemUiVisibility();
        if (isLight) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
