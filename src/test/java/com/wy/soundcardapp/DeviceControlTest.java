package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.views.AlarmActivity;
import com.wy.soundcardapp.views.SwitchActivity;
import com.wy.soundcardapp.views.WeatherActivity;
import com.wy.soundcardapp.widgets.SwitchButton;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 设备控制：开关、音量、报警响铃、气象预警
 */
public class DeviceControlTest extends AppTestBase {

    private static final String UID1 = "8600000000000001";
    private static final String UID3 = "8600000000000003";

    /** 设备列表选中的设备（device_uid -> server_ip），如 DeviceListAdapter.getDeviceSelect() */
    private static Intent withDevices(Class<?> screen, String... uids) {
        // A HashMap is used so the extra travels as a Serializable that the screens can cast back;
        // every chosen device gets the loopback address as its server ip.
        HashMap<String, String> deviceIdMap = new HashMap<>();
        for (String uid : uids) {
            deviceIdMap.put(uid, "127.0.0.1");
        }
        return new Intent(context(), screen).putExtra("deviceIdMap", deviceIdMap);
    }

    private static Map<String, String> device(String uid) {
        return server.first("devices", "device_uid", uid);
    }

    private static String relays(String uid) {
        Map<String, String> d = device(uid);
        // Joins the five relay columns in order, so "10000" means only relay one is on; this works
        // only while each column holds a single digit.
        return d.get("relayone") + d.get("relaytwo") + d.get("relaythree") + d.get("relayfour") + d.get("relayfive");
    }

    private static boolean on(SwitchActivity activity, int id) {
        return ((SwitchButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void switchesShowTheFirstDeviceAndControlAllChosen() {
        signIn("1", "13800000001", "T001", "1");
        Intent intent = withDevices(SwitchActivity.class, UID1, UID3);
        // Takes the first key in the map's own iteration order, which the screen is expected to
        // display; with two uids this need not be UID1, so the expected state is read for that
        // key.
        String first = ((HashMap<String, String>) intent.getSerializableExtra("deviceIdMap")).keySet().iterator().next();
        SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class, intent).setup().get();
        String firstRelays = relays(first);
        TextView volume = activity.findViewById(R.id.tv_volumevalue);
        // Characters at index 2 and 3 are relay three and relay four, shown by sb_power3 and
        // sb_relay1. Both switches and the volume label must match the server at once before the
        // test goes on.
        await(() -> on(activity, R.id.sb_power3) == (firstRelays.charAt(2) == '1')
                && on(activity, R.id.sb_relay1) == (firstRelays.charAt(3) == '1')
                && volume.getText().toString().equals(device(first).get("device_volume")));
        assertFalse(on(activity, R.id.sb_relayall));

        // 只开电源1，其余关
        for (int id : new int[]{R.id.sb_power1, R.id.sb_power2, R.id.sb_power3, R.id.sb_relay1, R.id.sb_relay2}) {
            ((SwitchButton) activity.findViewById(id)).setChecked(id == R.id.sb_power1);
        }
        Button control = activity.findViewById(R.id.btn_controlswitck);
        // Set only around the clicks that start the button's countdown, and cleared in finally so
        // it cannot leak into other tests in the same JVM.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        try {
            control.performClick();
            awaitToast("开关指令已发送");
            // Both chosen devices get the pattern, not only the one shown. With power one on and
            // the rest off, each reads 10000.
            assertEquals("10000", relays(UID1));
            assertEquals("10000", relays(UID3));
            // After a send, the button stays disabled and shows a countdown label until the timer
            // ends.
            assertFalse(control.isEnabled());
            assertTrue(control.getText().toString().endsWith("秒后可操作"));
            // Advancing the looper by eleven seconds lets the countdown finish, after which the
            // button is enabled and its label restored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(control.isEnabled());
            assertEquals("控制", control.getText().toString());

            // 全部开关打开五路
            click(activity, R.id.sb_relayall);
            assertTrue(on(activity, R.id.sb_relay2));
            control.performClick();
            await(() -> relays(UID1).equals("11111") && relays(UID3).equals("11111"));
        } finally {
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
    }

    @Test
    public void volumeIsSentOnReleaseAndShownAgainOnReopen() {
        signIn("1", "13800000001", "T001", "1");
        SwitchActivity activity = Robolectric.buildActivity(SwitchActivity.class, withDevices(SwitchActivity.class, UID3)).setup().get();
        TextView value = activity.findViewById(R.id.tv_volumevalue);
        // The screen first shows UID3's stored volume of 25 once its load returns.
        await(() -> value.getText().toString().equals("25"));

        SeekBar bar = activity.findViewById(R.id.sb_volumevalue);
        // The listener is taken from the shadow so the drag can be played by hand: start tracking,
        // move the progress, then stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(63);
        assertEquals("63", value.getText().toString());
        // While the touch is held, the label follows the progress but nothing is sent, so the
        // server still holds 25.
        assertEquals("25", device(UID3).get("device_volume"));
        drag.onStopTrackingTouch(bar);
        // Releasing the touch sends the value, confirmed by the toast and then by the stored
        // device_volume.
        awaitToast("音量已调整为63");
        assertEquals("63", device(UID3).get("device_volume"));

        // A fresh instance of the screen must load 63 for both the bar and the label.
        SwitchActivity again = Robolectric.buildActivity(SwitchActivity.class, withDevices(SwitchActivity.class, UID3)).setup().get();
        SeekBar againBar = again.findViewById(R.id.sb_volumevalue);
        await(() -> againBar.getProgress() == 63);
        assertEquals("63", ((TextView) again.findViewById(R.id.tv_volumevalue)).getText().toString());
    }

    @Test
    public void alarmSoundsStartAndStopOnTheChosenDevices() {
        signIn("1", "13800000001", "T001", "1");
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, withDevices(AlarmActivity.class, UID1, UID3)).setup().get();
        RecyclerView list = activity.findViewById(R.id.srv_alarmaudiolist);
        // Two audio rows load; the first shows a file name and the second shows its audio type
        // label.
        await(() -> list.getChildCount() == 2);
        assertEquals("火警警报.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_mp3filename)).getText().toString());
        assertEquals("系统音乐", ((TextView) list.getChildAt(1).findViewById(R.id.iv_audiotype)).getText().toString());

        // Sending with no sound picked only shows a toast, and device 1 stays at status 1.
        click(activity, R.id.btn_sendalarmaudio);
        awaitToast("请选择报警音乐！");
        assertEquals("1", device(UID1).get("device_currentstatus"));

        list.getChildAt(0).performClick();
        // Each row click changes the adapter; waiting until no updates are pending keeps the
        // second click off a row that is being rebound.
        await(() -> !list.hasPendingAdapterUpdates());
        list.getChildAt(1).performClick();
        click(activity, R.id.btn_sendalarmaudio);
        // Sending writes one log entry of type 1 per chosen device, so two devices give 2. The
        // first entry's audio_url must name both picked files, so they are sent as one combined
        // value.
        await(() -> server.where("log", "log_type", "1").size() == 2);
        assertEquals("3", device(UID1).get("device_currentstatus"));
        assertEquals("3", device(UID3).get("device_currentstatus"));
        String musicnum = server.where("log", "log_type", "1").get(0).get("audio_url");
        assertTrue(musicnum, musicnum.contains("warning1.mp3") && musicnum.contains("warning2.mp3"));
        // Send stays disabled while both devices are at status 3. Stop returns them to 1 and
        // enables send again.
        assertFalse(activity.findViewById(R.id.btn_sendalarmaudio).isEnabled());

        click(activity, R.id.btn_stopalarmaudio);
        await(() -> device(UID1).get("device_currentstatus").equals("1") && device(UID3).get("device_currentstatus").equals("1"));
        assertTrue(activity.findViewById(R.id.btn_sendalarmaudio).isEnabled());
    }

    @Test
    public void weatherTextIsFetchedAndSpokenOnTheChosenDevices() {
        signIn("1", "13800000001", "T001", "1");
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, withDevices(WeatherActivity.class, UID1, UID3)).setup().get();
        // Sending before any forecast has been fetched only shows a toast.
        click(activity, R.id.btn_sendweather);
        awaitToast("请获取天气信息后再发送数据！");

        EditText text = activity.findViewById(R.id.et_weather_text);
        click(activity, R.id.btn_getweather);
        // The fetch fills the edit field from the server's answer; the wait ends once the field is
        // not empty.
        await(() -> text.getText().length() > 0);
        assertEquals("城东区今天多云转小雨，气温18~25℃，东南风3级。请注意防范雷电。", text.getText().toString());

        click(activity, R.id.btn_sendweather);
        awaitToast("发送成功！");
        // Sending writes one type 4 log entry per chosen device, holding the field's text, and
        // moves both devices to status 5.
        List<Map<String, String>> logs = server.where("log", "log_type", "4");
        assertEquals(2, logs.size());
        assertEquals(text.getText().toString(), logs.get(0).get("log_txt"));
        assertEquals("5", device(UID1).get("device_currentstatus"));
        assertEquals("5", device(UID3).get("device_currentstatus"));
    }
}
