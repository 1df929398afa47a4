/*
 * Tests the device operation log screen, with its five tab fragments, and the user song-request
 * log screen against rows seeded on the test server. Log rows are written for the signed-in user's
 * devices and for another user's device before the screen is built, so the first list load already
 * sees them. Pull-to-refresh is driven with touch events plus a forced animation end. Lists are
 * awaited until they reach a row count. The current fragment's private MediaPlayer is read by
 * reflection to follow playback state across clicks and tab switches.
 */
package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.fragments.FragmentAudioPlayLog;
import com.wy.soundcardapp.views.DeviceOperaLogActivity;
import com.wy.soundcardapp.views.UserMusicLogActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * 操作日志（五个标签）与点歌日志；日志行由各命令写入，这里用 server.addLog 写
 */
@Config(qualifiers = "h1000dp")
public class LogTest extends AppTestBase {

    /**
     * Full URLs of two seed files, built in seedLogs; row text is compared against them.
     */
    private String song1, song2;

    /** 用户 1 的设备 1（大门广播）前四类各一条、设备 2（操场喇叭）一条音乐日志；用户 2 的设备 5 一条音乐日志；
     *  定时任务日志是种子里已发送的定时写下的（设备 1、2 各一条） */
    private void seedLogs() {
        song1 = server.baseUrl() + "/files/seed/audio1.mp3";
        song2 = server.baseUrl() + "/files/seed/audio2.mp3";
        // Arguments are device id, log type, text and audio field; music entries are "number;url"
        // pairs, each ending with a comma.
        server.addLog("1", "1", "播放音乐1次", "10;" + song1 + ",20;" + song2 + ",");
        server.addLog("1", "2", "实时喊话", "");
        server.addLog("1", "3", "播放录音", server.baseUrl() + "/files/9/record.mp3");
        server.addLog("1", "4", "播放文字转语音", server.baseUrl() + "/files/8/text.mp3");
        server.addLog("2", "1", "播放音乐2次", "20;" + song2 + ",");
        // This row belongs to user 2's device and must not show in user 1's lists.
        server.addLog("5", "1", "播放音乐1次", "40;" + server.baseUrl() + "/files/seed/audio4.mp3,");
    }

    private DeviceOperaLogActivity startLogs() {
        signIn("1", "13800000001", "T001", "1");
        seedLogs();
        return Robolectric.buildActivity(DeviceOperaLogActivity.class).setup().get();
    }

    /** 在当前标签的列表上下拉刷新（刷新在松手一秒后发出请求） */
    private static void pullToRefresh(Activity activity) throws Exception {
        // Releases the pull, then advances the main looper one second so the delayed request runs.
        releasePull(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** 下拉并松手，不等那一秒 */
    private static void releasePull(Activity activity) throws Exception {
        View layout = activity.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp. The finger goes down at y=10, moves in 60-pixel steps
        // from 30 to 810 (14 moves) and lifts at 810, far enough to trigger a refresh on release.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 810; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
        // Robolectric 不画帧，转圈移到位的动画不会结束：像绘制那样结束它，SwipeRefreshLayout 随之回调刷新监听
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            View child = ((ViewGroup) layout).getChildAt(i);
            // Only children with a running animation get onAnimationEnd, invoked by reflection
            // because it is protected in View.
            if (child.getAnimation() != null) {
                Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
                onAnimationEnd.setAccessible(true);
                onAnimationEnd.invoke(child);
            }
        }
    }

    /** 等到列表有 rows 行并已布局 */
    private static RecyclerView rows(Activity activity, int listId, int rows) {
        RecyclerView list = activity.findViewById(listId);
        // When rows is 0, the view-holder check is skipped; otherwise the holder for the last
        // expected row must exist, which means that row is laid out.
        await(() -> list.getAdapter().getItemCount() - 1 == rows   // 末行是加载更多的 Footer
                && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null));
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // The holder is null for a position that is not laid out, so callers wait with rows first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachTabListsItsTypeWhenOpened() throws Exception {
        DeviceOperaLogActivity logs = startLogs();
        // The tab, list and expected first-row arrays are index-aligned.
        int[] tabs = {R.id.tab_audioplaylog, R.id.tab_realtimelog, R.id.tab_recordaudiolog, R.id.tab_textaudiolog, R.id.tab_timinglog};
        int[] lists = {R.id.srv_audioplayloglist, R.id.srv_realtimeloglist, R.id.srv_recordsudiologlist,
                R.id.srv_textaudiologlist, R.id.srv_timingloglist};
        String[] shown = {"播放音乐|" + song1, "实时喊话|", "播放录音|" + server.baseUrl() + "/files/9/record.mp3",
                "播放文字转语音|" + server.baseUrl() + "/files/8/text.mp3", "定时播放音乐|" + song1};
        for (int i = 0; i < tabs.length; i++) {
            click(logs, tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            // The music and timing tabs expect two rows each and the other three tabs one; the
            // music tab holds device 1's row and device 2's row.
            RecyclerView list = rows(logs, lists[i], i == 0 || i == 4 ? 2 : 1);
            View first = row(list, 0);
            // Each first row joins play type and audio address with "|", and its device id text is
            // checked too.
            assertEquals(shown[i], text(first, R.id.tv_playtype) + "|" + text(first, R.id.tv_audio_address));
            assertEquals("7KDKU4H3001", text(first, R.id.tv_device_id));
        }
        ((ViewGroup) logs.findViewById(R.id.deviceoperalog_titlebar)).getChildAt(0).performClick();
        assertTrue(logs.isFinishing());
    }

    @Test
    public void leavingATabWithinASecondOfPullToRefresh() throws Exception {
        DeviceOperaLogActivity logs = startLogs();
        for (int tab : new int[]{R.id.tab_textaudiolog, R.id.tab_timinglog}) {
            click(logs, tab);
            shadowOf(Looper.getMainLooper()).idle();
            // Switching tab before the one-second delay makes the refresh task run after its
            // fragment has left; the music list must still load its two rows afterwards.
            releasePull(logs);
            click(logs, R.id.tab_audioplaylog);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // 刷新的延时任务在离开后才到
        }
        rows(logs, R.id.srv_audioplayloglist, 2);
    }

    @Test
    public void searchByDeviceNameNarrowsAndClearRestores() throws Exception {
        DeviceOperaLogActivity logs = startLogs();
        pullToRefresh(logs);
        rows(logs, R.id.srv_audioplayloglist, 2);
        // Typing part of device 2's name narrows the list to its one row and shows the clear icon;
        // clicking the icon restores both rows and hides it.
        type(logs, R.id.et_audioplaylog_search, "操场");
        RecyclerView list = rows(logs, R.id.srv_audioplayloglist, 1);
        assertEquals("播放音乐2次", text(row(list, 0), R.id.tv_log_txt));
        assertEquals(View.VISIBLE, logs.findViewById(R.id.img_cancle).getVisibility());
        click(logs, R.id.img_cancle);
        rows(logs, R.id.srv_audioplayloglist, 2);
        assertEquals(View.GONE, logs.findViewById(R.id.img_cancle).getVisibility());
    }

    /** 当前标签碎片的播放器 */
    private static ShadowMediaPlayer player(DeviceOperaLogActivity logs) throws Exception {
        // Reads the private mediaPlayer field of the fragment in the container; tests read it
        // again after clicks because a click can replace the player.
        Field field = FragmentAudioPlayLog.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(logs.getSupportFragmentManager().findFragmentById(R.id.deviceoperalog_container)));
    }

    @Test
    public void playButtonPlaysTheLogAudioThenStopsAndReleasesEachPlayer() throws Exception {
        DeviceOperaLogActivity logs = startLogs();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song1), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ImageButton play = row(rows(logs, R.id.srv_audioplayloglist, 2), 0).findViewById(R.id.btn_playaudio);
        // The player that exists before the first click is released, to END, when play is clicked.
        ShadowMediaPlayer unused = player(logs);
        play.performClick();
        ShadowMediaPlayer player = player(logs);
        assertEquals(ShadowMediaPlayer.State.END, unused.getState());
        assertEquals(DataSource.toDataSource(song1), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());   // 网络地址不在主线程上同步准备
        // Idling runs the prepared callback, which starts playback and switches the icon to stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second click stops and resets the same player to IDLE, and the icon returns to play.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A third click releases that player and starts a new one.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(logs).getState());

        // 准备中再点一次即停止：不开始播放，图标回到播放，下一次点击再播放
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song1), new ShadowMediaPlayer.MediaInfo(8000, 2000));
        // With a 2000 ms preparation delay, the first click stops the playing player, the second
        // starts preparing a new one and the third stops it mid-preparation; after 3 s it is still
        // IDLE.
        play.performClick();
        play.performClick();
        ShadowMediaPlayer loading = player(logs);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.IDLE, loading.getState());
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowMediaPlayer again = player(logs);
        assertEquals(ShadowMediaPlayer.State.STARTED, again.getState());
        // Switching tab releases the playing player.
        click(logs, R.id.tab_realtimelog);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, again.getState());   // 离开标签时释放
    }

    @Test
    public void songRequestLogListsTheUsersSongs() {
        signIn("1", "13800000001", "T001", "1");
        seedLogs();
        UserMusicLogActivity musicLog = Robolectric.buildActivity(UserMusicLogActivity.class).setup().get();
        RecyclerView list = musicLog.findViewById(R.id.srv_musicloglist);
        // Three rows with no footer: device 1's two songs and device 2's one, while user 2's
        // device 5 is left out.
        await(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        String time = server.where("log", "log_type", "1").get(0).get("log_time");
        String[] expected = {"晨间音乐.mp3|" + song1, "安全通知.mp3|" + song2, "安全通知.mp3|" + song2};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(expected[i], text(row, R.id.tv_log_mp3name) + "|" + text(row, R.id.tv_log_mp3url));
        }
        // The shown time comes from the first type 1 log row, after a label prefix.
        assertEquals("操作时间：" + time, text(row(list, 0), R.id.tv_log_operatime));
    }
}
