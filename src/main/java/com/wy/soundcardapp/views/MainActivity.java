/*
 * Hosts the four bottom tabs and swaps their fragments in one container. Each tab's TextView
 * forwards its click to onClick, which finds the tab's index and calls showTab. showTab hides the
 * previous fragment, creates the chosen one on first use through createFragment and recolours the
 * tabs. The shared state is fragments and currentTab, which starts at -1 so the first call,
 * showTab(0) from onCreate, has nothing to hide.
 */
package com.wy.soundcardapp.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.fragments.FragmentDevice;
import com.wy.soundcardapp.fragments.FragmentMe;
import com.wy.soundcardapp.fragments.FragmentTimingTask;
import com.wy.soundcardapp.fragments.FragmentUserGroup;
import com.wy.soundcardapp.utils.StatusBarUtil;

/**
 * 主页：底部四个标签（设备、分组、定时、我的），共用一个碎片容器
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView[] tabs;
    /**
     * One slot per tab, indexed like tabs; a slot stays null until that tab is first shown.
     */
    private final Fragment[] fragments = new Fragment[4];
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.initSystemBar(false, this);
        tabs = new TextView[]{findViewById(R.id.tab_device), findViewById(R.id.tab_group),
                findViewById(R.id.tab_timing), findViewById(R.id.tab_me)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        // Compares by reference against the four TextViews, so index i here is the same i used for
        // fragments and createFragment.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    /**
     * 切换标签，显示对应的碎片（每个碎片只添加一次，之后隐藏与显示，保留其界面）
     */
    private void showTab(int index) {
        // Tapping the active tab again returns before a transaction is begun, so nothing is hidden
        // or recreated.
        if (index == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0) {
            transaction.hide(fragments[currentTab]);
        }
        currentTab = index;
        for (int i = 0; i < tabs.length; i++) {
            // Only the selected index gets colorBlue; for example, showTab(2) makes tab 2 blue and
            // tabs 0, 1 and 3 gray.
            tabs[i].setTextColor(i == index ? getResources().getColor(R.color.colorBlue) : Color.GRAY);
        }
        // The fragment is added on its first visit and only shown afterwards, so it is built once
        // and keeps its views and state while other tabs are in front.
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            transaction.add(R.id.main_container, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        transaction.commit();
    }

    /**
     * 每个标签的碎片
     */
    private Fragment createFragment(int index) {
        switch (index) {
            case 0:
                return new FragmentDevice();
            case 1:
                return new FragmentUserGroup();
            case 2:
                return new FragmentTimingTask();
            // Index 3 and any other value outside 0 to 2 land here.
            default:
                return new FragmentMe();
        }
    }
}
