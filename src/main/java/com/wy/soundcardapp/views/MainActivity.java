package com.wy.soundcardapp.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    /**
     * 切换标签，显示对应的碎片
     */
    private void showTab(int index) {
        if (index == currentTab) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? getResources().getColor(R.color.colorBlue) : Color.GRAY);
        }
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
        }
        if (fragments[index] != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragments[index]).commit();
        } else {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commit();
            }
        }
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
            case 3:
                return new FragmentMe();
            default:
                return null;
        }
    }
}
