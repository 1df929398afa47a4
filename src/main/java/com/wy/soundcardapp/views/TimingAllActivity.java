/*
 * Shows two timing-list fragments under one title bar, with a tab for each, swapping them in
 * timing_container. Both fragments are built when the activity object is created. onClick maps a
 * tab view to its index. showTab then hides the old fragment, adds or shows the new one, recolours
 * the tabs, and asks the new fragment to reload if it registered through addListener.
 */
package com.wy.soundcardapp.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.fragments.FragmentTimingNoSend;
import com.wy.soundcardapp.fragments.FragmentTimingSend;
import com.wy.soundcardapp.utils.DataListener;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：定时（未发送、已发送两个标签，共用一个容器）
 * 两个片段从本页的 intent 中读取 "flag" 与 "deviceIdMap"，并通过 addListener 注册；
 * 切换回已注册的标签时调用其 reloadData() 刷新列表，以显示另一标签刚发送的定时。
 */
public class TimingAllActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView[] tabs;
    /**
     * Index 0 is the not-sent list and index 1 the sent list, matching the order of tabs.
     */
    private final Fragment[] fragments = {new FragmentTimingNoSend(), new FragmentTimingSend()};
    /**
     * Filled by the fragments through addListener; it starts empty, so reloads only happen for
     * fragments that have registered.
     */
    private final List<DataListener> listeners = new ArrayList<>();
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_all);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.timingall_titlebar);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {
            }

            @Override
            public void onRightClick(View v) {
            }
        });
        tabs = new TextView[]{findViewById(R.id.tab_timing_nosend), findViewById(R.id.tab_timing_send)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        showTab(0);
    }

    /**
     * 片段注册刷新监听
     */
    public void addListener(DataListener listener) {
        // The contains check stops duplicates, so a fragment that calls this more than once is
        // still reloaded only once per switch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    /**
     * 切换标签：隐藏当前片段，显示（或首次添加）选中的片段
     */
    private void showTab(int index) {
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(fragments[currentTab]);
        }
        // isAdded is checked instead of a null slot because both fragments exist from the start;
        // the first visit to tab 1 adds it, and later visits only show it.
        if (fragments[index].isAdded()) {
            transaction.show(fragments[index]);
        } else {
            transaction.add(R.id.timing_container, fragments[index]);
        }
        transaction.commit();
        currentTab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? getResources().getColor(R.color.colorBlue) : Color.GRAY);
        }
        // 切换回已注册的片段时刷新其列表
        for (DataListener listener : listeners) {
            // This runs after commit, which only schedules the transaction, so during the first
            // showTab(0) from onCreate the list is still empty and nothing reloads.
            if (listener == fragments[index]) {
                listener.reloadData();
            }
        }
    }
}
