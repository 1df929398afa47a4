package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wy.soundcardapp.views.AlarmActivity;
import com.wy.soundcardapp.views.AudioPlayActivity;
import com.wy.soundcardapp.views.DeviceBindActivity;
import com.wy.soundcardapp.views.MainActivity;
import com.wy.soundcardapp.views.RealAudioPlayActivity;
import com.wy.soundcardapp.views.SelectDeviceActivity;
import com.wy.soundcardapp.views.SoundRecordPlayActivity;
import com.wy.soundcardapp.views.SwitchActivity;
import com.wy.soundcardapp.views.TextToAudioActivity;
import com.wy.soundcardapp.views.WeatherActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * 设备标签：设备列表、搜索与刷新、选择、各控制按钮、绑定设备（屏幕足够高，所有设备行都显示）
 */
@Config(qualifiers = "h1000dp")
public class DeviceTabTest extends AppTestBase {

    /** 以用户 1（系统租户，设备 1-4，4 离线）登录后打开主页，等设备列表出来 */
    private static MainActivity openDeviceTab(String uid, String sysTenant, int count) {
        // The username is the uid appended to a fixed prefix and the tenant code is always T001;
        // sysTenant "1" versus "0" is what separates the system user from the ordinary user in
        // these tests.
        signIn(uid, "1380000000" + uid, "T001", sysTenant);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitRows(activity, count);
        return activity;
    }

    /** 列表中显示的设备行 */
    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.srv_devicelist);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that hold an alias name view count as device rows, so other children
            // the list may contain are skipped.
            if (list.getChildAt(i).findViewById(R.id.tv_device_aliasname) != null) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    private static void awaitRows(Activity activity, int count) {
        // The count label must also be filled, so a list whose rows have appeared before its count
        // is not yet treated as loaded.
        await(() -> rows(activity).size() == count
                && ((TextView) activity.findViewById(R.id.tv_mydevicecount)).getText().length() > 0);
    }

    private static View row(Activity activity, String name) {
        for (View r : rows(activity)) {
            if (text(r, R.id.tv_device_aliasname).equals(name)) {
                return r;
            }
        }
        // Fails at once, with the missing name, instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static boolean ticked(Activity activity, String name) {
        return ((CheckBox) row(activity, name).findViewById(R.id.checkbox_select)).isChecked();
    }

    private static void tap(Activity activity, String name) {
        row(activity, name).performClick();
        // Idling lets the refresh that the click posts run before the checkbox is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setDevice(String id, String field, String value) {
        // Holds the server's lock while a row is edited, because the server's own threads may be
        // reading the same maps for a request in flight.
        synchronized (server) {
            server.first("devices", "id", id).put(field, value);
        }
    }

    /** 缺字段的设备记录 */
    private static final String MALFORMED = "{\"data\":[{\"device_uid\":\"8600000000000001\"}]}";

    /** 选择设备页中名为 name 的行，没有时为 null */
    private static View pickerRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.srv_selectdevicelist);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_select_devicename);
            // Children without a name view are skipped, and null is returned when no row matches,
            // so callers can wait for a row to appear or vanish.
            if (t != null && t.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** 点一个按钮，返回打开的页面（开关控制在工作线程上约 300 毫秒后才打开） */
    private static Intent open(Activity activity, int button) {
        click(activity, button);
        // A one-element array lets the lambda hand back the intent it saw. nextStarted removes the
        // intent from the queue, so only the call that found it can return it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    @Test
    public void listsDevicesWithStateAndCount() {
        // Rows are changed before the screen opens, so the first load already shows device 2 as
        // playing and device 3 with a "--" signal.
        setDevice("2", "device_currentstatus", "3");
        setDevice("3", "signal_value", "--");
        MainActivity activity = openDeviceTab("1", "1", 4);
        assertEquals("我的设备（4)", ((TextView) activity.findViewById(R.id.tv_mydevicecount)).getText().toString());

        // The gate row is checked field by field: id, online state, idle status, volume, signal,
        // in-use flag and server ip.
        View gate = row(activity, "大门广播");
        assertEquals("7KDKU4H3001", text(gate, R.id.tv_device_id));
        assertEquals("在线", text(gate, R.id.tv_online_status));
        assertEquals("空闲", text(gate, R.id.tv_current_status));
        assertEquals("20", text(gate, R.id.tv_volume));
        assertEquals("28", text(gate, R.id.tv_signal_value));
        assertEquals("正常使用", text(gate, R.id.tv_current_istop));
        assertEquals("127.0.0.1", text(gate, R.id.tv_server_ip));
        assertEquals("播放音乐", text(row(activity, "操场喇叭"), R.id.tv_current_status));
        assertEquals("--", text(row(activity, "办公楼"), R.id.tv_signal_value));
        assertEquals("离线", text(row(activity, "仓库音柱"), R.id.tv_online_status));
    }

    @Test
    public void searchClearAndPullToRefresh() throws Exception {
        MainActivity activity = openDeviceTab("1", "1", 4);
        // Typing reloads the list filtered by the term; one device matches, and the clear icon
        // becomes visible.
        type(activity, R.id.et_search, "广播");
        awaitRows(activity, 1);
        assertEquals("大门广播", text(rows(activity).get(0), R.id.tv_device_aliasname));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_cancle).getVisibility());

        // The clear icon empties the field and brings all four rows back.
        click(activity, R.id.img_cancle);
        awaitRows(activity, 4);
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.et_search));

        setDevice("3", "device_name", "新办公楼");
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read by reflection and called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refreshLayout))).onRefresh();
        // One second of looper time runs any delayed work the refresh posts; the wait then looks
        // for the renamed row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> rows(activity).stream().anyMatch(r -> text(r, R.id.tv_device_aliasname).equals("新办公楼")));
    }

    @Test
    public void selectRowsSelectAllAndNone() {
        MainActivity activity = openDeviceTab("1", "1", 4);
        tap(activity, "大门广播");
        assertTrue(ticked(activity, "大门广播"));
        tap(activity, "大门广播");
        assertFalse(ticked(activity, "大门广播"));

        CheckBox all = activity.findViewById(R.id.cb_allselect_device);
        // Select all ticks only the rows that can be ticked: three of the four, leaving out the
        // offline one. It also changes its own label, and a second click clears every tick and
        // sets the count back to zero.
        all.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消全选", all.getText().toString());
        assertEquals("(3)", text(activity.getWindow().getDecorView(), R.id.tv_selectdevicecount));
        assertTrue(ticked(activity, "大门广播") && ticked(activity, "办公楼"));
        assertFalse(ticked(activity, "仓库音柱"));

        all.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("全选", all.getText().toString());
        assertEquals("(0)", text(activity.getWindow().getDecorView(), R.id.tv_selectdevicecount));
        assertFalse(ticked(activity, "大门广播") || ticked(activity, "办公楼"));
    }

    @Test
    public void searchForgetsEarlierTicks() {
        // Ticks made before a search are dropped when the list filters, so the count reads zero
        // and the buttons refuse. Only the tick made afterwards reaches the deviceIdMap extra.
        MainActivity activity = openDeviceTab("1", "1", 4);
        tap(activity, "大门广播");
        tap(activity, "办公楼");
        type(activity, R.id.et_search, "广播");
        awaitRows(activity, 1);
        assertEquals("(0)", text(activity.getWindow().getDecorView(), R.id.tv_selectdevicecount));
        click(activity, R.id.btn_mp3);
        assertEquals("请选择要控制的设备！", ShadowToast.getTextOfLatestToast());
        tap(activity, "大门广播");
        assertTrue(ticked(activity, "大门广播"));
        Map<?, ?> devices = (Map<?, ?>) open(activity, R.id.btn_mp3).getSerializableExtra("deviceIdMap");
        assertEquals(1, devices.size());
        assertTrue(devices.containsKey("8600000000000001"));
    }

    @Test
    public void selectAllBeforeLoadAndAfterAFailedLoad() throws Exception {
        // The latch holds the list request on its worker thread, so select all is clicked while no
        // devices are loaded.
        CountDownLatch loaded = new CountDownLatch(1);
        boolean[] malformed = {false};
        StandInServer.Handler[] real = {null};
        // The wrapper delegates to the handler that on returns, kept in a one-element array so the
        // lambda can read it once the assignment completes. The malformed flag switches later
        // answers to a record that lacks fields.
        real[0] = server.on("getClientDeviceLineStatus", p -> {
            loaded.await(10, TimeUnit.SECONDS);
            return malformed[0] ? MALFORMED : real[0].handle(p);
        });
        signIn("1", "13800000001", "T001", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Select all on an empty list must do no harm; the four rows still arrive once the latch
        // opens.
        click(activity, R.id.cb_allselect_device);
        loaded.countDown();
        awaitRows(activity, 4);

        // 返回后重新加载，答复缺字段
        malformed[0] = true;
        // Returning a cancelled result from the bind screen makes the list reload, now from the
        // malformed record. The list ends empty, and select all must still count zero.
        shadowOf(activity).receiveResult(open(activity, R.id.image_bind_device), Activity.RESULT_CANCELED, null);
        await(() -> rows(activity).isEmpty());
        click(activity, R.id.cb_allselect_device);
        assertEquals("(0)", text(activity.getWindow().getDecorView(), R.id.tv_selectdevicecount));
    }

    @Test
    public void ticksSurviveReloadsAfterTheListShrank() {
        MainActivity activity = openDeviceTab("1", "1", 4);
        // Moving device 2 to user 3 drops it from user 1's next reload, leaving three rows.
        setDevice("2", "user_id", "3");
        shadowOf(activity).receiveResult(open(activity, R.id.image_bind_device), Activity.RESULT_CANCELED, null);
        awaitRows(activity, 3);
        tap(activity, "大门广播");
        // The status change shows when the later reload has landed, at which point the tick placed
        // after the shrink must still be set.
        setDevice("1", "device_currentstatus", "3");
        shadowOf(activity).receiveResult(open(activity, R.id.image_bind_device), Activity.RESULT_CANCELED, null);
        await(() -> text(row(activity, "大门广播"), R.id.tv_current_status).equals("播放音乐"));
        assertTrue(ticked(activity, "大门广播"));
    }

    @Test
    public void switchPageWaitsOnTheMainThreadAndSkipsAGoneTab() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        awaitRows(activity, 4);
        tap(activity, "大门广播");
        // Exceptions thrown on other threads are collected instead of ending the run, so the test
        // can assert that none happened.
        List<Throwable> died = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            // The activity is destroyed right after the click, while the switch button's delayed
            // work is still pending.
            click(activity, R.id.btn_switch);
            controller.pause().stop().destroy();
            // The real sleep outlasts that delay, and idling then runs whatever it posted back;
            // nothing may throw, and no screen may start.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), died);
            assertNull(nextStarted(activity));
        } finally {
            // Restores the previous handler even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void pickerCountsTicksAndSearchForgetsThem() {
        signIn("1", "13800000001", "T001", "1");
        SelectDeviceActivity picker = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        View screen = picker.getWindow().getDecorView();
        // Waiting for the last expected row makes sure both rows exist; idling after the first
        // click lets its refresh run before the second click.
        await(() -> pickerRow(picker, "办公楼") != null);
        pickerRow(picker, "大门广播").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickerRow(picker, "办公楼").performClick();
        assertEquals("(2)", text(screen, R.id.tv_selectdevicecount));

        // Searching drops the earlier picks, so after ticking the gate row again the count reads
        // one, not three.
        type(picker, R.id.et_selectdevice_search, "广播");
        await(() -> pickerRow(picker, "办公楼") == null);
        pickerRow(picker, "大门广播").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) pickerRow(picker, "大门广播").findViewById(R.id.checkbox_select_device)).isChecked());
        assertEquals("(1)", text(screen, R.id.tv_selectdevicecount));
    }

    @Test
    public void pickerSelectAllAfterAFailedLoad() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        SelectDeviceActivity picker = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        await(() -> pickerRow(picker, "大门广播") != null);
        // From here on, search answers carry the malformed record, so the filtered list ends empty
        // and select all must count zero.
        server.on("selectClientDeviceByUserIdBySearch", p -> MALFORMED);
        type(picker, R.id.et_selectdevice_search, "广播");
        await(() -> pickerRow(picker, "大门广播") == null);
        click(picker, R.id.cb_select_device);
        assertEquals("(0)", text(picker.getWindow().getDecorView(), R.id.tv_selectdevicecount));

        // 离线：请求失败
        boolean[] asked = {false};
        // The handler throws IOException, so the status request fails; the asked flag confirms the
        // request was made before select all is clicked.
        server.on("getClientDeviceLineStatus", p -> {
            asked[0] = true;
            throw new java.io.IOException("offline");
        });
        SelectDeviceActivity offline = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        await(() -> asked[0]);
        click(offline, R.id.cb_select_device);
        assertEquals("(0)", text(offline.getWindow().getDecorView(), R.id.tv_selectdevicecount));
    }

    @Test
    public void offlineOrStoppedDeviceTakesNoTick() {
        // is_stop "1" marks device 3 as stopped. Taps on stopped or offline rows tick nothing, so
        // the buttons still refuse.
        setDevice("3", "is_stop", "1");
        MainActivity activity = openDeviceTab("1", "1", 4);
        assertEquals("禁用使用", text(row(activity, "办公楼"), R.id.tv_current_istop));
        tap(activity, "仓库音柱");
        tap(activity, "办公楼");
        assertFalse(ticked(activity, "仓库音柱") || ticked(activity, "办公楼"));
        click(activity, R.id.btn_mp3);
        assertEquals("请选择要控制的设备！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsWithoutSelectionAsk() {
        MainActivity activity = openDeviceTab("1", "1", 4);
        for (int button : new int[]{R.id.btn_switch, R.id.btn_realaudio, R.id.btn_mp3, R.id.btn_soundaudio,
                R.id.btn_texttoaudio, R.id.btn_operaweather, R.id.btn_operaalarm}) {
            // Reset on each pass so the assertion sees this button's toast and not one left from
            // the previous pass.
            ShadowToast.reset();
            click(activity, button);
            assertEquals("请选择要控制的设备！", ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted(activity));
        }
    }

    @Test
    public void buttonsOpenTheirScreensAndListReloadsOnReturn() {
        MainActivity activity = openDeviceTab("1", "1", 4);
        tap(activity, "大门广播");
        tap(activity, "办公楼");
        // Pairs each button with the screen it must open; every intent it starts must carry both
        // ticked devices.
        Object[][] screens = {{R.id.btn_switch, SwitchActivity.class}, {R.id.btn_realaudio, RealAudioPlayActivity.class},
                {R.id.btn_mp3, AudioPlayActivity.class}, {R.id.btn_soundaudio, SoundRecordPlayActivity.class},
                {R.id.btn_texttoaudio, TextToAudioActivity.class}, {R.id.btn_operaweather, WeatherActivity.class},
                {R.id.btn_operaalarm, AlarmActivity.class}};
        // After the loop this holds the alarm screen's intent, the last pair, which is the one
        // answered below.
        Intent opened = null;
        for (Object[] screen : screens) {
            opened = open(activity, (Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), opened.getComponent().getClassName());
            Map<?, ?> devices = (Map<?, ?>) opened.getSerializableExtra("deviceIdMap");
            assertEquals(2, devices.size());
            assertTrue(devices.containsKey("8600000000000001") && devices.containsKey("8600000000000003"));
        }

        // 响铃页在设备 1 上放警报，返回后列表重新加载
        setDevice("1", "device_currentstatus", "3");
        // An OK result from that screen also makes the list reload, shown by device 1's new
        // status.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        await(() -> text(row(activity, "大门广播"), R.id.tv_current_status).equals("播放音乐"));
    }

    @Test
    public void busyDeviceShowsTaskDialog() {
        setDevice("1", "device_currentstatus", "3");
        MainActivity activity = openDeviceTab("1", "1", 4);
        tap(activity, "大门广播");

        // Real-time audio on a busy device shows a dialog instead of opening a screen. The switch
        // button shows a toast instead.
        click(activity, R.id.btn_realaudio);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("正在执行任务"));
        assertNull(nextStarted(activity));

        click(activity, R.id.btn_switch);
        assertEquals("当前设备正在执行定时不能进行任何操作，请稍后再试！", ShadowToast.getTextOfLatestToast());

        // 正在放音乐的设备仍可进入在线播放页
        assertEquals(AudioPlayActivity.class.getName(), open(activity, R.id.btn_mp3).getComponent().getClassName());
    }

    @Test
    public void bindIconOpensBindingAndBoundDeviceShows() {
        MainActivity activity = openDeviceTab("1", "1", 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_bind_device).getVisibility());
        Intent bind = open(activity, R.id.image_bind_device);
        assertEquals(DeviceBindActivity.class.getName(), bind.getComponent().getClassName());

        // 在绑定页绑定一台新设备，返回后列表里出现
        DeviceBindActivity bindScreen = Robolectric.buildActivity(DeviceBindActivity.class, bind).setup().get();
        // Binding without a device id is refused with a toast; once an id is given, the bind
        // screen finishes itself.
        type(bindScreen, R.id.et_bind_devicename, "新绑设备");
        click(bindScreen, R.id.btn_bind_device);
        awaitToast("请输入设备ID！");
        type(bindScreen, R.id.et_bind_deviceid, "8600000000000007");
        click(bindScreen, R.id.btn_bind_device);
        await(bindScreen::isFinishing);
        // The two activities are built separately, so the bind result is fed back by hand. The
        // reload then shows five rows, with the new device online.
        shadowOf(activity).receiveResult(bind, Activity.RESULT_CANCELED, null);
        awaitRows(activity, 5);
        assertEquals("我的设备（5)", ((TextView) activity.findViewById(R.id.tv_mydevicecount)).getText().toString());
        assertEquals("在线", text(row(activity, "新绑设备"), R.id.tv_online_status));
    }

    @Test
    public void bindIconHiddenForOrdinaryUser() {
        // User 2, with sysTenant "0", sees a single device and no bind icon.
        MainActivity activity = openDeviceTab("2", "0", 1);
        assertEquals(View.GONE, activity.findViewById(R.id.image_bind_device).getVisibility());
    }
}
