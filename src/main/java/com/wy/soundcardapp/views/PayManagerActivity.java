/*
 * Shows a three-entry grid of payment functions and opens the matching screen when one is tapped.
 * onCreate makes the title bar's left button finish the screen, then initData fills dataList with
 * one map per entry, holding an icon resource under "img" and a label under "text", and
 * initFuncButton binds those maps to the grid through a SimpleAdapter. A tap reads the tapped
 * entry's label back out of dataList and dispatches on it. The two fee entries both open
 * PayDeviceActivity and differ only in the payType extra, while the record entry opens
 * PayRecordActivity.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayManagerActivity extends AppCompatActivity {
    private GridView gridView;
    private String[] strings;
    private SimpleAdapter adapter;
    private List<Map<String, Object>> dataList;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paymanager);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar tb_paymanager = findViewById(R.id.paymanager_titlebar);
        tb_paymanager.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });
        gridView = findViewById(R.id.gridview);
        // initData must run before initFuncButton, since the adapter is built over dataList and a
        // null list would leave the grid with nothing to bind.
        initData();
        initFuncButton();
    }

    private void initData() {
        int[] imgFunction = {R.mipmap.card_pay, R.mipmap.space_pay, R.mipmap.pay_record};
        String[] function = {"流量费", "空间服务费", "缴费记录"};
        dataList = new ArrayList<Map<String, Object>>();
        // The bound 3 must match the length of both arrays, because entry i pairs imgFunction[i]
        // with function[i].
        for (int i = 0; i < 3; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("img", imgFunction[i]);
            map.put("text", function[i]);
            dataList.add(map);
        }
    }

    private void initFuncButton() {
        String[] from = {"img", "text"};
        adapter = new SimpleAdapter(PayManagerActivity.this, dataList,
                R.layout.gridview_item_home, from, new int[]{R.id.img, R.id.text});
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by label text, not by position, so renaming a label in initData
                // without changing the matching string here leaves that entry doing nothing.
                String text = dataList.get(position).get("text").toString();
                if (text.equals("流量费")) {
                    toCardPayActivity();
                } else if (text.equals("空间服务费")) {
                    toSpacePayActivity();
                } else if (text.equals("缴费记录")) {
                    toPayRecordActivity();
                }
            }
        });
    }

    private void toCardPayActivity() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // PayDeviceActivity learns which fee entry was tapped only through this extra: "1" here,
        // and "2" from toSpacePayActivity.
        bundle.putString("payType", "1");
        intent.putExtras(bundle);
        intent.setClass(PayManagerActivity.this, PayDeviceActivity.class);
        startActivityForResult(intent, 1);
    }

    private void toSpacePayActivity() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("payType", "2");
        intent.putExtras(bundle);
        intent.setClass(PayManagerActivity.this, PayDeviceActivity.class);
        startActivityForResult(intent, 1);
    }

    private void toPayRecordActivity() {
        Intent intent = new Intent();
        intent.setClass(PayManagerActivity.this, PayRecordActivity.class);
        startActivityForResult(intent, 1);
    }
}
