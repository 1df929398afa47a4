package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.views.AudioListActivity;
import com.wy.soundcardapp.views.AudioPlayActivity;
import com.wy.soundcardapp.views.AudioScheduleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音乐：播放列表、添加音乐、播放与停止、删除、上传、音乐库删除
 */
public class MusicTest extends AppTestBase {

    /**
     * Two device uids. With D1 alone the play list holds only NOTICE; with D1 and D2 it holds all
     * three songs.
     */
    private static final String D1 = "8600000000000001", D2 = "8600000000000002";
    private static final String MORNING = "晨间音乐.mp3", NOTICE = "安全通知.mp3", BELL = "系统铃声.mp3";

    /** 带 deviceIdMap（device_uid -> server_ip）启动页面，如设备页与分组页 */
    private static <T extends Activity> T start(Class<T> screen, String... uids) {
        HashMap<String, String> deviceIdMap = new HashMap<>();
        for (String uid : uids) {
            deviceIdMap.put(uid, "127.0.0.1");
        }
        Intent intent = new Intent(context(), screen).putExtra("deviceIdMap", deviceIdMap);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** 列表的各行（排好版后按位置取） */
    private static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out at an exact 1080x4000 makes the RecyclerView bind holders for
        // the visible positions; without that, holder lookups return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; ; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The walk stops at the first position with no holder, or with a holder that has no
            // file name view, such as a footer row.
            if (holder == null || holder.itemView.findViewById(R.id.tv_mp3filename) == null) {
                return rows;
            }
            rows.add(holder.itemView);
        }
    }

    private static List<String> names(Activity activity, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            names.add(((TextView) row.findViewById(R.id.tv_mp3filename)).getText().toString());
        }
        return names;
    }

    private static void awaitNames(Activity activity, int listId, String... expected) {
        await(() -> names(activity, listId).equals(Arrays.asList(expected)));
    }

    /** 点一行（行内容的点击即选择） */
    private static void clickRow(Activity activity, int listId, int position) {
        ((View) rows(activity, listId).get(position).findViewById(R.id.tv_mp3filename).getParent()).performClick();
    }

    /**
     * Reads the row's check_mp3box, the box that clickRow toggles.
     */
    private static boolean checked(Activity activity, int listId, int position) {
        return ((CheckBox) rows(activity, listId).get(position).findViewById(R.id.check_mp3box)).isChecked();
    }

    /** 一行右侧的侧滑菜单（子视图即菜单按钮） */
    private static ViewGroup rightMenu(Activity activity, int listId, int position) {
        // Child 2 of a row is its right swipe menu, and each child of that menu is a menu button;
        // the menu is empty for rows without one.
        return (ViewGroup) ((ViewGroup) rows(activity, listId).get(position)).getChildAt(2);
    }

    private static String checkAllText(Activity activity) {
        return ((CheckBox) activity.findViewById(R.id.cb_allplaymp3)).getText().toString();
    }

    /** 请求按执行的先后逐个发出：等到此前发出的请求都已回调 */
    private static void drain() {
        // A one-element array lets both callbacks mark completion; an error counts as finished
        // too, since only the ordering matters here.
        boolean[] done = {false};
        new DataAsyncTask(new HashMap<>(), new HttpCallbackListener() {
            @Override
            public void onFinish(String response) {
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                done[0] = true;
            }
        }).execute(server.baseUrl() + "/wxsk/app/getAudioInfoList");
        await(() -> done[0]);
    }

    /** 该接口在本测试中答一个没有 data 的错误（下个测试前 reset 换回原来的处理） */
    private static void answerError(String path) {
        // Code "1" with a message and null data, for this path only, until the next test's reset.
        server.on(path, p -> StandInServer.codeReply("1", "查询失败", null));
    }

    @Test
    public void playListIsTheDevicesOrTheUsersAndCanBeSearchedAndSelected() {
        signIn("1", "13800000001", "T001", "1");
        AudioPlayActivity one = start(AudioPlayActivity.class, D1);
        awaitNames(one, R.id.srv_audioplaylist, NOTICE);

        AudioPlayActivity two = start(AudioPlayActivity.class, D1, D2);
        awaitNames(two, R.id.srv_audioplaylist, MORNING, NOTICE, BELL);
        // Clicking row 1 ticks only that row, and the select-all label stays 全选 until select-all
        // is pressed.
        clickRow(two, R.id.srv_audioplaylist, 1);
        assertTrue(checked(two, R.id.srv_audioplaylist, 1));
        assertFalse(checked(two, R.id.srv_audioplaylist, 0));
        assertEquals("全选", checkAllText(two));
        click(two, R.id.cb_allplaymp3);
        for (int i = 0; i < 3; i++) {
            assertTrue(checked(two, R.id.srv_audioplaylist, i));
        }
        assertEquals("取消全选", checkAllText(two));

        type(two, R.id.et_search, "通知");
        // Searching 通知 filters the list to NOTICE, and the filtered row can then be selected.
        awaitNames(two, R.id.srv_audioplaylist, NOTICE);
        clickRow(two, R.id.srv_audioplaylist, 0);
        assertTrue(checked(two, R.id.srv_audioplaylist, 0));
    }

    @Test
    public void leavingThePlayScreenWhileMusicPlaysStopsTheDevice() {
        signIn("1", "13800000001", "T001", "1");
        // Map.of is copied into a HashMap so that it goes into the intent as a Serializable extra,
        // the same way start passes it.
        Intent intent = new Intent(context(), AudioPlayActivity.class).putExtra("deviceIdMap", new HashMap<>(Map.of(D1, "127.0.0.1")));
        ActivityController<AudioPlayActivity> screen = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup();
        AudioPlayActivity play = screen.get();
        awaitNames(play, R.id.srv_audioplaylist, NOTICE);
        clickRow(play, R.id.srv_audioplaylist, 0);
        click(play, R.id.btn_audioPlay);
        // Device status "3" on the server shows that playback started.
        await(() -> "3".equals(server.first("devices", "device_uid", D1).get("device_currentstatus")));
        // 标题栏左边的返回，随后页面销毁
        ((ViewGroup) play.findViewById(R.id.audio_titlebar)).getChildAt(0).performClick();
        // Pausing, stopping and destroying the activity must stop the device, returning its status
        // to "1" without showing any dialog.
        screen.pause().stop().destroy();
        await(() -> "1".equals(server.first("devices", "device_uid", D1).get("device_currentstatus")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void listsAnsweredWithAnErrorStayEmptyAndTheirButtonsStillWork() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        // Both list endpoints answer with errors, so the three screens start with empty lists.
        answerError("selectDevicePlayListByDeviceId");
        answerError("getAudioInfoList");
        AudioPlayActivity play = start(AudioPlayActivity.class, D1);
        AudioListActivity library = start(AudioListActivity.class, D1);
        AudioScheduleActivity picker = start(AudioScheduleActivity.class, D1);
        // Draining ensures the error replies have been handled before the buttons are pressed, so
        // the clicks test the empty state and not a pending load.
        drain();
        click(play, R.id.cb_allplaymp3);
        click(play, R.id.btn_audioPlay);
        assertEquals("请选择要播放的歌曲！", ShadowToast.getTextOfLatestToast());
        click(play, R.id.btn_audioStop);
        click(library, R.id.cb_allselectmp3_local);
        click(picker, R.id.cb_allselectmp3_localschedule);
        // Even on the empty list, select-all on the schedule picker still flips its label.
        assertEquals("取消全选", ((CheckBox) picker.findViewById(R.id.cb_allselectmp3_localschedule)).getText().toString());
    }

    @Test
    public void librarySelectsAllOfASearchAndClearingTheSearchStartsAFreshChoice() {
        signIn("1", "13800000001", "T001", "1");
        AudioListActivity library = start(AudioListActivity.class, D1);
        awaitNames(library, R.id.srv_audiofilelist_local, MORNING, NOTICE, BELL);
        // Row 0, MORNING, is ticked before the search. Clearing the search later throws this
        // choice away, so MORNING is never added.
        clickRow(library, R.id.srv_audiofilelist_local, 0);
        type(library, R.id.et_search, "铃声");
        awaitNames(library, R.id.srv_audiofilelist_local, BELL);
        click(library, R.id.cb_allselectmp3_local);
        assertTrue(checked(library, R.id.srv_audiofilelist_local, 0));

        // 清空搜索后重新选择：只添加之后选的
        click(library, R.id.img_cancle);
        awaitNames(library, R.id.srv_audiofilelist_local, MORNING, NOTICE, BELL);
        // After the search is cleared only row 2, BELL, is chosen; the server list becomes NOTICE,
        // which was already there, followed by BELL.
        clickRow(library, R.id.srv_audiofilelist_local, 2);
        click(library, R.id.btn_addplaylist);
        await(library::isFinishing);
        // Draining makes sure the add request has reached the server before the deviceplaylist
        // table is read.
        drain();
        List<String> added = new ArrayList<>();
        for (Map<String, String> song : server.where("deviceplaylist", "deviceId", D1)) {
            added.add(song.get("mp3Name"));
        }
        assertEquals(Arrays.asList(NOTICE, BELL), added);
    }

    @Test
    public void titleBarOpensTheLibraryAndAddedSongsShowInThePlayList() {
        signIn("1", "13800000001", "T001", "1");
        AudioPlayActivity play = start(AudioPlayActivity.class, D1);
        awaitNames(play, R.id.srv_audioplaylist, NOTICE);
        ((ViewGroup) play.findViewById(R.id.audio_titlebar)).getChildAt(2).performClick();
        Intent opened = nextStarted(play);
        assertEquals(AudioListActivity.class.getName(), opened.getComponent().getClassName());

        AudioListActivity library = Robolectric.buildActivity(AudioListActivity.class, opened).setup().get();
        awaitNames(library, R.id.srv_audiofilelist_local, MORNING, NOTICE, BELL);
        clickRow(library, R.id.srv_audiofilelist_local, 0);
        clickRow(library, R.id.srv_audiofilelist_local, 2);
        click(library, R.id.btn_addplaylist);
        // Three rows for D1 means MORNING and BELL were added to the existing NOTICE.
        await(() -> library.isFinishing() && server.where("deviceplaylist", "deviceId", D1).size() == 3);

        // A cancelled result is enough for the play screen to reload and show all three songs.
        shadowOf(play).receiveResult(opened, Activity.RESULT_CANCELED, null);
        await(() -> names(play, R.id.srv_audioplaylist).containsAll(Arrays.asList(MORNING, NOTICE, BELL))
                && names(play, R.id.srv_audioplaylist).size() == 3);
    }

    @Test
    public void playStartsTheChosenSongsOnTheDevicesAndStopStopsThem() {
        signIn("1", "13800000001", "T001", "1");
        AudioPlayActivity play = start(AudioPlayActivity.class, D1, D2);
        awaitNames(play, R.id.srv_audioplaylist, MORNING, NOTICE, BELL);
        click(play, R.id.btn_audioPlay);
        // With nothing chosen, play is refused at once with a toast and no request is sent.
        assertEquals("请选择要播放的歌曲！", ShadowToast.getTextOfLatestToast());

        clickRow(play, R.id.srv_audioplaylist, 0);
        clickRow(play, R.id.srv_audioplaylist, 2);
        click(play, R.id.btn_audioPlay);
        // One log row per device, two in all; each lists the chosen songs in the format the test
        // expects, song 1 then song 3.
        await(() -> server.where("log", "log_type", "1").size() == 2);
        String base = server.baseUrl();
        for (Map<String, String> log : server.where("log", "log_type", "1")) {
            assertEquals("10;" + base + "/files/seed/audio1.mp3,30;" + base + "/files/seed/audio3.mp3,", log.get("audio_url"));
        }
        assertEquals("3", server.first("devices", "device_uid", D1).get("device_currentstatus"));
        assertEquals("3", server.first("devices", "device_uid", D2).get("device_currentstatus"));
        // The play button stays disabled while the devices are playing.
        assertFalse(play.findViewById(R.id.btn_audioPlay).isEnabled());
        // 请求按执行的先后逐个发出：排在后面的一个请求回来时，先清空再勾上的两步都已到达
        drain();
        List<String> ticked = new ArrayList<>();
        for (Map<String, String> song : server.where("userplaylist", "user_id", "1")) {
            if ("1".equals(song.get("mp3IsCheck"))) {
                ticked.add(song.get("mp3Id"));
            }
        }
        // In user 1's play list on the server, only songs 1 and 3 are left ticked.
        assertEquals(Arrays.asList("1", "3"), ticked);

        click(play, R.id.btn_audioStop);
        await(() -> "1".equals(server.first("devices", "device_uid", D1).get("device_currentstatus"))
                && "1".equals(server.first("devices", "device_uid", D2).get("device_currentstatus")));
        // Stop returns both devices to status "1" and enables play again.
        assertTrue(play.findViewById(R.id.btn_audioPlay).isEnabled());
    }

    @Test
    public void swipeDeletesOneSongAndTheBatchButtonTheChosenOnes() {
        signIn("1", "13800000001", "T001", "1");
        AudioPlayActivity one = start(AudioPlayActivity.class, D1);
        awaitNames(one, R.id.srv_audioplaylist, NOTICE);
        // The single swipe delete on the one-device list removes NOTICE from D1's server play list
        // as well as from the screen.
        rightMenu(one, R.id.srv_audioplaylist, 0).getChildAt(0).performClick();
        awaitNames(one, R.id.srv_audioplaylist);
        assertTrue(server.where("deviceplaylist", "deviceId", D1).isEmpty());

        AudioPlayActivity two = start(AudioPlayActivity.class, D1, D2);
        awaitNames(two, R.id.srv_audioplaylist, MORNING, NOTICE, BELL);
        // Batch delete with nothing chosen is refused with a toast.
        click(two, R.id.btn_delete_batchmp3);
        assertEquals("请选择要删除的音乐", ShadowToast.getTextOfLatestToast());
        clickRow(two, R.id.srv_audioplaylist, 0);
        clickRow(two, R.id.srv_audioplaylist, 2);
        click(two, R.id.btn_delete_batchmp3);
        // Rows 0 and 2 are deleted, which leaves NOTICE.
        awaitNames(two, R.id.srv_audioplaylist, NOTICE);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    /** 选择文件：文件选择器返回 file:// Uri */
    private static void pickFile(Activity activity, int uploadButton, File file) {
        click(activity, uploadButton);
        Intent picker = nextStarted(activity);
        // The upload button opens an ACTION_GET_CONTENT chooser, which is answered with a file
        // Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void uploadedMp3ShowsProgressAndJoinsTheLibrary() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        AudioListActivity library = start(AudioListActivity.class, D1);
        awaitNames(library, R.id.srv_audiofilelist_local, MORNING, NOTICE, BELL);
        File song = new File(Files.createTempDirectory("music").toFile(), "新歌.mp3");
        // The file holds 200000 zero bytes, the size the server must record.
        Files.write(song.toPath(), new byte[200000]);
        pickFile(library, R.id.btn_uploadfile_local, song);

        // 逐个运行主线程消息，记下进度条走过的值
        ProgressBar bar = library.findViewById(R.id.upload_progressbar);
        List<Integer> seen = new ArrayList<>();
        // Main-thread messages run one at a time for up to 10 seconds, recording the progress bar
        // after each. When the queue is empty, the loop sleeps briefly so the background upload
        // can post more messages.
        long end = System.currentTimeMillis() + 10000;
        while (!"音乐上传成功！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen.add(bar.getProgress());
            }
        }
        assertEquals("音乐上传成功！", ShadowToast.getTextOfLatestToast());
        // At least one value strictly between 0 and 100 proves that progress was reported part
        // way; the message shows every value seen.
        assertTrue(seen.toString(), seen.stream().anyMatch(p -> p > 0 && p < 100));
        awaitNames(library, R.id.srv_audiofilelist_local, MORNING, NOTICE, BELL, "新歌.mp3");
        Map<String, String> row = server.first("audio", "src_name", "新歌.mp3");
        // The audio row belongs to user 1 and records the full 200000 bytes.
        assertEquals("1", row.get("user_id"));
        assertEquals("200000", row.get("src_size"));
    }

    @Test
    public void uploadRefusesAFileThatIsNotMp3() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        AudioListActivity library = start(AudioListActivity.class, D1);
        File text = File.createTempFile("notes", ".txt");
        pickFile(library, R.id.btn_uploadfile_local, text);
        // A .txt file is refused by its format before any upload, so the files table stays empty.
        awaitToast("请选择mp3文件格式！");
        assertTrue(server.rows("files").isEmpty());
    }

    @Test
    public void swipeDeletesTheUsersOwnSongFromTheLibraryButSystemSongsHaveNoMenu() {
        // 用户 2 的音乐库：第一行是系统音乐，第二行是自己的
        signIn("2", "13800000002", "T001", "0");
        AudioListActivity library = start(AudioListActivity.class, "8600000000000005");
        awaitNames(library, R.id.srv_audiofilelist_local, BELL, "车间提示.mp3");
        // The system song's swipe menu has no buttons, so it cannot be deleted.
        assertEquals(0, rightMenu(library, R.id.srv_audiofilelist_local, 0).getChildCount());
        // The user's own song in row 1 can be deleted, which leaves only the system song.
        rightMenu(library, R.id.srv_audiofilelist_local, 1).getChildAt(0).performClick();
        awaitNames(library, R.id.srv_audiofilelist_local, BELL);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }
}
