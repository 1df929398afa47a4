/*
 * Lets a signed-in user change their password. The save button calls modifyPassWord, which checks
 * the three fields locally and posts the old and new password, together with the stored user id
 * and username, to basepath + "modifyUserPassWord". The server's message is always shown. Only
 * state "1" closes this screen, clears the saved preferences and reopens the login screen.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.content.res.Configuration;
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
 * 修改用户密码
 */
public class ModifyPasswordActivity extends AppCompatActivity {

    private EditText et_oldpassword;
    private EditText et_newpassword;
    private EditText et_newtwopassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same orientation switch as the login screen; both layouts need the ids used by
        // initControls and by the title bar lookup.
        int orientation= this.getResources().getConfiguration().orientation;
        if(orientation== Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_modify_password_horizontal);
        }else {
            setContentView(R.layout.activity_modify_password);
        }
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.titlebar_modifypw);
        // Only the left title-bar button is handled; it finishes this screen without saving
        // anything.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {//返回上一页面
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });
        initControls();
    }

    /**
     * 初始化
     */
    private void initControls() {
        et_oldpassword = findViewById(R.id.et_oldpassword);
        et_newpassword = findViewById(R.id.et_newpassword);
        et_newtwopassword = findViewById(R.id.et_newtwopassword);
        Button btn_save = findViewById(R.id.btn_savepassword);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPassWord();
            }
        });
    }

    /**
     * 修改密码
     */
    private final String MODIFY = "modifyUserPassWord";
    /**
     * Checks run in order: old password present, both new entries present, new entries equal. The
     * first failing check shows a tip and nothing is sent. Equality is an exact string comparison,
     * so differing whitespace counts as a mismatch.
     */
    private void modifyPassWord() {
        String baseUrl = getResources().getString( R.string.basepath);
        String modifyUrl = baseUrl+MODIFY;
        String oldPassWord = et_oldpassword.getText().toString();
        String newPassWord = et_newpassword.getText().toString();
        String newTwoPassWord = et_newtwopassword.getText().toString();
        if(oldPassWord.equals("")){
            MessageUtil.tipFunc(getApplicationContext(),"请输入原有密码！");
            return;
        }
        if(newPassWord.equals("") || newTwoPassWord.equals("")){
            MessageUtil.tipFunc(getApplicationContext(),"请输入新密码！");
            return;
        }
        if(!newPassWord.equals(newTwoPassWord)){
            MessageUtil.tipFunc(getApplicationContext(),"两次密码输入不一致！");
            return;
        }
        HashMap<String,String> params = new HashMap<>();
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String userName = SharedPreferencesUtil.getSharedPreferencesUserName(this);
        params.put("userid",userid);
        params.put("username",userName);
        params.put("password",oldPassWord);
        params.put("newpassword",newPassWord);

        // This catch only sees exceptions thrown while building or starting the task. onFinish
        // lets a JSONException from a malformed reply propagate out of the callback rather than
        // catching it here.
        try {
            DataAsyncTask asyncTask = new DataAsyncTask(params, new HttpCallbackListener(){
                @Override
                public void onFinish(String message) throws JSONException, InterruptedException {
                    JSONObject object = new JSONObject(message);
                    String mes = object.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(),mes);
                    // On success this page is finished first, and toLoginActivity then clears
                    // stored preferences and opens the login screen, so the user signs in again
                    // with the new password.
                    if(object.getString("state").equals("1")){//修改成功才重新登录
                        finish();//关闭当前页面 重新登录
                        toLoginActivity();
                    }
                }

                @Override
                public void onError(Exception e) {
                    MessageUtil.tipFunc(getApplicationContext(),"密码修改失败！");
                }
            });
            asyncTask.execute(modifyUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void toLoginActivity(){
        // The clear runs before the intent is sent, so it has already taken effect by the time
        // LoginActivity's onCreate reads stored values through SharedPreferencesUtil.
        SharedPreferencesUtil.clearSharedPreferences(this);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, 1);
    }
}
