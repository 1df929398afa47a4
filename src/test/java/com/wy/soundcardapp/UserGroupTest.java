/*
 * Tests the group tab and the screens its buttons start. The tab's tree lists the user, a lower
 * tenant and their devices. Helpers open the tab and wait for the tree, find controls inside the
 * group fragment, and click a tree row by its label. They also render a started intent as its
 * short class name plus its sorted device map, so it can be compared with the output of uids. The
 * control tests check which screen each button opens with the ticked devices, and the toast shown
 * when nothing is ticked. The timing tests move schedules between the unsent and sent tabs and
 * check the orders and logs written to the server.
 */
package com.wy.soundcardapp;

import static com.wy.soundcardapp.ScheduleTest.awaitView;
import static com.wy.soundcardapp.ScheduleTest.names;
import static com.wy.soundcardapp.ScheduleTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wy.soundcardapp.views.AudioPlayActivity;
import com.wy.soundcardapp.views.MainActivity;
import com.wy.soundcardapp.views.RealAudioPlayActivity;
import com.wy.soundcardapp.views.SoundRecordPlayActivity;
import com.wy.soundcardapp.views.SwitchActivity;
import com.wy.soundcardapp.views.TextToAudioActivity;
import com.wy.soundcardapp.views.TimingAllActivity;
import com.wy.soundcardapp.widgets.TreeListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * 分组页：用户、下级租户与设备的树，勾选设备打开各控制页；定时（未发送、已发送）
 */
@Config(qualifiers = "h1200dp")
public class UserGroupTest extends AppTestBase {

    /** 登录后打开分组页，等到树显示（创建与恢复时各请求一次，取后到的那棵） */
    private static MainActivity openGroups() throws InterruptedException {
        signIn("1", "13800000001", "T001", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_group);
        ViewGroup container = awaitView(main, R.id.main_relative_layout);
        // The tree is the container's first child, and it counts as shown once it has rows.
        await(() -> container.getChildCount() > 0 && ((ViewGroup) container.getChildAt(0)).getChildCount() > 0);
        // A real wait followed by draining the main looper lets the later tree reply replace the
        // first one before the test reads it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** 分组页上的控件（设备页只是隐藏着，有同 id 的按钮） */
    private static View groupView(MainActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getView().findViewById(id);
    }

    private static TreeListView tree(MainActivity main) {
        // Relies on the tree being the container's first child, which openGroups waits for.
        return (TreeListView) ((ViewGroup) main.findViewById(R.id.main_relative_layout)).getChildAt(0);
    }

    /** 点击显示该文字的一行 */
    private static void tick(TreeListView tree, String text) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) tree.getChildAt(i);
            // Child 1 of each tree row holds its label; only attached rows are searched.
            if (((TextView) row.getChildAt(1)).getText().toString().equals(text)) {
                int position = tree.getPositionForView(row);
                tree.performItemClick(row, position, position);
                // Draining the main looper lets the tick update the tree and the selection before
                // the next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** 打开的页面及带去的设备（排序后） */
    private static String opened(Intent intent) {
        Map<String, String> devices = (HashMap<String, String>) intent.getSerializableExtra("deviceIdMap");
        // Copying into a TreeMap sorts the devices by id, so the string does not depend on HashMap
        // order.
        return intent.getComponent().getShortClassName() + " " + new TreeMap<>(devices);
    }

    private static String uids(int... ids) {
        Map<String, String> devices = new TreeMap<>();
        for (int id : ids) {
            devices.put("860000000000000" + id, "127.0.0.1");
        }
        return devices.toString();
    }

    @Test
    public void groupTreeOpensEachControlScreenWithTheTickedDevices() throws InterruptedException {
        MainActivity main = openGroups();
        TreeListView tree = tree(main);
        assertEquals("(2)", ((TextView) main.findViewById(R.id.tv_usercounts)).getText().toString());
        // The tree shows ten rows and the user-count label reads (2).
        assertEquals(10, tree.getCount());

        groupView(main, R.id.btn_mp3).performClick();
        awaitToast("请选择要控制的设备！");
        // With nothing ticked, the button only shows a toast and no activity is started.
        assertNull(nextStarted(main));

        // 勾选下级租户即勾选其设备
        tick(tree, "果园合作社（13800000003）");
        tick(tree, "车间广播");
        groupView(main, R.id.btn_mp3).performClick();
        // The two ticks together send devices 5 and 6.
        assertEquals(".views.AudioPlayActivity " + uids(5, 6), opened(nextStarted(main)));

        CheckBox all = (CheckBox) groupView(main, R.id.cb_allselect_device);
        all.performClick();
        // The select-all box switches its own label between 全选 and 取消全选.
        assertEquals("取消全选", all.getText().toString());
        String allDevices = uids(1, 2, 3, 4, 5, 6);
        groupView(main, R.id.btn_realaudio).performClick();
        assertEquals(".views.RealAudioPlayActivity " + allDevices, opened(nextStarted(main)));
        groupView(main, R.id.btn_soundaudio).performClick();
        assertEquals(".views.SoundRecordPlayActivity " + allDevices, opened(nextStarted(main)));
        groupView(main, R.id.btn_texttoaudio).performClick();
        assertEquals(".views.TextToAudioActivity " + allDevices, opened(nextStarted(main)));
        // 开关：进度框走完约三秒后打开
        groupView(main, R.id.btn_switch).performClick();
        // A one-slot array lets the polling lambda keep the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(main)) != null);
        assertEquals(".views.SwitchActivity " + allDevices, opened(next[0]));

        // Clicking again clears every tick and restores the label, so the next button shows the
        // toast again.
        all.performClick();
        assertEquals("全选", all.getText().toString());
        groupView(main, R.id.btn_texttoaudio).performClick();
        awaitToast("请选择要控制的设备！");
    }

    /** 分组的回复到来之前点全选与按钮：提示选择设备 */
    @Test
    public void buttonsBeforeTheTreeArrivesAskForDevices() {
        signIn("1", "13800000001", "T001", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_group);
        // Running the pending transactions creates the fragment view before the tree reply
        // arrives, so the clicks land on a tab with no devices.
        main.getSupportFragmentManager().executePendingTransactions();
        groupView(main, R.id.cb_allselect_device).performClick();
        groupView(main, R.id.btn_mp3).performClick();
        awaitToast("请选择要控制的设备！");
    }

    /** 开关的进度框未走完就离开分组页：进度框照常关闭，不再打开开关页 */
    @Test
    public void leavingDuringTheSwitchWaitOpensNothing() throws InterruptedException {
        MainActivity main = openGroups();
        tick(tree(main), "大门广播");
        groupView(main, R.id.btn_switch).performClick();
        FragmentManager fragments = main.getSupportFragmentManager();
        // Removes the group fragment at once, while the progress dialog is still counting down.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_container)).commitNow();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted(main));
    }

    /** 已发送、未发送两个片段各自的定时列表 */
    private static RecyclerView timingList(TimingAllActivity timing, int tab) {
        // Fragment 0 is the unsent tab and fragment 1 the sent tab; this waits until the wanted
        // one has been added.
        await(() -> timing.getSupportFragmentManager().getFragments().size() > tab);
        return timing.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.srv_timinglist);
    }

    /**
     * The first child of the swipe_right area is the delete action; clicking it skips the swipe
     * gesture.
     */
    private static void swipeDelete(View row) {
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();
    }

    @Test
    public void timingSendsSchedulesToTheSentTabAndDeletes() throws InterruptedException {
        MainActivity main = openGroups();
        tick(tree(main), "大门广播");
        tick(tree(main), "操场喇叭");
        groupView(main, R.id.btn_operalog).performClick();
        Intent intent = nextStarted(main);
        // 定时按设备id发送：带去的值也是设备id
        String sentTo = "[8600000000000001, 8600000000000002]";
        // Here the keys and values are both device ids, unlike the address values built by uids.
        assertEquals(".views.TimingAllActivity {8600000000000001=8600000000000001, 8600000000000002=8600000000000002}", opened(intent));
        assertEquals("1", intent.getStringExtra("flag"));

        TimingAllActivity timing = Robolectric.buildActivity(TimingAllActivity.class, intent).setup().get();
        RecyclerView noSend = timingList(timing, 0);
        // For user 1, only schedules 2 and 3 are unsent; schedule 1 already sits on the sent tab.
        await(() -> names(noSend).equals(List.of("下班提醒", "午休铃声")));
        View noSendPage = timing.getSupportFragmentManager().getFragments().get(0).getView();
        noSendPage.findViewById(R.id.btn_sendtiming).performClick();
        awaitToast("请选择定时任务！");

        // 未发送的定时侧滑删除：只删记录
        swipeDelete(rowOf(noSend, "午休铃声"));
        await(() -> names(noSend).equals(List.of("下班提醒")));
        // Deleting an unsent schedule removes row 3 and writes no timing order.
        assertNull(server.first("schedule", "id", "3"));
        assertTrue(server.rows("timingorders").isEmpty());

        // 勾选并发送：移到已发送
        ((ViewGroup) rowOf(noSend, "下班提醒").findViewById(R.id.swipe_content)).getChildAt(0).performClick();
        // The tick goes through the row's content area, and the test waits until the checkbox
        // shows it.
        await(() -> ((CheckBox) rowOf(noSend, "下班提醒").findViewById(R.id.check_schedulebox)).isChecked());
        noSendPage.findViewById(R.id.btn_sendtiming).performClick();
        awaitToast("定时指令已发送");
        // Sending sets the schedule's status to 1 and stores a send order for both ticked devices.
        assertEquals("1", server.first("schedule", "id", "2").get("status"));
        // sorted removes any dependence on the order in which the device ids were stored.
        assertEquals(sentTo, sorted(server.where("timingorders", "order", "send").get(0).get("deviceIds")));
        List<Map<String, String>> timingLogs = server.where("log", "log_type", "5");
        // Four log entries of type 5 exist after sending, and the last one names this schedule.
        assertEquals(4, timingLogs.size());
        assertEquals("定时任务：下班提醒", timingLogs.get(3).get("log_txt"));
        click(timing, R.id.tab_timing_send);
        RecyclerView sent = timingList(timing, 1);
        await(() -> names(sent).equals(List.of("早操音乐", "下班提醒")));
        click(timing, R.id.tab_timing_nosend);
        // Once sent, the schedule leaves the unsent tab empty and joins 早操音乐 on the sent tab.
        await(() -> names(noSend).isEmpty());

        // 已发送的定时侧滑删除：先通知设备，再删记录
        click(timing, R.id.tab_timing_send);
        swipeDelete(rowOf(sent, "早操音乐"));
        await(() -> names(sent).equals(List.of("下班提醒")));
        // Deleting a sent schedule removes row 1 and also writes a delete order addressed to the
        // same devices.
        assertNull(server.first("schedule", "id", "1"));
        Map<String, String> order = server.where("timingorders", "order", "delete").get(0);
        assertEquals(sentTo, sorted(order.get("deviceIds")));
        // 音乐id与发送时一样只补一个"0"
        assertEquals("1111100-07:30-01-128000", order.get("data"));
    }

    /** 勾选后列表重新加载（侧滑删除了所勾选的定时）：旧的勾选不再发送 */
    @Test
    public void timingReloadForgetsTheEarlierTicks() {
        signIn("1", "13800000001", "T001", "1");
        // Opens the timing screen directly, with the kind of device map the group tab passes.
        Intent intent = new Intent(context(), TimingAllActivity.class)
                .putExtra("deviceIdMap", new HashMap<>(Map.of("8600000000000001", "8600000000000001", "8600000000000002", "8600000000000002")))
                .putExtra("flag", "1");
        TimingAllActivity timing = Robolectric.buildActivity(TimingAllActivity.class, intent).setup().get();
        RecyclerView noSend = timingList(timing, 0);
        await(() -> names(noSend).equals(List.of("下班提醒", "午休铃声")));
        ((ViewGroup) rowOf(noSend, "午休铃声").findViewById(R.id.swipe_content)).getChildAt(0).performClick();
        await(() -> ((CheckBox) rowOf(noSend, "午休铃声").findViewById(R.id.check_schedulebox)).isChecked());
        // Deletes the very row that was ticked, which makes the list reload.
        swipeDelete(rowOf(noSend, "午休铃声"));
        await(() -> names(noSend).equals(List.of("下班提醒")));
        // The earlier tick must not be sent: only the no-selection toast shows, and no order is
        // written.
        timing.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.btn_sendtiming).performClick();
        awaitToast("请选择定时任务！");
        assertTrue(server.rows("timingorders").isEmpty());
    }

    private static String sorted(String deviceIds) {
        // splitIds breaks the stored id string apart and the TreeSet sorts the parts, giving the
        // "[a, b]" form used by sentTo.
        return new TreeSet<>(StandInServer.splitIds(deviceIds)).toString();
    }
}
