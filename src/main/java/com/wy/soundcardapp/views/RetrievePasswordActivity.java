/*
 * Lets a user reset a forgotten password in two server round trips. The code button posts the
 * phone number to an SMS endpoint and starts a 61-second lockout countdown. The confirm button
 * checks the code and both passwords locally, then posts them to a password-change endpoint. Both
 * requests go through DataAsyncTask with a HashMap of form fields, and each callback shows the
 * server's text as a toast. On a success state the screen closes, the stored preferences are wiped
 * and the login screen opens.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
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

// 找回密码
public class RetrievePasswordActivity extends AppCompatActivity {

    // 手机号码、验证码、新密码 输入框
    private EditText et_retrievephoneuser, et_retrieveverificationcode, et_retrievepassworduser, et_retrievetwopassworduser;
    // 验证码button
    private Button btn_retrieveverificationcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape and portrait load different layouts, and both must contain every view id
        // looked up below, or the later listener calls hit a null view.
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_retrieve_password_horizontal);
        }else {
            setContentView(R.layout.activity_retrieve_password);
        }

        // 根据android的版本设置状态栏颜色
        StatusBarUtil.initSystemBar(false,this);

        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.titlebar_retrievepw);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v) {

            }
        });

        // 初始化页面控件
        initControls();
    }

    // 初始化页面控件
    private void initControls() {
        // 获取页面控件，以及设置获取验证码的监听事件
        et_retrievephoneuser = findViewById(R.id.et_retrievephoneuser);
        et_retrieveverificationcode = findViewById(R.id.et_retrieveverificationcode);
        et_retrievepassworduser = findViewById(R.id.et_retrievepassworduser);
        et_retrievetwopassworduser = findViewById(R.id.et_retrievetwopassworduser);

        btn_retrieveverificationcode = findViewById(R.id.btn_retrieveverificationcode);
        // The click first asks for the SMS, which itself toasts and returns on an empty number;
        // the same emptiness check is repeated here so the countdown starts only when a request
        // was sent.
        btn_retrieveverificationcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 向服务器发送获取验证码请求，请求发送验证码到输入的手机号码上
                sendVerificationCode();
                // 未输入手机号码时不请求验证码，不倒计时
                if (et_retrievephoneuser.getText().toString().equals("")) return;

                // 设置按钮内容和防止60秒内重发
                new CountDownTimer(61*1000, 1*1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // 倒计时期间按钮不可点击，并显示剩余秒数
                        btn_retrieveverificationcode.setEnabled(false);
                        // The timer runs 61000 ms with 1000 ms ticks, so the first tick has
                        // slightly under 61000 ms left and integer division shows 60, then 59 and
                        // so on, while the button stays disabled.
                        btn_retrieveverificationcode.setText(millisUntilFinished / 1000 + "秒后重新发送");
                    }

                    @Override
                    public void onFinish() {
                        // 设置按钮可以点击了和按钮文本
                        btn_retrieveverificationcode.setEnabled(true);
                        // When the timer ends the button is re-enabled with its original label so
                        // a new code can be requested.
                        btn_retrieveverificationcode.setText("获取验证码");
                    }
                }.start();
            }
        });

        // 确定重置密码
        Button btn_retrievepassword = findViewById(R.id.btn_retrievepassword);
        btn_retrievepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取页面控件中的数据和验证

                // 检验码（由服务器校验）
                String verificationcode = et_retrieveverificationcode.getText().toString();
                // Only emptiness of the code is checked here; whether it is correct is left to the
                // server, which receives it as the "code" field.
                if(!verificationcode.equals("")){
                    // 修改密码
                    modifyPassWord();
                }else {
                    MessageUtil.tipFunc(getApplicationContext(), "验证码输入错误！");
                }

            }
        });
    }

    // 修改密码
    private void modifyPassWord() {
        // 修改密码的请求地址
        String path = getResources().getString(R.string.basepath) + "modifyUserPassWord";

        String newPassWord = et_retrievepassworduser.getText().toString();
        String newTwoPassWord = et_retrievetwopassworduser.getText().toString();
        // Both password fields must be non-empty and identical; for example, "abc" and "abd" give
        // the mismatch toast and send no request.
        if (!newPassWord.equals("") && !newTwoPassWord.equals("")) {
            if (!newPassWord.equals(newTwoPassWord)){
                MessageUtil.tipFunc(getApplicationContext(), "两次密码输入不一致！");
            }else {
                HashMap<String, String> map = new HashMap<String, String>();

                // 用户名：验证了的手机号码，及其验证码
                String username = et_retrievephoneuser.getText().toString();

                // The phone number doubles as the username for the reset.
                map.put("username", username);
                map.put("code", et_retrieveverificationcode.getText().toString());
                map.put("password", newPassWord);
                // Both "password" and "newpassword" carry the same new password value.
                map.put("newpassword", newPassWord);

                try {
                    new DataAsyncTask(map, new HttpCallbackListener() {
                        @Override
                        public void onError(Exception e) {
                            MessageUtil.tipFunc(getApplicationContext(), "密码修改失败！");
                        }

                        @Override
                        public void onFinish(String data) throws JSONException, InterruptedException {
                            // The reply must be JSON with "message" and "state" keys; if either is
                            // absent, getString throws a JSONException that leaves onFinish.
                            JSONObject jsonObject = new JSONObject(data);
                            String message = jsonObject.getString("message");
                            MessageUtil.tipFunc(getApplicationContext(), message);
                            // Only state "1" counts as success; any other value just shows the
                            // message and keeps the user here to retry.
                            if (jsonObject.getString("state").equals("1")) {
                                finish();

                                // 设置用户已经注销，退出登录
                                toLoginActivity();
                            }
                        }
                    }).execute(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            MessageUtil.tipFunc(getApplicationContext(), "请输入新密码！");
            return;
        }
    }

    // 清空登录信息并跳转到登录页面
    private void toLoginActivity() {
        //sp清空所有的自定义数据：
        SharedPreferencesUtil.clearSharedPreferences(this);

        // 跳转到登录页面
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Clearing all stored preferences first drops the saved login, so the user has to sign in
        // again with the new password.
        startActivityForResult(intent, 1);
    }

    // 发送验证码
    private void sendVerificationCode() {
        // 获取中的手机号码
        String mobile = et_retrievephoneuser.getText().toString();

        // An empty number shows a prompt and sends nothing, and the click handler relies on the
        // same check to skip its countdown.
        if (mobile.equals("")){
            MessageUtil.tipFunc(getApplicationContext(), "请输入手机号码！");
            return;
        }

        // 请求服务器地址,请求发送验证码到手机上
        String path = getResources().getString(R.string.basepath_manager) + "wxsk/sys/sms/validatorCode";

        // The SMS endpoint sits under basepath_manager, a different base from the reset endpoint,
        // and takes the number as "mobile".
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("mobile", mobile);

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onError(Exception e) {
                    MessageUtil.tipFunc(getApplicationContext(), "验证码发送失败！");
                }

                @Override
                public void onFinish(String data) throws JSONException, InterruptedException {
                    // This endpoint replies with its text under "msg", not "message" as the reset
                    // endpoint does, and the text is shown whatever the outcome.
                    JSONObject jsonObject = new JSONObject(data);
                    String msg = jsonObject.getString("msg");
                    MessageUtil.tipFunc(getApplicationContext(), msg);
                }
            }).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
