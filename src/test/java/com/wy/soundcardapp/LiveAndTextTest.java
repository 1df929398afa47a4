/*
 * Tests the live-talk, system-sound capture, record-and-send and text-to-speech screens against
 * the test server, checking device status columns, log rows and received UDP frames. Before each
 * test the user is signed in, audio permissions are granted and the shadow microphone is fed a
 * sine wave at real-time pace, so recorders produce real bytes. Every screen is built with a
 * device map for the two UIDs. Helpers count frames by hex prefix, wait for the count to grow and
 * confirm that sending has stopped. Tests leave a screen either through the back key and its
 * confirmation dialog or through the controller's lifecycle calls.
 */
package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.coolzhouy.lamedemo.mp3recorder.MediaCaptureService;
import com.wy.soundcardapp.views.RealAudioPlayActivity;
import com.wy.soundcardapp.views.SoundRecordPlayActivity;
import com.wy.soundcardapp.views.TextToAudioActivity;
import com.wy.soundcardapp.widgets.SoundRecordView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * 实时喊话、系统声音、录音发送、文字转语音（设备 1、2 的服务器地址为替身服务器 127.0.0.1）
 */
public class LiveAndTextTest extends AppTestBase {

    /**
     * Each device UID is 16 characters long; both go into the device map and must appear in start
     * and stop frames.
     */
    private static final String UID1 = "8600000000000001";
    private static final String UID2 = "8600000000000002";

    /**
     * Runs before every test: signs in and grants the record and audio-settings permissions, so
     * permission checks in the screens pass before the microphone is opened.
     */
    @Before
    public void signInWithMicrophone() {
        signIn("1", "13800000001", "T001", "1");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // 麦克风：按真实速度（16 kHz、16 位）给出正弦波
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 16 kHz of 16-bit samples is 32 bytes per millisecond, so sleeping size/32 ms
                    // paces reads at real time; a 3200-byte read waits 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Samples are written little-endian, low byte first, with an amplitude of 3000
                // that fits in a short; the i + 1 < size bound skips a trailing odd byte instead
                // of writing past the requested size.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) (3000 * Math.sin(i * 0.15));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // Reports the whole requested size as filled.
                return size;
            }
        });
    }

    /**
     * Every screen gets the same map from both UIDs to the test server host, passed as the
     * "deviceIdMap" extra, and is taken through setup (create, start, resume) before it is
     * returned.
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> screen) {
        HashMap<String, String> deviceIdMap = new HashMap<>();
        deviceIdMap.put(UID1, "127.0.0.1");
        deviceIdMap.put(UID2, "127.0.0.1");
        Intent intent = new Intent(context(), screen).putExtra("deviceIdMap", deviceIdMap);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return controller(screen).get();
    }

    /** 点击可用的按钮（不可用的按钮点不了） */
    private static void press(Activity activity, int id) {
        // Asserting isEnabled first makes a press on a disabled button fail the test instead of
        // passing as a click.
        assertTrue(activity.findViewById(id).isEnabled());
        click(activity, id);
    }

    /**
     * Reads the device_currentstatus column of the server's device row; tests expect "1" after
     * stopping and "2", "4" or "5" while a kind of sending is active.
     */
    private static String state(String deviceId) {
        return server.first("devices", "id", deviceId).get("device_currentstatus");
    }

    private static int frames(String prefix) {
        // Counts UDP payloads received by the test server whose hex text starts with the prefix.
        return (int) server.udpReceived().stream().filter(f -> f.startsWith(prefix)).count();
    }

    private static void awaitMoreFrames(String prefix, int than) {
        // Requires at least four frames beyond the baseline; with than = 10 it returns once 14 are
        // counted, so one stray frame does not pass as a running stream.
        await(() -> frames(prefix) > than + 3);
    }

    /** 停止后不再有数据包（先等已发出的数据包到达） */
    private static void assertNoMoreFrames(String prefix) throws InterruptedException {
        // The first 200 ms lets frames already sent arrive; after that the count must stay the
        // same over another 400 ms.
        Thread.sleep(200);
        int before = frames(prefix);
        Thread.sleep(400);
        assertEquals(before, frames(prefix));
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper clock, running tasks scheduled in that window, such as
        // playback completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void liveTalkStartsStopsAndStopsOnLeaving() throws Exception {
        RealAudioPlayActivity activity = open(RealAudioPlayActivity.class);
        // Starting marks both devices "2" and writes one type 2 log row per device.
        press(activity, R.id.btn_start_speak);
        awaitToast("实时喊话指令已发送");
        assertEquals("2", state("1"));
        assertEquals("2", state("2"));
        assertEquals(2, server.where("log", "log_type", "2").size());
        // 开始帧：AA30、用户ID "10"、设备数 02、两个设备ID
        await(() -> frames("AA30") == 1);
        String start = server.udpReceived().stream().filter(f -> f.startsWith("AA30")).findFirst().get();
        // Worked length: 4 prefix characters, 2 for the user ID, 2 for the count and 16 for each
        // of the two UIDs make 40.
        assertTrue(start.startsWith("AA301002") && start.contains(UID1) && start.contains(UID2) && start.length() == 40);
        awaitMoreFrames("AA3110", 0);
        // Live talk and capture exclude each other: each disables the other's start button, which
        // the capture test checks the other way round.
        assertFalse(activity.findViewById(R.id.btn_start_capture).isEnabled());

        press(activity, R.id.btn_stop_speak);
        await(() -> "1".equals(state("1")) && "1".equals(state("2")));
        assertNoMoreFrames("AA3110");
        assertTrue(activity.findViewById(R.id.btn_start_speak).isEnabled());

        press(activity, R.id.btn_start_speak);
        await(() -> "2".equals(state("1")) && "2".equals(state("2")));
        // The baseline is taken once, at call time, so this waits for four or more new frames
        // after the restart.
        awaitMoreFrames("AA3110", frames("AA3110"));
        // The back key opens a confirmation dialog; the activity keeps running until its positive
        // button is clicked, and after that both devices return to "1" and audio frames stop.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click handler's work on the main looper finish before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        await(() -> "1".equals(state("1")) && "1".equals(state("2")));
        assertNoMoreFrames("AA3110");
    }

    /** 系统录屏授权界面交回的令牌（Robolectric 中没有该界面）：一个允许采集声音的 IMediaProjection */
    private static Binder consentToken() {
        Binder binder = new Binder();
        // The proxy answers asBinder with the same binder and reports canProjectAudio and isValid
        // as true. It returns zero, false or null for every other method, so calls with primitive
        // results do not fail unboxing a null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "canProjectAudio": case "isValid": return true;
                        default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so
        // asInterface on the token yields the proxy instead of a remote stub.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        return binder;
    }

    /** 系统声音采集要向音频服务登记 AudioPolicy；Robolectric 的 ShadowAudioManager 只替了实例方法，这里补上静态的登记与注销 */
    @Implements(AudioManager.class)
    public static class ShadowCaptureAudioManager extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // A non-null registration marks the policy as registered, and SUCCESS is returned to
            // the caller; unregistering sets it back to null.
            policy.setRegistration("capture");
            return AudioManager.SUCCESS;
        }

        @Implementation
        protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
            policy.setRegistration(null);
        }
    }

    @Test
    @Config(shadows = ShadowCaptureAudioManager.class)
    public void systemSoundCaptureStartsAndStopsAfterConsent() throws Exception {
        RealAudioPlayActivity activity = open(RealAudioPlayActivity.class);
        // Opening the screen starts the system consent screen for a result; the test answers with
        // RESULT_OK and a bundle carrying the fake token under the media projection extra key.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle granted = new Bundle();
        granted.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", consentToken());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(granted));
        // The result makes the activity start MediaCaptureService. Robolectric only records the
        // start, so the test creates the service itself and delivers onStartCommand with flags 0
        // and start id 1.
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(MediaCaptureService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MediaCaptureService.class, started).create().startCommand(0, 1);

        // With the service running, capture sends frames under its own prefix and disables the
        // live-talk button; stopping returns both devices to "1" and ends the frames.
        press(activity, R.id.btn_start_capture);
        awaitToast("实时喊话指令已发送");
        awaitMoreFrames("AA3101", 0);
        assertFalse(activity.findViewById(R.id.btn_start_speak).isEnabled());
        press(activity, R.id.btn_stop_capture);
        await(() -> "1".equals(state("1")) && "1".equals(state("2")));
        assertNoMoreFrames("AA3101");
    }

    @Test
    public void recordPlayBackSendAndStopSending() throws Exception {
        SoundRecordPlayActivity activity = open(SoundRecordPlayActivity.class);
        File recording = new File(context().getExternalCacheDir(), "AudioRecorder/recording.mp3");
        // Deleting any earlier recording makes the first play report a missing file.
        recording.delete();
        click(activity, R.id.btn_play_record);
        awaitToast("文件不存在");

        press(activity, R.id.btn_start_record);
        // Half a second at the paced microphone rate gives about 16000 PCM bytes to encode.
        Thread.sleep(500);
        press(activity, R.id.btn_stop_record);
        byte[] mp3 = Files.readAllBytes(recording.toPath());
        // An MP3 frame header starts with 11 set sync bits: the first byte is 0xFF, and the top
        // three bits of the second byte (mask 0xE0) are set.
        assertTrue(mp3.length > 1000 && (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0);

        // Registers a 300 ms duration with no preparation delay for the recording path. After 10
        // ms the play button is disabled while playing; after another 400 ms, completion has
        // enabled it again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        click(activity, R.id.btn_play_record);
        idleFor(10);
        assertFalse(activity.findViewById(R.id.btn_play_record).isEnabled());
        idleFor(400);
        assertTrue(activity.findViewById(R.id.btn_play_record).isEnabled());

        ((Spinner) activity.findViewById(R.id.spinner_counts)).setSelection(2);
        press(activity, R.id.btn_sendtodevice);
        awaitToast("音频数据已发送！");
        // Sending marks both devices "4" and writes a type 3 log row whose text records the three
        // plays chosen at spinner position 2.
        assertEquals("4", state("1"));
        assertEquals("4", state("2"));
        Map<String, String> log = server.where("log", "log_type", "3").get(0);
        assertEquals("录音播放3次", log.get("log_txt"));
        // Pulls the numeric file id out of the audio URL, e.g. ".../files/12/x.mp3" gives "12", so
        // the uploaded size can be matched with the local MP3 length.
        String stored = log.get("audio_url").replaceAll(".*/files/(\\d+)/.*", "$1");
        assertEquals(String.valueOf(mp3.length), server.first("files", "id", stored).get("size"));

        press(activity, R.id.btn_sendstoptodevice);
        await(() -> "1".equals(state("1")) && "1".equals(state("2")));
        // Stop sending leaves a frame with this prefix naming both UIDs, puts both devices back to
        // "1" and enables sending again.
        assertTrue(server.udpReceived().stream().anyMatch(f -> f.startsWith("AA32464002") && f.contains(UID1) && f.contains(UID2)));
        assertTrue(activity.findViewById(R.id.btn_sendtodevice).isEnabled());
    }

    @Test
    public void sendWithoutRecordingTellsAndLeavingStopsTheRecorder() throws Exception {
        ActivityController<SoundRecordPlayActivity> screen = controller(SoundRecordPlayActivity.class);
        SoundRecordPlayActivity activity = screen.get();
        File recording = new File(context().getExternalCacheDir(), "AudioRecorder/recording.mp3");
        recording.delete();
        // Stop record must be enabled even when nothing is recording; sending with no file reports
        // the missing file and leaves the send button usable.
        press(activity, R.id.btn_stop_record);
        press(activity, R.id.btn_sendtodevice);
        awaitToast("文件不存在");
        assertTrue(activity.findViewById(R.id.btn_sendtodevice).isEnabled());

        // 录音中离开界面：录音停止，文件不再变长
        press(activity, R.id.btn_start_record);
        // Waits until the encoder has written bytes, then pauses, stops and destroys the screen
        // mid-recording; the file length must not change over the next 500 ms.
        await(() -> recording.length() > 0);
        screen.pause().stop().destroy();
        long length = recording.length();
        Thread.sleep(500);
        assertEquals(length, recording.length());
    }

    @Test
    public void playAgainReleasesThePlayerAndAnErrorIsNotReplayed() throws Exception {
        SoundRecordPlayActivity activity = open(SoundRecordPlayActivity.class);
        File recording = new File(context().getExternalCacheDir(), "AudioRecorder/recording.mp3");
        recording.getParentFile().mkdirs();
        // A 1000-byte file lets the existence check pass; playback itself is driven by the
        // MediaInfo registered for the path.
        Files.write(recording.toPath(), new byte[1000]);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can count players and check the first
        // one's state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), info);
        click(activity, R.id.btn_play_record);
        idleFor(400);
        // Playing again releases the previous player, which moves to END.
        click(activity, R.id.btn_play_record);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        idleFor(400);

        // The MediaInfo object registered for the path is the same one, so the error scheduled 100
        // ms in applies to the next player.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        click(activity, R.id.btn_play_record);
        idleFor(1000);
        // Three players in total shows that the error starts no further playback; the error toast
        // is shown and the play button is enabled again.
        assertEquals(3, players.size());
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_play_record).isEnabled());
    }

    @Test
    public void soundRingIsDrawnAtTheViewsSize() {
        SoundRecordView view = new SoundRecordView(context());
        // Measures and lays out the view at exactly 200 by 200 pixels before drawing.
        int exact = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(exact, exact);
        view.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The first arc is drawn in an oval inset by 15 on each side: 200 minus 15 gives right and
        // bottom edges of 185.
        assertEquals(new RectF(15, 15, 185, 185), shadowOf(canvas).getDrawnArc(0).oval);
    }

    /** 打开文字转语音，等到保存的文字显示（打开时在 onCreate 中取一次） */
    private static TextToAudioActivity openText() throws InterruptedException {
        TextToAudioActivity activity = open(TextToAudioActivity.class);
        EditText text = activity.findViewById(R.id.et_text_convert);
        // Saved text arrives after onCreate, so the field is polled until it shows the seeded
        // text.
        await(() -> text.getText().toString().equals("各位同学请注意，下午三点在操场集合。"));
        return activity;
    }

    @Test
    public void unsentTextStaysWhenTheScreenComesBack() throws Exception {
        ActivityController<TextToAudioActivity> screen = controller(TextToAudioActivity.class);
        EditText text = screen.get().findViewById(R.id.et_text_convert);
        await(() -> text.getText().toString().equals("各位同学请注意，下午三点在操场集合。"));
        type(screen.get(), R.id.et_text_convert, "明天上午停课");
        // Runs a full stop and restart cycle; the sleep and idle let any late reload of saved text
        // arrive, and that reload must not replace what the user typed.
        screen.pause().stop().restart().start().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("明天上午停课", text.getText().toString());
    }

    @Test
    public void textIsSavedSentStoppedAndCleared() throws Exception {
        TextToAudioActivity activity = openText();
        EditText text = activity.findViewById(R.id.et_text_convert);

        type(activity, R.id.et_text_convert, "下课后请有序离开教室");
        press(activity, R.id.btn_sendtodevice_convert);
        // Sending writes one type 4 log row per device with the typed text, marks both devices "5"
        // and saves the text as user 1's text row.
        await(() -> server.where("log", "log_type", "4").size() == 2);
        assertEquals("下课后请有序离开教室", server.where("log", "log_type", "4").get(0).get("log_txt"));
        assertEquals("5", state("1"));
        assertEquals("5", state("2"));
        await(() -> server.where("text", "user_id", "1").get(0).get("textContent").equals("下课后请有序离开教室"));

        press(activity, R.id.btn_stop_send);
        await(() -> "1".equals(state("1")) && "1".equals(state("2")));
        // Stopping returns both devices to "1" and leaves a stop frame with this prefix.
        assertTrue(server.udpReceived().stream().anyMatch(f -> f.startsWith("AA33464002")));

        click(activity, R.id.btn_clear);
        // Clear empties the field and deletes the user's saved text row on the server.
        await(() -> text.getText().toString().isEmpty());
        assertTrue(server.where("text", "user_id", "1").isEmpty());

        // 离开：发送过，确定按钮倒计时 30 秒后才能点
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After a send, the dialog's positive button waits out a 30 s countdown: it is still
        // disabled at 29 s and enabled by 30.5 s.
        Button ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        idleFor(29000);
        assertFalse(ok.isEnabled());
        idleFor(1500);
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTextAndTooLongTextShowTheirMessages() throws Exception {
        TextToAudioActivity activity = openText();
        type(activity, R.id.et_text_convert, "");
        press(activity, R.id.btn_sendtodevice_convert);
        // Empty text shows the prompt toast and writes no type 4 log.
        awaitToast("请获取天气信息后再发送数据！");
        assertTrue(server.where("log", "log_type", "4").isEmpty());

        // 2047 characters are accepted without a new toast, so the latest toast is still the
        // empty-text prompt; 2048 characters bring up the length limit toast.
        type(activity, R.id.et_text_convert, "字".repeat(2047));
        assertEquals("请获取天气信息后再发送数据！", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_text_convert, "字".repeat(2048));
        awaitToast("不能超过2048个字");
    }
}
