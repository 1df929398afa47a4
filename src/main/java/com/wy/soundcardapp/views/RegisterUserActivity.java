/*
 * Registers an account in two server calls. The first button sends the phone number to a manager
 * endpoint to request an SMS code. The second posts the phone, password and that code to the
 * register endpoint. Both requests go through DataAsyncTask and show the server's reply text as a
 * tip, and only a register reply with code "0" closes the screen. The phone field serves both
 * steps and is read again at registration time.
 */
package com.wy.soundcardapp.views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 注册新用户：手机号、验证码、两次密码
public class RegisterUserActivity extends AppCompatActivity {

    /**
     * The four inputs in form order: phone, SMS code, password and repeated password.
     */
    private EditText et_registerphone, et_registercode, et_registerpassword, et_registertwopassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.titlebar_register);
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
        et_registerphone = findViewById(R.id.et_registerphone);
        et_registercode = findViewById(R.id.et_registercode);
        et_registerpassword = findViewById(R.id.et_registerpassword);
        et_registertwopassword = findViewById(R.id.et_registertwopassword);
        findViewById(R.id.btn_registercode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    // 发送验证码
    private void sendVerificationCode() {
        // The number is sent untrimmed, and only an empty field is stopped locally; any other
        // format check is left to the server.
        String mobile = et_registerphone.getText().toString();
        if (mobile.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请输入手机号码！");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", mobile);
        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String data) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                // This endpoint's reply text is read from "msg", while the register reply uses
                // "message"; a missing key throws JSONException.
                MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("msg"));
            }

            @Override
            public void onError(Exception e) {
                // Failures are only written to the stack trace, and no tip is shown.
                e.printStackTrace();
            }
        }).execute(getResources().getString(R.string.basepath_manager) + "wxsk/sys/sms/validatorCode");
    }

    // 注册
    private void register() {
        // Checks run in this order and stop at the first failure: empty code, empty password, then
        // a mismatch between the two passwords. A non-empty code is passed on exactly as typed.
        String code = et_registercode.getText().toString();
        if (code.equals("")) {// 验证码由服务器校验
            MessageUtil.tipFunc(getApplicationContext(), "验证码输入错误！");
            return;
        }
        String password = et_registerpassword.getText().toString();
        if (password.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请输入密码！");
            return;
        }
        // This is an exact string comparison, so "abc" and "abc " count as different.
        if (!password.equals(et_registertwopassword.getText().toString())) {
            MessageUtil.tipFunc(getApplicationContext(), "两次密码输入不一致！");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // The phone number goes in the username field and is read from the input at this moment,
        // not remembered from the code request.
        map.put("username", et_registerphone.getText().toString());
        map.put("password", password);
        map.put("code", code);
        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String data) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("message"));
                // Only the string "0" counts as success. The tip shows for every reply, and on
                // failure the inputs stay filled.
                if (jsonObject.getString("code").equals("0")) {
                    finish();
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only written to the stack trace, and the screen stays open.
                e.printStackTrace();
            }
        }).execute(getResources().getString(R.string.basepath) + "register");
    }
}
