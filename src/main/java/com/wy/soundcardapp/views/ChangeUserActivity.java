/*
 * Shows which account is signed in and lets the user switch. The button wipes the saved user
 * preferences and starts LoginActivity as the root of a fresh task, so Back cannot return to
 * screens of the old session.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

/**
 * 切换账户：清空保存的登录信息，回到登录页面用另一个账户登录
 */
public class ChangeUserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeuser);
        StatusBarUtil.initSystemBar(false, this);

        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.titlebar_changeuser);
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

        // 当前登录的账户
        TextView tv_changeuser_current = findViewById(R.id.tv_changeuser_current);
        // The name is read from the saved preferences, so it shows the stored account as last
        // saved on this device.
        tv_changeuser_current.setText("当前账户：" + SharedPreferencesUtil.getSharedPreferencesUserName(this));

        // 切换账户
        Button btn_changeuser = findViewById(R.id.btn_changeuser);
        btn_changeuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLoginActivity();
            }
        });
    }

    // 清空登录信息并跳转到登录页面
    private void toLoginActivity() {
        //sp清空所有的自定义数据：
        SharedPreferencesUtil.clearSharedPreferences(this);

        // 跳转到登录页面
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task before
        // LoginActivity starts, so no page of the old account is left on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The preferences are already cleared, and commit has finished writing, by the time the
        // login screen starts.
        startActivity(intent);
        finish();
    }
}
