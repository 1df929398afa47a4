/*
 * Displays a titled block of static text: onCreate sets the title bar from titleId() and the body
 * from textId(), both string resource ids. Subclasses such as MementActivity override those two
 * methods to reuse the same layout for another document.
 */
package com.wy.soundcardapp.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.utils.StatusBarUtil;

/**
 * 服务协议
 */
public class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        StatusBarUtil.initSystemBar(false, this);
        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.titlebar_agreement);
        // titleId() is called inside onCreate, so an override must return an id that does not
        // depend on state set later.
        titleBar.setTitle(getString(titleId()));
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
        TextView tv_agreement_text = findViewById(R.id.tv_agreement_text);
        // setText with an int loads the string resource with that id.
        tv_agreement_text.setText(textId());
    }

    /**
     * 标题
     */
    protected int titleId() {
        return R.string.user_agreement_title;
    }

    /**
     * 正文
     */
    protected int textId() {
        return R.string.user_agreement_text;
    }
}
