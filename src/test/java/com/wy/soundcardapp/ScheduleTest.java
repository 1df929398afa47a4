/*
 * Exercises the schedule tab and the music picker under Robolectric. The static helpers read the
 * RecyclerView rows that are currently laid out, find a row by its name text, toggle a library
 * entry by clicking its row, and fire a pull-to-refresh directly. UserGroupTest imports awaitView,
 * names and rowOf. The first test walks the tab through add, list, delete and refresh, handing
 * results between separately built activities by hand. The second checks how the picker numbers
 * selections as they are ticked, unticked, filtered and cleared.
 */
package com.wy.soundcardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.views.AddTimingActivity;
import com.wy.soundcardapp.views.AudioScheduleActivity;
import com.wy.soundcardapp.views.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * 定时任务页：列表、添加（名称、时间、星期、按顺序选择的音乐）、删除、下拉刷新
 */
@Config(qualifiers = "h1200dp")
public class ScheduleTest extends AppTestBase {

    /** 等到页面上出现该控件 */
    static <T extends View> T awaitView(Activity activity, int id) {
        // findViewById returns null until the view is inflated, for example after a tab switch, so
        // this polls before returning the view.
        await(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** 列表中显示的定时名称 */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads only the child views currently attached, so rows scrolled off screen are left out;
        // rows without the name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_schedulename);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** 显示该名称的行 */
    static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_schedulename);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row shows the name, instead of returning null.
        throw new AssertionError("no row " + name);
    }

    /** 在音乐库列表中点选该音乐 */
    static void pickMusic(RecyclerView library, String name) {
        // Polls until the entry is laid out, then clicks the row holding the name text once.
        // Calling it again with the same name therefore unticks the entry.
        await(() -> {
            for (int i = 0; i < library.getChildCount(); i++) {
                TextView text = library.getChildAt(i).findViewById(R.id.tv_mp3filename);
                if (text != null && text.getText().toString().equals(name)) {
                    ((View) text.getParent()).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /** 下拉刷新：触发刷新组件的监听（其动画不在测试中运行），走过列表的一秒延迟 */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener sits in a private field, so it is read by reflection and called straight
        // away.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Advances the main looper clock by one second, so the delayed reload runs before the
        // caller's await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void schedulesTabAddsListsDeletesAndRefreshes() throws Exception {
        signIn("1", "13800000001", "T001", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_timing);
        RecyclerView list = awaitView(main, R.id.srv_schedulelist);
        // The three seeded schedules for user 1 must appear in this order.
        await(() -> names(list).equals(List.of("早操音乐", "下班提醒", "午休铃声")));

        // 标题栏右边的"添加"
        ((TitleBar) main.findViewById(R.id.timing_titlebar)).getChildAt(2).performClick();
        // The tab's activity starts the add screen; the test then builds that screen here from the
        // captured intent.
        Intent addIntent = nextStarted(main);
        AddTimingActivity add = Robolectric.buildActivity(AddTimingActivity.class, addIntent).setup().get();
        type(add, R.id.et_timingname, "课间操");
        TimePicker time = add.findViewById(R.id.tp_starttime);
        time.setCurrentHour(9);
        time.setCurrentMinute(5);
        // Boxes 1 and 3 set the first and third of the seven week characters, which are stored as
        // 1010000.
        click(add, R.id.cb_week1);
        click(add, R.id.cb_week3);
        click(add, R.id.btn_selectmusic);
        Intent pick = nextStarted(add);
        assertEquals(AudioScheduleActivity.class.getName(), pick.getComponent().getClassName());
        // 在音乐库中先选安全通知，再选晨间音乐
        AudioScheduleActivity picker = Robolectric.buildActivity(AudioScheduleActivity.class, pick).setup().get();
        RecyclerView library = awaitView(picker, R.id.srv_audiofilelist_localschedule);
        // Picked in this order, the music ids are stored as 2,1 and the label numbers the two
        // files 1 and 2.
        pickMusic(library, "安全通知.mp3");
        pickMusic(library, "晨间音乐.mp3");
        click(picker, R.id.btn_addschedule);
        // The picker was built apart from the add screen, so its result code and intent are
        // delivered to the add screen by hand.
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("1.安全通知.mp3 2.晨间音乐.mp3", ((TextView) add.findViewById(R.id.tv_selectmusic)).getText().toString());
        click(add, R.id.btn_savetiming);
        awaitToast("添加成功");
        assertTrue(add.isFinishing());
        Map<String, String> row = server.first("schedule", "scheduleName", "课间操");
        // Reads back the saved row: the start time 09:05 from the picker, the weeks, the music ids
        // in pick order, and status 0.
        assertEquals("09:05 1010000 2,1 0", row.get("startTime") + " " + row.get("weeks") + " " + row.get("mp3Id") + " " + row.get("status"));

        // 返回后列表重新加载，新定时显示出来
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, null);
        // Delivering RESULT_OK to the tab makes it reload, and the new schedule is listed last.
        await(() -> names(list).equals(List.of("早操音乐", "下班提醒", "午休铃声", "课间操")));

        // 行内删除按钮
        rowOf(list, "下班提醒").findViewById(R.id.btn_deletetiming).performClick();
        await(() -> names(list).equals(List.of("早操音乐", "午休铃声", "课间操")));
        // The delete also removes the server's row, not only the list entry.
        assertNull(server.first("schedule", "scheduleName", "下班提醒"));

        // 下拉刷新显示服务器上的新数据
        server.insert("schedule", StandInServer.row("userId", "1", "scheduleName", "晚间广播", "startTime", "19:00",
                "weeks", "0000011", "mp3Id", "1", "mp3Name", "晨间音乐.mp3", "status", "0"));
        // The refresh picks up the row that was inserted straight into the server.
        pull(main.findViewById(R.id.refreshTimeLayout));
        await(() -> names(list).contains("晚间广播"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void musicPickerNumbersItsPicksInOrderAndClearingTheSearchStartsAfresh() {
        signIn("1", "13800000001", "T001", "1");
        // Adds a fourth library entry for user 1, so the picker holds four files.
        server.insert("audio", StandInServer.row("id", "5", "src_name", "午间音乐.mp3", "src_address", server.baseUrl() + "/files/seed/audio1.mp3",
                "src_size", "16000", "play_timelength", "1", "is_del", "0", "is_SysMusic", "0", "user_id", "1"));
        Intent intent = new Intent(context(), AudioScheduleActivity.class).putExtra("deviceIdMap", new java.util.HashMap<String, String>());
        AudioScheduleActivity picker = Robolectric.buildActivity(AudioScheduleActivity.class, intent).setup().get();
        RecyclerView library = awaitView(picker, R.id.srv_audiofilelist_localschedule);
        // 点"添加"返回的选择：名称:序号，按选择的先后
        java.util.function.Supplier<String> chosen = () -> {
            // Each call presses add, reads the "data" map from the result, and lists each name
            // with its selection number in the map's iteration order.
            click(picker, R.id.btn_addschedule);
            StringBuilder text = new StringBuilder();
            for (com.wy.soundcardapp.beans.Mp3FileBean bean : ((Map<String, com.wy.soundcardapp.beans.Mp3FileBean>)
                    shadowOf(picker).getResultIntent().getSerializableExtra("data")).values()) {
                text.append(bean.getSrc_name()).append(':').append(bean.getSelectNum()).append(' ');
            }
            return text.toString().trim();
        };
        // 全选后取消一首再选回：它排在最后，序号接着
        click(picker, R.id.cb_allselectmp3_localschedule);
        // With all four ticked, unticking and reticking "安全通知.mp3" moves it behind the other
        // three, with number 4.
        pickMusic(library, "安全通知.mp3");
        pickMusic(library, "安全通知.mp3");
        assertEquals("晨间音乐.mp3:1 系统铃声.mp3:2 午间音乐.mp3:3 安全通知.mp3:4", chosen.get());

        // 全不选后选 A B C，取消 B，选 D，再取消 C：余下的依次为 1、2
        click(picker, R.id.cb_allselectmp3_localschedule);
        // Each name that appears twice is ticked and later unticked. Three picks, one untick, one
        // pick and one more untick leave two entries, renumbered 1 and 2 with no gap.
        for (String name : List.of("晨间音乐.mp3", "安全通知.mp3", "系统铃声.mp3", "安全通知.mp3", "午间音乐.mp3", "系统铃声.mp3")) {
            pickMusic(library, name);
        }
        assertEquals("晨间音乐.mp3:1 午间音乐.mp3:2", chosen.get());

        // 搜索出的短列表中选上再取消
        type(picker, R.id.et_searchschedule, "通知");
        // The search narrows the laid-out rows to the single matching file.
        await(() -> library.getChildCount() == 1);
        pickMusic(library, "安全通知.mp3");
        // A pick made in the filtered list continues the numbering at 3.
        assertEquals("晨间音乐.mp3:1 午间音乐.mp3:2 安全通知.mp3:3", chosen.get());
        pickMusic(library, "安全通知.mp3");

        // 清空搜索后重新开始选择
        click(picker, R.id.scheduleimg_cancle);
        // After the clear button the earlier picks are dropped, so the next pick gets 1.
        pickMusic(library, "系统铃声.mp3");
        assertEquals("系统铃声.mp3:1", chosen.get());
    }
}
