/*
 * Collects free-text feedback and posts it, with the stored user id and name, to the server's
 * feedback endpoint through DataAsyncTask. onCreate wires the title bar's back action and the
 * submit button. submitFeedback validates the input, builds the form map and handles the reply in
 * the callback, where a code of "0" closes the screen.
 */
package com.wy.soundcardapp.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见建议：把输入的内容提交到服务器，显示服务器返回的信息
 */
public class FeedbackActivity extends AppCompatActivity {

    // 意见内容输入框
    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        StatusBarUtil.initSystemBar(false, this);

        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.titlebar_feedback);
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

        et_feedback = findViewById(R.id.et_feedback);

        // 提交
        Button btn_feedback = findViewById(R.id.btn_feedback);
        btn_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    // 提交意见
    private void submitFeedback() {
        // Trimming makes input of only spaces count as empty so it is stopped here, and the sent
        // content carries no leading or trailing blanks.
        String content = et_feedback.getText().toString().trim();
        if (content.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请输入您的意见或建议！");
            return;
        }

        // 提交意见的请求地址
        String path = getResources().getString(R.string.basepath) + "feedback";

        // The three form fields are read from SharedPreferences each time the button is pressed,
        // not once in onCreate.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(this));// 用户ID
        map.put("username", SharedPreferencesUtil.getSharedPreferencesUserName(this));// 用户名称
        map.put("content", content);// 意见内容

        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException, InterruptedException {
                // The server's message is shown whatever the code is. Only the string "0" finishes
                // the activity, so on any other code the typed text stays for another try. A reply
                // without "code" or "message" makes getString throw JSONException out of onFinish.
                JSONObject jsonObject = new JSONObject(result);
                String code = jsonObject.getString("code");
                MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("message"));
                // 提交成功后关闭页面
                if (code.equals("0")) {
                    finish();
                }
            }

            @Override
            public void onError(Exception e) {
                // Request failures are only printed to the log, so the user sees no tip and the
                // screen stays open.
                e.printStackTrace();
            }
        }).execute(path);
    }
}
