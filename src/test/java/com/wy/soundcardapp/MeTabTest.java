package com.wy.soundcardapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.wy.soundcardapp.fragments.FragmentMe;
import com.wy.soundcardapp.views.AboutUsActivity;
import com.wy.soundcardapp.views.AdminActivity;
import com.wy.soundcardapp.views.ChangeUserActivity;
import com.wy.soundcardapp.views.DeviceOperaLogActivity;
import com.wy.soundcardapp.views.FeedbackActivity;
import com.wy.soundcardapp.views.LoginActivity;
import com.wy.soundcardapp.views.MainActivity;
import com.wy.soundcardapp.views.MementActivity;
import com.wy.soundcardapp.views.ModifyPasswordActivity;
import com.wy.soundcardapp.views.MyDeviceActivity;
import com.wy.soundcardapp.views.PayManagerActivity;
import com.wy.soundcardapp.widgets.SwitchButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * “我的”标签：昵称与头像、按身份显示的行、改昵称、改头像、指纹开关、版本、各行打开的页面、退出与注销
 */
public class MeTabTest extends AppTestBase {

    /**
     * Set by openMe; each call replaces it with a new MainActivity, so helpers such as text and
     * shown always act on the latest one.
     */
    private MainActivity main;

    /** 登录后打开主页的“我的”标签 */
    private void openMe(String uid, String username, String sysTenant, String realName, String headUrl) {
        // FileProvider 把各 authority 的路径缓存在静态表里；Robolectric 每个测试的外部存储目录不同，
        // 清掉缓存，让它按本测试的目录重新读 res/xml/file_paths
        try {
            // Reading the private static field by reflection ties this setup to FileProvider's
            // internals; if the field cannot be found, the AssertionError fails the test instead
            // of letting it run with stale paths.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        signIn(uid, username, "T001", sysTenant);
        // The name and avatar are written before MainActivity is built, so the tab reads them the
        // first time it is shown.
        userinfo().edit().putString("realName", realName).putString("headUrl", headUrl).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_me);
        // Idling the main looper lets the fragment transaction started by the tab click finish
        // before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof FragmentMe);
    }

    private static SharedPreferences userinfo() {
        return context().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** 当前弹出的对话框 */
    private static AlertDialog dialog() {
        // Whichever dialog was created last is used; the showing check fails early if it was
        // already dismissed, and the cast fails if it is not an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String dialogMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Map<String, String> user(String id) {
        // Returns the first users row with this id, or null once the row is deleted, which is what
        // the account-deletion test relies on.
        return server.first("users", "id", id);
    }

    @Test
    public void tabShowsNicknameAvatarAndTheRowsOfTheAccount() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[]{Color.RED, Color.RED, Color.RED, Color.RED}, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        String headUrl = server.storeFile("head.png", png.toByteArray()).get("url");
        openMe("1", "13800000001", "1", "张经理", headUrl);
        assertEquals("张经理", text(R.id.tv_fragmentusername));
        // With sysTenant "1" the account also sees device distribution, switch account and delete
        // account.
        assertTrue(shown(R.id.ll_devicefenfa) && shown(R.id.rl_changeuserinfo) && shown(R.id.rl_canceluser));
        // 头像：Glide 从 headUrl 取图，裁成控件大小（64dp）换掉布局里的默认图（96px）；
        // Glide 等控件量好尺寸、下一帧才加载：让主线程的时钟走起来
        ImageView header = main.findViewById(R.id.circle_header);
        await(() -> {
            // Each check advances the main looper 20 ms. The condition holds once the drawable is
            // a bitmap as wide as the view, meaning Glide's result has replaced the default image.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return header.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == header.getWidth();
        });

        // User 2 with sysTenant "0" and an empty name gets the placeholder text and none of the
        // three admin rows, yet keeps devices, payment and log.
        openMe("2", "13800000002", "0", "", "");
        assertEquals("请设置昵称", text(R.id.tv_fragmentusername));
        assertFalse(shown(R.id.ll_devicefenfa) || shown(R.id.rl_changeuserinfo) || shown(R.id.rl_canceluser));
        assertTrue(shown(R.id.ll_mydevice) && shown(R.id.ll_money) && shown(R.id.ll_log));
    }

    @Test
    public void changeNickname() {
        openMe("1", "13800000001", "1", "张经理", "");
        click(main, R.id.tv_fragmentusername);
        AlertDialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.et_editNiceNameNew)).setText("王主任");
        // The save button sits inside the dialog's own layout, so it is found through the dialog
        // and not through the activity.
        dialog.findViewById(R.id.btn_saveNicaNameNew).performClick();
        awaitToast("昵称修改成功");
        assertEquals("王主任", text(R.id.tv_fragmentusername));
        // The new name reaches the server's users row as well as the view.
        assertEquals("王主任", user("1").get("realName"));
        // 换到设备标签再回来，标签保留改过的昵称
        click(main, R.id.tab_device);
        click(main, R.id.tab_me);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("王主任", text(R.id.tv_fragmentusername));
    }

    @Test
    public void changeAvatarPicksCropsUploadsAndStoresTheAddress() throws Exception {
        openMe("1", "13800000001", "1", "张经理", "");
        ShadowActivity shadow = shadowOf(main);
        // Tapping the avatar first asks for permissions, and the answer grants each one requested,
        // three here; the popup only then offers the photo picker.
        click(main, R.id.circle_header);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.Layout_pick_photo).performClick();

        // 相册：选中一张图片
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker is an ACTION_PICK request, and it is answered with a media content Uri.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // 裁剪：裁剪程序把结果写到 EXTRA_OUTPUT
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The crop request carries the picked Uri as its data and names the output file in
        // EXTRA_OUTPUT.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
        File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] jpeg;
        try (FileOutputStream stream = new FileOutputStream(out)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A 700x700 bitmap is written as JPEG into the crop output file, and its byte length
            // is kept to compare with the uploaded size.
            Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg = bytes.toByteArray();
            stream.write(jpeg);
        }
        // The crop result carries no data, so the app has to read the image from the EXTRA_OUTPUT
        // file.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        awaitToast("头像修改成功");
        Map<String, String> uploaded = server.first("files", "name", "temp_crop.jpg");
        // The uploaded file's URL becomes user 1's headUrl, and its size equals the bytes written
        // to the crop file.
        assertEquals(uploaded.get("url"), user("1").get("headUrl"));
        assertEquals(String.valueOf(jpeg.length), uploaded.get("size"));
    }

    /** 有指纹硬件、已录入指纹、设置了锁屏密码 */
    private static void fingerprintReady() {
        // The shadow reports hardware present and one enrolled fingerprint, and the keyguard
        // reports a secure lock screen.
        ShadowFingerprintManager fingerprints = Shadow.extract(context().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    @Test
    public void fingerprintSwitchStoresTheKeyWhenMatchedAndClearsItWhenOffOrCancelled() {
        fingerprintReady();
        openMe("1", "13800000001", "1", "张经理", "");
        SwitchButton finger = main.findViewById(R.id.sb_openfinger);
        // 取消验证：没有开启，开关复原
        finger.performClick();
        // A user-cancel error ends the prompt; after the looper idles, the switch has gone back to
        // off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(finger.isChecked());

        finger.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        awaitToast("指纹解锁已开启");
        // The key is stored in the userinfo preferences and on the server, and both copies must
        // match; the length check only requires a key longer than 40 characters.
        String key = userinfo().getString("fingerKey", "");
        assertEquals("1", userinfo().getString("isFinger", ""));
        assertTrue(key.length() > 40);
        assertEquals("1", user("1").get("isFinger"));
        assertEquals(key, user("1").get("fingerKey"));

        // Turning the switch off shows no prompt; it sets isFinger to "0" locally and empties the
        // server's key.
        finger.performClick();
        awaitToast("指纹解锁已关闭");
        assertEquals("0", userinfo().getString("isFinger", ""));
        assertEquals("", user("1").get("fingerKey"));
    }

    @Test
    public void fingerprintWithoutHardwareIsRefused() {
        openMe("1", "13800000001", "1", "张经理", "");
        SwitchButton finger = main.findViewById(R.id.sb_openfinger);
        // Without fingerprintReady the shadow reports no hardware, so the refusal happens during
        // the click itself: the toast is read at once, no prompt exists, and the flag is not set.
        finger.performClick();
        assertEquals("此手机不支持指纹解锁！", ShadowToast.getTextOfLatestToast());
        assertFalse(finger.isChecked());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNotEquals("1", userinfo().getString("isFinger", ""));
    }

    @Test
    public void versionDialogTellsWhetherANewerVersionExists() {
        openMe("1", "13800000001", "1", "张经理", "");
        click(main, R.id.rl_versioninfo);
        // The version check is asynchronous, so the test waits until a dialog exists and is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("当前已是最新版本", dialogMessage(dialog()));
        dialog().dismiss();

        String url = server.baseUrl() + "/files/app/soundcardapp-1.1.apk";
        // With this row present, the dialog shows the row's download URL instead of the up-to-date
        // message.
        server.insert("version", StandInServer.row("versionCode", "2", "versionName", "1.1", "downloadUrl", url));
        click(main, R.id.rl_versioninfo);
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("下载地址：" + url, dialogMessage(dialog()));
        // The positive button opens the download URL with ACTION_VIEW.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(url, download.getDataString());
    }

    @Test
    public void rowsOpenTheirScreens() {
        openMe("1", "13800000001", "1", "张经理", "");
        // rows and screens are parallel arrays. Each click takes exactly one started intent, and
        // comparing the whole arrays shows every mismatch at once.
        int[] rows = {R.id.ll_mydevice, R.id.ll_devicefenfa, R.id.ll_money, R.id.ll_log, R.id.rl_userinfo,
                R.id.rl_changeuserinfo, R.id.rl_aboutme, R.id.rl_feedback, R.id.rl_yinsi};
        Class<?>[] screens = {MyDeviceActivity.class, AdminActivity.class, PayManagerActivity.class,
                DeviceOperaLogActivity.class, ModifyPasswordActivity.class, ChangeUserActivity.class,
                AboutUsActivity.class, FeedbackActivity.class, MementActivity.class};
        String[] opened = new String[rows.length];
        String[] expected = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            opened[i] = nextStarted(main).getComponent().getClassName();
            expected[i] = screens[i].getName();
        }
        assertArrayEquals(expected, opened);
    }

    @Test
    public void aboutShowsNameAndVersionAndTheArrowCloses() {
        openMe("1", "13800000001", "1", "张经理", "");
        click(main, R.id.rl_aboutme);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, nextStarted(main)).setup().get();
        assertEquals("云易声", ((TextView) about.findViewById(R.id.tv_aboutus_appname)).getText().toString());
        assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.tv_aboutus_version)).getText().toString());
        ((ViewGroup) about.findViewById(R.id.titlebar_aboutus)).getChildAt(0).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackIsStoredOnTheServer() {
        openMe("2", "13800000002", "0", "李员工", "");
        click(main, R.id.rl_feedback);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(main)).setup().get();
        // Empty content is refused locally, so no feedback row reaches the server.
        click(feedback, R.id.btn_feedback);
        awaitToast("请输入您的意见或建议！");
        assertTrue(server.rows("feedback").isEmpty());

        type(feedback, R.id.et_feedback, "希望增加定时音量");
        click(feedback, R.id.btn_feedback);
        awaitToast("提交成功，感谢您的意见");
        assertTrue(feedback.isFinishing());
        Map<String, String> stored = server.rows("feedback").get(0);
        // The stored feedback row carries the signed-in user's id, "2".
        assertEquals("2", stored.get("user_id"));
        assertEquals("希望增加定时音量", stored.get("content"));
    }

    @Test
    public void switchAccountClearsTheSignInAndTheNextSignInOpensANewMain() {
        openMe("1", "13800000001", "1", "张经理", "");
        click(main, R.id.rl_changeuserinfo);
        ChangeUserActivity change = Robolectric.buildActivity(ChangeUserActivity.class, nextStarted(main)).setup().get();
        click(change, R.id.btn_changeuser);
        // The click clears the uid synchronously, before the login screen is even built.
        assertEquals("", userinfo().getString("uid", ""));
        Intent login = nextStarted(change);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(change.isFinishing());
        // 登录页开在新任务里、清掉旧任务（旧账户的主页随之销毁；Robolectric 不模拟任务栈，这里看标志）
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set without caring about any other flags on the
        // intent.
        assertEquals(newTask, login.getFlags() & newTask);

        // 以第二个账户登录：打开新的主页，列出该账户的设备
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        type(loginScreen, R.id.et_username, "13800000002");
        type(loginScreen, R.id.et_password, "123456");
        ((CheckBox) loginScreen.findViewById(R.id.cb_agree)).setChecked(true);
        click(loginScreen, R.id.btn_toLogin);
        // A one-element array lets the lambda keep the intent it took while waiting.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(loginScreen)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // User 2's own device list gives a count of one.
        await(() -> ((TextView) second.findViewById(R.id.tv_mydevicecount)).getText().toString().equals("我的设备（1)"));
    }

    /**
     * 拦下 System.exit：记下退出码，抛 SecurityException（由请求的回调吞掉），其余一律放行。
     * Java 18 起 System.setSecurityManager 要 -Djava.security.manager=allow（pom 的 argLine 已给，17 也接受）。
     */
    @SuppressWarnings("removal")
    private static final class NoExit extends SecurityManager {
        /**
         * volatile, because exit may be called from another thread while the test thread polls
         * this field.
         */
        volatile Integer status;

        /**
         * Every other permission check passes, so installing this manager blocks nothing except
         * exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    /** 点行、在确认框上点“确定”，等到应用调用 System.exit，返回退出码 */
    @SuppressWarnings("removal")
    private int confirmAndAwaitExit(int row) {
        NoExit noExit = new NoExit();
        // The manager has to be in place before the click, because the exit can follow the
        // confirmation at any point.
        System.setSecurityManager(noExit);
        try {
            click(main, row);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> noExit.status != null);
            return noExit.status;
        } finally {
            // The manager is removed even when a wait or assertion fails, so later tests can exit
            // and run normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void exitAndDeleteAccountAskThenCallTheServerAndExit() {
        openMe("1", "13800000001", "1", "张经理", "");
        // The returned row map is changed directly so that the logout call has a loginId to clear.
        user("1").put("loginId", "device-1");
        click(main, R.id.rl_exitapp);
        assertEquals("您确定要退出当前系统吗？", dialogMessage(dialog()));
        // The negative button closes the dialog without calling the server or exiting.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(0, confirmAndAwaitExit(R.id.rl_exitapp));
        // A confirmed exit clears the stored loginId and exits with status 0.
        assertEquals("", user("1").get("loginId"));

        assertEquals(0, confirmAndAwaitExit(R.id.rl_canceluser));
        // Deleting the account also exits with 0 and removes user 1's row.
        awaitToast("注销成功");
        assertNull(user("1"));
    }
}
