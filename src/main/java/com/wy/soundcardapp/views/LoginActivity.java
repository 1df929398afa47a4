/*
 * Runs the login screen: it picks a portrait or landscape layout, wires the buttons and links,
 * refills the remembered username and password, and shows a privacy consent dialog until a consent
 * of "1" has been saved in the "agreeinfo" preferences. Pressing login checks the inputs and the
 * service-agreement checkbox, then posts the credentials and a login id through DataAsyncTask.
 * parseReturnData reads the JSON reply. On state "1", saveLoginInfo writes the user profile to the
 * "userinfo" preferences before MainActivity is started and this screen closes. The register,
 * forgotten-password and both agreement pages are opened with request code 1.
 */
package com.wy.soundcardapp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.GetDeviceIdUtil;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity  extends Activity{

    /**
     * View references are filled in by initControls and read later by toLogin and parseReturnData,
     * so initControls must run after setContentView and before any click can arrive.
     */
    EditText et_username;
    EditText et_password;
    Button btn_toLogin;
    TextView tv_forgetpassword;
    LinearLayout ll_registerUser;
    CheckBox check_record_pw;
    CheckBox cb_agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen once per creation from the current orientation. Both layouts must
        // contain the same view ids, because the same findViewById calls run against either one.
        int orientation= this.getResources().getConfiguration().orientation;
        if(orientation== Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_login_horizontal);
        }else{
            setContentView(R.layout.activity_login);
        }
        StatusBarUtil.initSystemBar(false, this);
        initControls();
        TextView tv_agreement = findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserAgreementActivity();
            }
        });
        TextView tv_mement = findViewById(R.id.tv_mement);
        tv_mement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMementActivity();
            }
        });
        // getAgreeInfo returns "" when nothing was ever saved and "0" after the decline button, so
        // the dialog appears on first launch and again after a decline; only a stored "1"
        // suppresses it.
        String agreestatus = getAgreeInfo();
        if(agreestatus.equals("0") || agreestatus.equals("")){
            showPrivacyDialog(getApplicationContext());
        }
    }

    /**
     * 初始化
     */
    private void initControls(){
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        btn_toLogin = findViewById(R.id.btn_toLogin);
        btn_toLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLogin();
            }
        });
        tv_forgetpassword = findViewById(R.id.tv_forgetpassword);
        tv_forgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRetrievePasswordActivity();
            }
        });
        ll_registerUser = findViewById(R.id.ll_registerUser);
        ll_registerUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toRegisterUserActivity();
            }
        });
        //记住密码
        check_record_pw = findViewById(R.id.check_record_pw);
        // When the remember-password flag is stored, both fields are refilled with the saved
        // values. saveLoginInfo writes an empty password when the box was unchecked, so in that
        // case the password field comes back empty.
        if(SharedPreferencesUtil.getSharedPreferencesRecordPw(this)){//存储了记住密码的状态
            check_record_pw.setChecked(true);
            String username = SharedPreferencesUtil.getSharedPreferencesUserName(this);
            String password = SharedPreferencesUtil.getSharedPreferencesPassWord(this);
            et_username.setText(username);
            et_password.setText(password);
        }
        //是否同意服务协议
        cb_agree = findViewById(R.id.cb_agree);
        // The agreement checkbox is pre-ticked from the stored flag, which saveLoginInfo records
        // as bAgreeCom on each successful login. toLogin refuses to send a request while it is
        // unchecked.
        if(SharedPreferencesUtil.getSharedPreferencesAgreeCom(this)){
            cb_agree.setChecked(true);
        }
    }

    /**
     * Builds the consent dialog from a custom layout. It holds a fixed privacy summary, a line
     * with two tappable agreement links, and decline and accept buttons that store "0" or "1"
     * through saveAgreeInfo and close the dialog. The dialog is cancelable, so closing it any
     * other way stores nothing and it reappears on the next launch.
     */
    private void showPrivacyDialog(Context context){
        final AlertDialog privacyDialog = new AlertDialog.Builder(LoginActivity.this).create();
        // show() comes before window.setContentView at the end because AlertDialog builds its own
        // content when first shown, and that would replace a view set earlier.
        privacyDialog.show();
        privacyDialog.setCancelable(true);
        View dialogView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.dialog_privacy, null);
        SpannableStringBuilder privacyText = new SpannableStringBuilder();
        privacyText.append("感谢您使用云易声！我们将依据《个人信息保护指引》和《隐私协议》来帮助您了解我们在收集、使用、存储和共享您个人信息的情况以及您享有的相关权利。\n" +
                "1、您可以通过查看《隐私协议》来简便快捷地了解我们可能收集、使用的您的个人信息情况；\n" +
                "2、基于您的明示授权，我们可能调用您的重要设备权限。我们将在首次调用时逐项询问您是否允许使用该权限，您有权拒绝或取消授权；具体权限获取情况详见《隐私协议》；\n" +
                "3、我们会采取业界先进的安全措施保护您的信息安全；\n" +
                "4、您可以查询、更正、删除、撤回授权您的个人信息，我们也提供账户注销的渠道。");
        TextView tv_privacy = dialogView.findViewById(R.id.tv_persionprivacy);
        tv_privacy.setText(privacyText);
        SpannableStringBuilder linksText = new SpannableStringBuilder();
        // Span offsets are end-exclusive. In this string 《 is index 2 and the closing 》 of 《服务协议》
        // is index 7, so 2..8 covers that title; 9..15 likewise covers 《隐私协议》 at indices 9 through
        // 14. Editing the text means recomputing these offsets.
        SpannableString spannableString = new SpannableString("阅读《服务协议》和《隐私协议》");
        ForegroundColorSpan agreementColorSpan = new ForegroundColorSpan(Color.parseColor("#3366CC"));
        spannableString.setSpan(
                new Clickable(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toUserAgreementActivity();
                    }
                }), 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(agreementColorSpan,2,8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#3366CC"));
        spannableString.setSpan(
                new Clickable(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toMementActivity();
                    }
                }), 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyColorSpan,9,15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        linksText.append(spannableString);
        TextView tv_operprivacy=dialogView.findViewById(R.id.tv_operprivacy);
        tv_operprivacy.setText(linksText);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links
        // render but do nothing. The fully transparent highlight color hides the tap highlight.
        tv_operprivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tv_operprivacy.setHighlightColor(0x00000000);

        Button btn_noagree = dialogView.findViewById(R.id.btn_noagree);
        btn_noagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAgreeInfo("0");
                privacyDialog.dismiss();
            }
        });
        Button btn_yesagree = dialogView.findViewById(R.id.btn_yesagree);
        btn_yesagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAgreeInfo("1");
                privacyDialog.dismiss();
            }
        });
        //将自定义的布局文件设置给dialog
        Window window = privacyDialog.getWindow();
        window.setContentView(dialogView);
    }

    /**
     * Adapts a plain View.OnClickListener into a ClickableSpan so an anonymous listener can serve
     * as a link target. updateDrawState keeps the paint's link color and removes the default
     * underline.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }
    /**
     * 去注册页面
     */
    private void toRegisterUserActivity(){
        Intent intent = new Intent(LoginActivity.this,RegisterUserActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 去忘记密码页面
     */
    private void toRetrievePasswordActivity(){
        Intent intent = new Intent(LoginActivity.this,RetrievePasswordActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 去登录
     */
    private final String LOGINURL = "login";
    /**
     * Checks the input in order (username, then password, then the agreement checkbox), showing a
     * tip and returning at the first failure. It then posts userid, username, password and
     * userloginid to basepath + "login". The login id comes from storage if present; otherwise
     * GetDeviceIdUtil derives one from the username, and that same value is passed to
     * parseReturnData so it is saved on success.
     */
    private void toLogin(){
        String baseUrl = getResources().getString( R.string.basepath);
        String loginUrl = baseUrl+LOGINURL;
        String username = et_username.getText().toString();
        final String passWord = et_password.getText().toString();
        if(username.equals("") || username == null){
            MessageUtil.tipFunc(getApplicationContext(),"请输入用户名");
            return;
        }
        if(passWord.equals("") || passWord == null){
            MessageUtil.tipFunc(getApplicationContext(),"请输入密码");
            return;
        }
        if(!cb_agree.isChecked()){
            MessageUtil.tipFunc(getApplicationContext(),"请仔细阅读服务协议与隐私内容，同意后登录！");
            return;
        }
        String loginId = SharedPreferencesUtil.getSharedPreferencesLoginId(this);
        if(loginId.equals("") || loginId == null){
            loginId = GetDeviceIdUtil.getLoginId(username);
        }
        // userId is whatever uid is currently stored, possibly from an earlier session, and it is
        // sent alongside the typed username.
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String,String> params = new HashMap<>();
        params.put("userid",userId);
        params.put("username",username);
        params.put("password",passWord);
        params.put("userloginid",loginId);
        // Anonymous callbacks can only capture effectively final locals, and loginId may be
        // reassigned above, so this copy is needed.
        final String finalLoginId = loginId;
        DataAsyncTask asyncTask = new DataAsyncTask(params,new HttpCallbackListener(){
            @Override
            public void onFinish(String message) throws JSONException, InterruptedException {
                parseReturnData(message,passWord, finalLoginId);
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                MessageUtil.tipFunc(getApplicationContext(),"登录失败！");
            }
        });
        asyncTask.execute(loginUrl);
    }

    /**
     * 解析返回来的数据
     */
    private void parseReturnData(String message,String passWord,String userloginid){
        // Expects a JSON object with string fields state and message; on state "1", data holds a
        // JSON array whose first element is the user record. A missing field or malformed text
        // throws JSONException before saveLoginInfo runs, so the generic failure tip is shown and
        // no part of the profile is stored.
        try {
            JSONObject object = new JSONObject(message);
            String state = object.getString("state");
            String mes = object.getString("message");
            if(state.equals("1")){
                String data = object.getString("data");
                JSONArray jsonArray = new JSONArray(data);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String uid = jsonObject.getString("id");
                String username = jsonObject.getString("username");
                String realName = jsonObject.getString("realName");
                String tenant_code = jsonObject.getString("tenantCode");
                String systenant = jsonObject.getString("systenant");
                String supertenant = jsonObject.getString("superTenant");
                String isManger = jsonObject.getString("isManger");
                String headUrl = jsonObject.getString("headUrl");
                // Checkbox states are read when the reply arrives, not when the request is sent,
                // so toggling them while the request is pending changes what gets stored.
                saveLoginInfo(uid,username,realName,tenant_code,check_record_pw.isChecked(),passWord,
                        systenant,supertenant,userloginid,isManger,headUrl,cb_agree.isChecked());
                // The profile is committed before MainActivity starts, so it can already be read
                // there. REORDER_TO_FRONT brings an existing MainActivity instance forward instead
                // of creating another, and finish() removes the login screen from the back stack.
                Intent intent = new Intent(LoginActivity.this,MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Bundle bundle = new Bundle();
                bundle.putString("uid",uid);
                bundle.putString("username",username);
                bundle.putString("tenant_name",realName);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }else if(state.equals("2")){
                MessageUtil.tipFunc(getApplicationContext(),mes);
            }else if(state.equals("3")){
                MessageUtil.tipFunc(getApplicationContext(),mes);
            }else if(state.equals("4")){
                MessageUtil.tipFunc(getApplicationContext(),mes);
            }else if(state.equals("0")){
                MessageUtil.tipFunc(getApplicationContext(),mes);
            }else if(state.equals("5")){
                MessageUtil.tipFunc(getApplicationContext(),mes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MessageUtil.tipFunc(getApplicationContext(),"登录失败！");
        }
    }
    /**
     * 保存当前用户状态信息
     */
    private void saveLoginInfo(String uid,String username,String realName,String tenant_code,boolean bRecordPw,String passWord,
                               String systenant,String supertenant,String loginid,String isManger,String headUrl,boolean bAgreeCom){
        // Writes under the "userinfo" file, and the password is replaced by an empty string unless
        // bRecordPw is true. commit() writes synchronously, so the values are stored before the
        // caller starts MainActivity.
        SharedPreferences userinfo = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userinfo.edit();
        edit.putString("uid",uid);
        edit.putString("username",username);
        edit.putString("realName",realName);
        edit.putString("tenant_code",tenant_code);
        edit.putBoolean("record_pw",bRecordPw);
        edit.putString("sysTenant",systenant);
        edit.putString("password",bRecordPw ? passWord : "");//不记住密码时不保存密码
        edit.putString("superTenant",supertenant);
        edit.putString("loginId",loginid);
        edit.putString("isManger",isManger);
        edit.putString("headUrl",headUrl);
        edit.putBoolean("bAgreeCom",bAgreeCom);
        edit.commit();
    }

    /**
     * 保存隐私协议同意信息
     */
    private void saveAgreeInfo(String isagree){
        // Stores "1" for accept and "0" for decline in the separate "agreeinfo" file, which
        // getAgreeInfo reads on each onCreate.
        SharedPreferences agreeinfo = getSharedPreferences("agreeinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = agreeinfo.edit();
        edit.putString("isagree",isagree);
        edit.commit();
    }

    /**
     * 获取隐私协议同意信息
     */
    private String getAgreeInfo(){
        SharedPreferences sharedPreferences = getSharedPreferences("agreeinfo",MODE_PRIVATE);
        if(sharedPreferences != null){
            return sharedPreferences.getString("isagree", "");
        }
        return "0";
    }

    /**
     * 阅读服务协议
     */
    private void toUserAgreementActivity(){
        Intent intent = new Intent(LoginActivity.this,UserAgreementActivity.class);
        // REORDER_TO_FRONT reuses an already open agreement page, so tapping the link again does
        // not stack copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 阅读隐私协议
     */
    private void toMementActivity(){
        // Same reuse rule as the service-agreement page, here for the privacy page opened from
        // both the screen link and the dialog link.
        Intent intent = new Intent(LoginActivity.this,MementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }
}
