/*
 * Tests the login screen, its privacy dialog, registration, password retrieval and the agreement
 * and privacy policy screens against the test server. A fresh login screen is built for each step;
 * the form is filled and submitted, and the test waits for the started MainActivity intent. It
 * then reads the shared preferences file that sign-in fills. Verification codes are requested
 * through the screens and read back from the server's stored row, so tests can enter both wrong
 * and correct codes.
 */
package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wy.soundcardapp.views.LoginActivity;
import com.wy.soundcardapp.views.MainActivity;
import com.wy.soundcardapp.views.MementActivity;
import com.wy.soundcardapp.views.RegisterUserActivity;
import com.wy.soundcardapp.views.RetrievePasswordActivity;
import com.wy.soundcardapp.views.UserAgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * 登录、隐私弹窗、注册、找回密码、服务协议与隐私协议
 */
public class LoginTest extends AppTestBase {

    /**
     * Each call builds and sets up a new LoginActivity; all instances share the same preferences,
     * which is how agreement and remembered passwords carry over.
     */
    private static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** 填写并提交登录 */
    private static void login(LoginActivity activity, String username, String password, boolean agree, boolean remember) {
        type(activity, R.id.et_username, username);
        type(activity, R.id.et_password, password);
        ((CheckBox) activity.findViewById(R.id.cb_agree)).setChecked(agree);
        ((CheckBox) activity.findViewById(R.id.check_record_pw)).setChecked(remember);
        click(activity, R.id.btn_toLogin);
    }

    private static void awaitMain(LoginActivity activity) {
        await(() -> {
            // Polls until the next started intent targets MainActivity.
            Intent next = nextStarted(activity);
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    private static SharedPreferences userinfo() {
        // The "userinfo" preferences in private mode hold the uid, tenant_code, sysTenant and
        // password keys that these tests read.
        return context().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    @Test
    public void privacyDialogShowsUntilAgreed() {
        startLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining closes the dialog without recording agreement, so the next login screen
        // creates a new dialog.
        dialog.findViewById(R.id.btn_noagree).performClick();
        assertFalse(dialog.isShowing());

        startLogin();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.btn_yesagree).performClick();
        assertFalse(again.isShowing());

        // After agreeing, a third login screen creates no dialog, so the latest dialog is still
        // the agreed one.
        startLogin();
        assertTrue(ShadowDialog.getLatestDialog() == again);
    }

    @Test
    public void signInStoresUserAndRemembersPassword() {
        LoginActivity activity = startLogin();
        // With remember on, the next login screen is prefilled with both username and password.
        login(activity, "13800000001", "123456", true, true);
        awaitMain(activity);
        assertTrue(activity.isFinishing());
        assertEquals("1", userinfo().getString("uid", ""));
        assertEquals("T001", userinfo().getString("tenant_code", ""));
        assertEquals("1", userinfo().getString("sysTenant", ""));

        LoginActivity again = startLogin();
        assertEquals("13800000001", ((TextView) again.findViewById(R.id.et_username)).getText().toString());
        assertEquals("123456", ((TextView) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void signInErrorsShowTheirMessages() {
        LoginActivity activity = startLogin();
        // Each failed attempt shows its own toast, and no screen is started.
        login(activity, "13800000001", "wrong", true, false);
        awaitToast("密码错误");
        login(activity, "", "123456", true, false);
        awaitToast("请输入用户名");
        login(activity, "13800000001", "123456", false, false);
        awaitToast("请仔细阅读服务协议与隐私内容，同意后登录！");
        assertNull(nextStarted(activity));
    }

    /** 取验证码（等到服务器答复），返回服务器保存的验证码 */
    private static String requestCode(Activity activity, int phoneId, int buttonId, String phone) {
        type(activity, phoneId, phone);
        click(activity, buttonId);
        awaitToast("验证码已发送");
        // Reads the code the server saved for the phone from its sms table.
        return server.first("sms", "mobile", phone).get("code");
    }

    @Test
    public void registerThenSignIn() {
        LoginActivity login = startLogin();
        click(login, R.id.ll_registerUser);
        assertEquals(RegisterUserActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        String code = requestCode(register, R.id.et_registerphone, R.id.btn_registercode, "13900000009");
        // Picks whichever of two six-digit strings differs from the real code, so the entered code
        // is surely wrong.
        type(register, R.id.et_registercode, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.et_registerpassword, "pw9");
        type(register, R.id.et_registertwopassword, "pw8");
        // With both the passwords and the code wrong, the password mismatch is reported first;
        // fixing it brings up the code error.
        click(register, R.id.btn_register);
        awaitToast("两次密码输入不一致！");

        type(register, R.id.et_registertwopassword, "pw9");
        click(register, R.id.btn_register);
        awaitToast("验证码输入错误！");

        type(register, R.id.et_registercode, code);
        click(register, R.id.btn_register);
        awaitToast("注册成功");
        // Successful registration finishes the register screen.
        assertTrue(register.isFinishing());

        // The first login screen, still open, signs in with the new account.
        login(login, "13900000009", "pw9", true, false);
        awaitMain(login);
        // 不记住密码时不保存密码
        assertEquals("", userinfo().getString("password", ""));
    }

    @Test
    public void retrievePasswordThenSignInWithTheNewOne() {
        // 设备上存的是另一个账户：找回的是验证了手机号码的账户
        signIn("1", "13800000001", "T001", "1");
        RetrievePasswordActivity retrieve = Robolectric.buildActivity(RetrievePasswordActivity.class).setup().get();
        String code = requestCode(retrieve, R.id.et_retrievephoneuser, R.id.btn_retrieveverificationcode, "13800000002");
        // Appending a digit makes the code wrong.
        type(retrieve, R.id.et_retrieveverificationcode, code + "1");
        type(retrieve, R.id.et_retrievepassworduser, "newpw");
        type(retrieve, R.id.et_retrievetwopassworduser, "newpw");
        click(retrieve, R.id.btn_retrievepassword);
        awaitToast("验证码输入错误！");
        // 修改失败：不清登录信息，不关页面
        assertFalse(retrieve.isFinishing());
        assertEquals("1", userinfo().getString("uid", ""));

        type(retrieve, R.id.et_retrieveverificationcode, code);
        click(retrieve, R.id.btn_retrievepassword);
        await(retrieve::isFinishing);
        // Success finishes the screen and clears uid; user 1's unchanged password shows the change
        // went to the account of the verified phone.
        assertEquals("", userinfo().getString("uid", ""));
        assertEquals("123456", server.first("users", "id", "1").get("password"));

        LoginActivity login = startLogin();
        login(login, "13800000002", "123456", true, false);
        // The old password is refused after the change.
        awaitToast("密码错误");
        login(login, "13800000002", "newpw", true, false);
        awaitMain(login);
    }

    @Test
    public void agreementAndPrivacyPolicyOpenFromTheLinks() {
        LoginActivity login = startLogin();
        click(login, R.id.tv_agreement);
        // Both intents are captured before either screen is built.
        Intent agreement = nextStarted(login);
        click(login, R.id.tv_mement);
        Intent privacy = nextStarted(login);
        assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(MementActivity.class.getName(), privacy.getComponent().getClassName());

        // Each screen is built from its captured intent and must show its full string resource.
        UserAgreementActivity shown = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
        assertEquals(context().getString(R.string.user_agreement_text),
                ((TextView) shown.findViewById(R.id.tv_agreement_text)).getText().toString());
        // 每一条另起一行
        assertTrue(context().getString(R.string.user_agreement_text).contains("任务。\n\n1、您须使用本人手机号注册并妥善保管账号与密码。\n2、"));
        MementActivity policy = Robolectric.buildActivity(MementActivity.class, privacy).setup().get();
        assertEquals(context().getString(R.string.privacy_policy_text),
                ((TextView) policy.findViewById(R.id.tv_agreement_text)).getText().toString());
        ((ViewGroup) policy.findViewById(R.id.titlebar_agreement)).getChildAt(0).performClick();
        assertTrue(policy.isFinishing());
    }
}
