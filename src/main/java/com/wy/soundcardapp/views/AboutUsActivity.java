/*
 * Shows an about screen. The title bar's left action closes it, the app name comes from the
 * application info, and the version line is filled from the package's own versionName.
 */
package com.wy.soundcardapp.views;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.utils.StatusBarUtil;

/**
 * 关于我们：应用名称与版本号（从包管理器读取）
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        StatusBarUtil.initSystemBar(false, this);

        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.titlebar_aboutus);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {
            }

            @Override
            public void onRightClick(View v) {
            }
        });

        // 应用名称
        TextView tv_aboutus_appname = findViewById(R.id.tv_aboutus_appname);
        // The label comes from the installed application through the package manager, not from a
        // fixed string in this layout.
        tv_aboutus_appname.setText(getPackageManager().getApplicationLabel(getApplicationInfo()));

        // 版本号
        TextView tv_aboutus_version = findViewById(R.id.tv_aboutus_version);
        try {
            // Flags 0 asks only for basic package info, which already includes versionName.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv_aboutus_version.setText("版本号：" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version line keeps whatever text the layout gives it.
            e.printStackTrace();
        }
    }
}
