package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.views.AdminActivity;
import com.wy.soundcardapp.views.AdminDeviceActivity;
import com.wy.soundcardapp.views.IssueAddUserActivity;
import com.wy.soundcardapp.views.LoginActivity;
import com.wy.soundcardapp.views.MainActivity;
import com.wy.soundcardapp.views.ModifyPasswordActivity;
import com.wy.soundcardapp.views.MyDeviceActivity;
import com.wy.soundcardapp.views.SelectDeviceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 我的终端、设备分发（管理员列表、添加管理员、选择终端、管理员的终端）、修改密码
 */
public class ManagerTest extends AppTestBase {

    /**
     * Alias names of user 1's four devices, in the order the lists show them; selectDevices also
     * waits for exactly these rows, so they are the picker's full contents too.
     */
    private static final String[] USER1_DEVICES = {"大门广播", "操场喇叭", "办公楼", "仓库音柱"};

    /** 列表各行中给定文字控件的文字（没有该控件的行，如加载更多的底部，不算） */
    private static List<String> texts(Activity activity, int listId, int textId) {
        // Only children currently attached to the RecyclerView are read, so a row that is not laid
        // out is missing from the result.
        RecyclerView list = activity.findViewById(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /**
     * The match is on exact order and count, so an empty expected list waits until the list has no
     * text rows at all.
     */
    private static void awaitRows(Activity activity, int listId, int textId, String... expected) {
        await(() -> texts(activity, listId, textId).equals(Arrays.asList(expected)));
    }

    /** 点击一行（有侧滑菜单时点的是行内容） */
    private static void clickRow(Activity activity, int listId, int index) {
        // A row with a swipe_content container gets the click on that container's first child; a
        // row without one is clicked directly.
        View row = ((RecyclerView) activity.findViewById(listId)).getChildAt(index);
        View content = row.findViewById(R.id.swipe_content);
        (content != null ? ((ViewGroup) content).getChildAt(0) : row).performClick();
    }

    /** 点击一行右侧滑菜单的删除 */
    private static void swipeDelete(Activity activity, int listId, int index) {
        // The delete button is clicked without swiping the menu open; a row with no swipe_right
        // container fails here with an exception.
        View row = ((RecyclerView) activity.findViewById(listId)).getChildAt(index);
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
    }

    /**
     * Assumes the title bar's third child (index 2) is its right-hand action.
     */
    private static void clickRightTitle(Activity activity, int titleBarId) {
        ((ViewGroup) activity.findViewById(titleBarId)).getChildAt(2).performClick();
    }

    /** 在调用者打开的选择终端界面里选择，点确定，把结果交回调用者 */
    private static void selectDevices(Activity caller, Consumer<SelectDeviceActivity> pick) {
        // The caller must already have started the picker, because this takes the next started
        // intent and fails unless that intent targets SelectDeviceActivity.
        Intent request = nextStarted(caller);
        assertEquals(SelectDeviceActivity.class.getName(), request.getComponent().getClassName());
        // The picker is built from the caller's own intent so that it receives the extras the
        // caller put in.
        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, request).setup().get();
        // Waiting for all four rows first means pick always starts from the full, unfiltered list.
        awaitRows(select, R.id.srv_selectdevicelist, R.id.tv_select_devicename, USER1_DEVICES);
        pick.accept(select);
        click(select, R.id.btn_okselect);
        assertTrue(select.isFinishing());
        // The picker's result code and data are handed back keyed on the original request, which
        // is how the caller's result handler receives the chosen devices.
        shadowOf(caller).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void myDevicesListAndDeleteByTheSuperTenantsEndpoint() {
        // Arguments are uid, username, tenant and sysTenant, the same order openMe in MeTabTest
        // passes them.
        signIn("1", "13800000001", "T001", "1");
        MyDeviceActivity activity = Robolectric.buildActivity(MyDeviceActivity.class).setup().get();
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, USER1_DEVICES);
        assertEquals("7KDKU4H3001", texts(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_id).get(0));

        // Index 3 is the fourth row, 仓库音柱, which is why the first three names remain.
        swipeDelete(activity, R.id.srv_mydevicelist, 3);
        awaitToast("终端已删除");
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, "大门广播", "操场喇叭", "办公楼");

        // With superTenant set to "1" the same swipe gives a different toast, 子账户终端已删除; commit
        // writes the preference synchronously, so the value is in place before the next click
        // reads it.
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("superTenant", "1").commit();
        swipeDelete(activity, R.id.srv_mydevicelist, 0);
        awaitToast("子账户终端已删除");
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, "操场喇叭", "办公楼");
    }

    @Test
    public void managersListTheTenantsOtherUsersAndDeleteOne() {
        signIn("1", "13800000001", "T001", "1");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // The list shows the tenant's other users only, so the signed-in account itself never
        // appears and 李员工 is the only row.
        awaitRows(admin, R.id.srv_adminlist, R.id.tv_admin_name, "李员工");
        assertEquals("13800000002", texts(admin, R.id.srv_adminlist, R.id.tv_admin_username).get(0));

        swipeDelete(admin, R.id.srv_adminlist, 0);
        awaitRows(admin, R.id.srv_adminlist, R.id.tv_admin_name);
        // Deleting the row removes user id 2 from the server store, not just from the screen.
        assertNull(server.first("users", "id", "2"));
    }

    @Test
    public void addManagerWithPickedDevices() {
        signIn("1", "13800000001", "T001", "1");
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        awaitRows(admin, R.id.srv_adminlist, R.id.tv_admin_name, "李员工");
        clickRightTitle(admin, R.id.issuedevice_titlebar);
        Intent addRequest = nextStarted(admin);
        IssueAddUserActivity add = Robolectric.buildActivity(IssueAddUserActivity.class, addRequest).setup().get();

        type(add, R.id.et_mgr_username, "13900000007");
        type(add, R.id.et_mgr_realname, "赵主管");
        click(add, R.id.btn_retrieveverificationcode);
        awaitToast("验证码已发送");
        // The code is read from the sms table the server filled for this mobile number, so the
        // test never has to guess it.
        String code = server.first("sms", "mobile", "13900000007").get("code");

        click(add, R.id.btn_select_device);
        // Searching 喇叭 leaves one row, so the activity-wide lookup of checkbox_select_device can
        // only find that row's box.
        selectDevices(add, select -> {
            type(select, R.id.et_selectdevice_search, "喇叭");
            awaitRows(select, R.id.srv_selectdevicelist, R.id.tv_select_devicename, "操场喇叭");
            clickRow(select, R.id.srv_selectdevicelist, 0);
            await(() -> ((CheckBox) select.findViewById(R.id.checkbox_select_device)).isChecked());
        });
        // The add screen lists the picked devices using the same alias text view as the device
        // lists.
        awaitRows(add, R.id.srv_selectdevice_list, R.id.tv_mydevice_aliasname, "操场喇叭");

        // The wrong code is always different from the real one: "111111" when the real code is
        // "000000", and "000000" in every other case.
        type(add, R.id.et_verificationcode, code.equals("000000") ? "111111" : "000000");
        click(add, R.id.btn_addok);
        awaitToast("验证码输入错误！");

        type(add, R.id.et_verificationcode, code);
        click(add, R.id.btn_addok);
        awaitToast("分配成功");
        assertTrue(add.isFinishing());

        // A cancelled result with no data is enough for the list to reload and show the new
        // manager.
        shadowOf(admin).receiveResult(addRequest, Activity.RESULT_CANCELED, null);
        awaitRows(admin, R.id.srv_adminlist, R.id.tv_admin_name, "李员工", "赵主管");
        // Row 1 is 赵主管; the screen it opens lists only the single device picked for that user.
        clickRow(admin, R.id.srv_adminlist, 1);
        AdminDeviceActivity devices = Robolectric.buildActivity(AdminDeviceActivity.class, nextStarted(admin)).setup().get();
        awaitRows(devices, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, "操场喇叭");
    }

    @Test
    public void managersDevicesAddAllAndDeleteOne() {
        signIn("1", "13800000001", "T001", "1");
        // The userId extra is one comma-joined string of id, tenant, username and real name, here
        // for user 2, who starts with 车间广播.
        Intent intent = new Intent(context(), AdminDeviceActivity.class).putExtra("userId", "2,T001,13800000002,李员工");
        AdminDeviceActivity activity = Robolectric.buildActivity(AdminDeviceActivity.class, intent).setup().get();
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, "车间广播");

        clickRightTitle(activity, R.id.mydevice_titlebar);
        selectDevices(activity, select -> {
            // Select-all switches its own label to 取消全选, and the count shows all four devices.
            click(select, R.id.cb_select_device);
            assertEquals("取消全选", ((TextView) select.findViewById(R.id.cb_select_device)).getText().toString());
            assertEquals("(4)", ((TextView) select.findViewById(R.id.tv_selectdevicecount)).getText().toString());
        });
        awaitToast("分配成功");
        // The four assigned devices are listed ahead of user 2's existing one.
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname,
                "大门广播", "操场喇叭", "办公楼", "仓库音柱", "车间广播");

        swipeDelete(activity, R.id.srv_mydevicelist, 0);
        awaitToast("终端已删除");
        awaitRows(activity, R.id.srv_mydevicelist, R.id.tv_mydevice_aliasname, "操场喇叭", "办公楼", "仓库音柱", "车间广播");
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        signIn("1", "13800000001", "T001", "1");
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.et_oldpassword, "123456");
        type(modify, R.id.et_newpassword, "abc123");
        // The second new password differs, so the app rejects the form before anything else
        // happens.
        type(modify, R.id.et_newtwopassword, "abc124");
        click(modify, R.id.btn_savepassword);
        awaitToast("两次密码输入不一致！");

        type(modify, R.id.et_newtwopassword, "abc123");
        click(modify, R.id.btn_savepassword);
        awaitToast("密码修改成功，请重新登录");
        assertTrue(modify.isFinishing());
        // A successful change finishes the screen and sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted(modify).getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_username, "13800000001");
        type(login, R.id.et_password, "abc123");
        ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
        click(login, R.id.btn_toLogin);
        // The intent is checked again on each pass until it is a MainActivity start, which happens
        // only once the new password is accepted.
        await(() -> {
            Intent next = nextStarted(login);
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }
}
