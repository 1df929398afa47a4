/*
 * Hosts five log tabs over one fragment container. Index i in the tabs array maps to a fragment in
 * createFragment. Showing a tab recolours every label, blue for the chosen one and grey for the
 * rest. It then replaces the container with a newly built fragment, so each switch starts from a
 * fresh instance and no earlier tab state is kept. The first tab is shown on create.
 */
package com.wy.soundcardapp.views;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.fragments.FragmentAudioPlayLog;
import com.wy.soundcardapp.fragments.FragmentRealTimeAudioLog;
import com.wy.soundcardapp.fragments.FragmentRecordAudioLog;
import com.wy.soundcardapp.fragments.FragmentTextAudioLog;
import com.wy.soundcardapp.fragments.FragmentTimingLog;
import com.wy.soundcardapp.utils.StatusBarUtil;

/**
 * 操作日志：五个标签（音乐播放、实时喊话、录音、文字转语音、定时任务，日志类型 1 至 5），共用一个碎片容器
 */
public class DeviceOperaLogActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The order in this array is the tab index used by showTab and createFragment. Index 0 is
     * tab_audioplaylog, which matches the default case.
     */
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceoperalog);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.deviceoperalog_titlebar);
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
        tabs = new TextView[]{findViewById(R.id.tab_audioplaylog), findViewById(R.id.tab_realtimelog),
                findViewById(R.id.tab_recordaudiolog), findViewById(R.id.tab_textaudiolog), findViewById(R.id.tab_timinglog)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        // This runs on every create, including after a configuration change, so the first tab is
        // shown again each time.
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // Tabs are matched by identity, and tapping the tab already shown still rebuilds its
            // fragment.
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    /**
     * 切换标签，显示对应的日志碎片
     */
    private void showTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? getResources().getColor(R.color.colorBlue) : Color.GRAY);
        }
        // replace removes whatever fragment is in the container before adding the new one. commit
        // is asynchronous, so the swap happens on a later pass of the main thread.
        getSupportFragmentManager().beginTransaction().replace(R.id.deviceoperalog_container, createFragment(index)).commit();
    }

    /**
     * 每个标签的日志碎片
     */
    private Fragment createFragment(int index) {
        switch (index) {
            case 1:
                return new FragmentRealTimeAudioLog();
            case 2:
                return new FragmentRecordAudioLog();
            case 3:
                return new FragmentTextAudioLog();
            case 4:
                return new FragmentTimingLog();
            // Index 0 and any index outside 1 to 4 fall through to FragmentAudioPlayLog.
            default:
                return new FragmentAudioPlayLog();
        }
    }
}
