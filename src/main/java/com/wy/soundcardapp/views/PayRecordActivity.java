/*
 * Lists the current user's payment orders fetched from the management server. onCreate sets up the
 * title bar, a vertical SwipeRecyclerView with a gray divider and a PayRecordListAdapter, then
 * calls loadPayRecordData; onResume calls it again. That method sends the user ID read from shared
 * preferences to the order query path. When the response arrives, parseRecordData turns its "data"
 * array into PayRecordBean objects that replace the adapter's contents. The adapter must exist
 * before the first load, because the callback hands its result straight to it.
 */
package com.wy.soundcardapp.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.PayRecordListAdapter;
import com.wy.soundcardapp.beans.PayRecordBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRecordActivity extends AppCompatActivity {

    SwipeRecyclerView srv_payrecordlist;
    private List<PayRecordBean> payRecordBeanList;
    private PayRecordListAdapter payRecordListAdapter;
    private RecyclerView.ItemDecoration itemDecorationAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获得当前Activity的屏幕方向,注意这里不是APP的屏幕方向
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_recordpay);
        } else {
            setContentView(R.layout.activity_recordpay);
        }
        StatusBarUtil.initSystemBar(false, this);
        TitleBar tb_recordpaylist = findViewById(R.id.precordpay_titlebar);
        tb_recordpaylist.setOnTitleBarListener(new OnTitleBarListener() {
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
        initSwipeRecyclerView();
        initAdapter();
        loadPayRecordData();
    }

    @Override
    public void onResume() {
        // Since onResume follows onCreate, the first display issues two requests, while each later
        // resume, such as returning from another screen, refreshes the list with one.
        loadPayRecordData();
        super.onResume();
    }

    private void initSwipeRecyclerView() {
        srv_payrecordlist = findViewById(R.id.srv_payrecordlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);  //使用竖向的线性布局
        srv_payrecordlist.setLayoutManager(layoutManager);

        //添加默认分隔线
        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray), 0, 5);
        // itemDecorationAt is null on the first call, so the divider is added; it then caches
        // decoration 0, which keeps a repeated call from stacking a second divider.
        if (itemDecorationAt == null)
            srv_payrecordlist.addItemDecoration(itemDecoration);
        if (srv_payrecordlist.getItemDecorationCount() > 0) {
            itemDecorationAt = srv_payrecordlist.getItemDecorationAt(0);
        }
    }

    private void initAdapter() {
        payRecordListAdapter = new PayRecordListAdapter(PayRecordActivity.this);
        srv_payrecordlist.setAdapter(payRecordListAdapter);    //设置适配器
    }

    private void loadPayRecordData() {
        String basePath = getResources().getString(R.string.basepath_manager);
        String recordPath = basePath + "wxsk/pay/alipay/getOrdersByUserId";
        //封装请求参数
        HashMap<String, String> param = new HashMap<>();
        //获取缓存文件中的用户ID
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        // The query is keyed on this stored user ID alone.
        param.put("userId", uid);

        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(param, new HttpCallbackListener() {
                @Override
                public void onFinish(String responseData) throws JSONException, InterruptedException {
                    payRecordBeanList = parseRecordData(responseData);
                    // The list assigned here replaces payRecordBeanList; if parsing failed,
                    // parseRecordData returns null and that null is what the adapter receives.
                    payRecordListAdapter.setData(payRecordBeanList);
                }

                // When the task reports an error nothing changes, leaving the records already
                // shown.
                @Override
                public void onError(Exception e) {

                }
            });
            dataAsyncTask.execute(recordPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object whose "data" entry is an array of orders, each with ten keys read as
     * strings: id, orderId, productId, productName, payAmount, status, userId, payType, timeLength
     * and createDate. For example, {"data":[{"id":"7",...}]} gives a one-element list and
     * "data":[] gives an empty list.
     */
    private List<PayRecordBean> parseRecordData(String jsonData) {
        try {
            List<PayRecordBean> payRecordBeanList = new ArrayList<PayRecordBean>();
            //解析JSON
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString reads the value as text and JSONArray parses it again, so "data" may be
            // either a nested array or a string holding one.
            String data = jsonObject.getString("data");
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                PayRecordBean payRecordBean = new PayRecordBean();
                JSONObject json = jsonArray.getJSONObject(i);
                // getString throws when a key is missing, so one incomplete element discards the
                // whole response and the method returns null rather than a partial list.
                payRecordBean.setId(json.getString("id"));
                payRecordBean.setOrderId(json.getString("orderId"));
                payRecordBean.setProductId(json.getString("productId"));
                payRecordBean.setProductName(json.getString("productName"));
                payRecordBean.setPayAmount(json.getString("payAmount"));
                payRecordBean.setStatus(json.getString("status"));
                payRecordBean.setUserId(json.getString("userId"));
                payRecordBean.setPayType(json.getString("payType"));
                payRecordBean.setTimeLength(json.getString("timeLength"));
                payRecordBean.setCreateDate(json.getString("createDate"));
                payRecordBeanList.add(payRecordBean);
            }
            return payRecordBeanList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
