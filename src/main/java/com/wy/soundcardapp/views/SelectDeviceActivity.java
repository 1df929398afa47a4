/*
 * Shows the user's devices in a pull-to-refresh list, lets the user tick several, and hands the
 * chosen DeviceBean list back to the caller. Lists come from two server endpoints: the full status
 * list, and a name search sent on every keystroke. parseDeviceData turns either reply into beans
 * that replace deviceBeanList and the adapter's data. Selection lives in step across positions, a
 * set of ticked row indexes stored with each key mapped to itself (ticking rows 0 and 2 gives
 * {0=0, 2=2}), and deviceIdMap, the map the adapter derives from it. The bottom checkbox's label
 * text, "全选" or "取消全选", itself serves as the flag for whether everything is selected.
 */
package com.wy.soundcardapp.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.SelectDeviceListAdapter;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    // 底部全选的checkbox
    private CheckBox cb_select_device;
    // 已选中的设备ID
    private Map<String, String> deviceIdMap = new HashMap<String, String>();
    // 集合的选中位置
    private Map<Integer, Integer> positions = new HashMap<>();

    private TextView tv_selectdevicecount;

    // 下拉刷新
    private SwipeRefreshLayout mRefreshLayout;
    // 列表
    private SwipeRecyclerView swipeRecyclerView;
    // 列表的适配器
    private SelectDeviceListAdapter selectDeviceListAdapter;
    /**
     * Reassigned, not mutated, on each load; its size is the total that the selection counts are
     * compared against to decide whether every row is ticked.
     */
    private List<DeviceBean> deviceBeanList = new ArrayList<DeviceBean>();

    // 设备状态
    private Map<String, String> deviceStatusMap = new HashMap<String, String>();

    // 进度对话框
    private ProgressDialog mDialog;
    private ImageView img_selectdevice_cancel;
    private EditText et_selectdevice_search;

    // 创建本Activity的Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 sets the dialog's progress from arg1; message 1 posts mCloseDialog, so the
            // dismissal runs later from this handler's queue instead of inside handleMessage.
            if (msg.what == 0) {
                // 0号消息，更新进度
                mDialog.setProgress(msg.arg1);
            } else if (msg.what == 1) {
                // 1号消息，关闭对话框
                this.post(mCloseDialog);
            }
        }
    };

    // 关闭对话框内部类，实现具体的关闭
    private Runnable mCloseDialog = new Runnable() {
        @Override
        public void run() {
            // Dismissing only while showing makes a repeated close message harmless.
            if (mDialog.isShowing()) {
                mDialog.dismiss(); // 如果对话框正在显示，就关闭对话框
            }
        }
    };

    // 加载更多
    int loadMoreCount = 1;
    // 加载更多监听
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first load-more trigger only finishes the footer with both flags false
                    // and moves loadMoreCount to 2. Every later trigger, after the same 1-second
                    // delay, passes true as the second flag and reloads the whole list rather than
                    // appending a page.
                    if (loadMoreCount == 1) {
                        swipeRecyclerView.loadMoreFinish(false, false);
                        loadMoreCount++;
                    } else {
                        swipeRecyclerView.loadMoreFinish(false, true);
                        // 加载
                        loadDeviceOnLineData();
                    }
                }
            }, 1000);
        }
    };

    // 刷新监听
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After a 1-second delay the spinner is stopped before the reload is sent, so
                    // it does not wait for the response.
                    mRefreshLayout.setRefreshing(false);

                    loadDeviceOnLineData();
                }
            }, 1000);
        }
    };

    // 列表的多选监听
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Clicking any row while everything is selected first drops the select-all label and
            // shows (0); the real count is recomputed below from positions.
            if (cb_select_device.getText().toString().trim().equals("取消全选")) {
                cb_select_device.setText("全选");
                tv_selectdevicecount.setText("(" + 0 + ")");
                //取消CheckBox的全选状态
                cb_select_device.setChecked(false);
                cb_select_device.setTextColor(getResources().getColor(R.color.colorBlack));
            }

            if (positions.size() > 0) {
                // Toggle: a row already in positions is removed, otherwise it is added; get
                // returns null for absent rows, and the null check guards that before unboxing.
                if (positions.get(position) != null && positions.get(position) == position) {
                    positions.remove(position);
                } else {
                    positions.put(position, position);
                }
            } else {
                positions.put(position, position);
            }

            // The adapter builds the selected id map from positions, and its size becomes the
            // displayed count.
            deviceIdMap = selectDeviceListAdapter.multipleSelect(positions);
            tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");

            // With 3 devices, ticking rows 0, 1 and 2 gives size 3, so the checkbox turns to
            // "取消全选" in blue; clicking row 1 again leaves 2 < 3, and the next block reverts it to
            // "全选" in black.
            if (positions.size() == deviceBeanList.size()) {
                cb_select_device.setChecked(true);
                cb_select_device.setText("取消全选");
                cb_select_device.setTextColor(getResources().getColor(R.color.colorBlue));
            }

            if (positions.size() < deviceBeanList.size()) {
                cb_select_device.setChecked(false);
                cb_select_device.setText("全选");
                tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");
                cb_select_device.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup below runs in an order later calls depend on: initSwipeRecyclerView must find
        // the list before initAdapter attaches to it, and the adapter must exist before
        // loadDeviceOnLineData, whose callback hands it the parsed list.
        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        // Each orientation has its own layout, and both must provide every id used in this class.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_selectdevice_horizontal);
        } else {
            setContentView(R.layout.activity_selectdevice);
        }

        // 标题栏，左侧返回关闭当前activity
        TitleBar titleBar = findViewById(R.id.selectdevice_titlebar);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v) {

            }
        });

        //初始化控件
        initControls();

        //初始化下拉刷新和上拉加载
        initSwipeRecyclerView();
        // 初始化列表适配器
        initAdapter();

        // 获取列表数据
        loadDeviceOnLineData();
    }

    private void initControls() {
        tv_selectdevicecount = findViewById(R.id.tv_selectdevicecount);

        cb_select_device = findViewById(R.id.cb_select_device);
        // Checkbox clicks are routed to this activity's own onClick.
        cb_select_device.setOnClickListener(this);

        // 创建进度对话框
        mDialog = new ProgressDialog(this);

        // 搜索
        img_selectdevice_cancel = findViewById(R.id.img_selectdevice_cancle);
        et_selectdevice_search = findViewById(R.id.et_selectdevice_search);
        et_selectdevice_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon is visible only while the search box has text.
                if (charSequence.toString().length() > 0 && !charSequence.toString().equals("")) {
                    img_selectdevice_cancel.setVisibility(View.VISIBLE);
                } else {
                    img_selectdevice_cancel.setVisibility(View.GONE);
                }
                String searchValue = charSequence.toString();
                // Every change, including deleting down to empty, sends a new search request, and
                // each search first clears the current selection.
                loadDeviceSearchData(searchValue);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        findViewById(R.id.img_selectdevice_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the text to "" also fires the watcher above, so an empty search is sent
                // as well as the full reload below.
                et_selectdevice_search.setText("");
                cb_select_device.setChecked(false);
                cb_select_device.setText("全选");
                tv_selectdevicecount.setText("(" + 0 + ")");
                // 加载数据
                loadDeviceOnLineData();

                //清除已选择的数据
                selectDeviceListAdapter.clearCheckBoxRefresh(positions);
                positions.clear();

                // Hides the soft keyboard that the search box brought up.
                InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(SelectDeviceActivity.this.getWindow().getDecorView().getWindowToken(), 0);
            }
        });

        // 确定
        findViewById(R.id.btn_okselect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cb_select_device) {
            selectDeviceListAdapter.getMap();
            // The label text picks the branch: "全选" selects everything and "取消全选" clears
            // everything.
            if (cb_select_device.getText().toString().trim().equals("全选")) {
                deviceIdMap = selectDeviceListAdapter.selectAll();
                // Every index from 0 to size-1 goes into positions, so later row clicks toggle
                // against a full set.
                for (int i = 0; i < deviceBeanList.size(); i++) {
                    positions.put(i, i);
                }
                // The all-selected look is applied only if the adapter returned as many ids as
                // there are rows and the list is not empty; for an empty list both sizes are 0, so
                // the label stays "全选" with count (0).
                if (deviceIdMap.size() != 0 && positions.size() != 0 && deviceIdMap.size() == positions.size()) {
                    cb_select_device.setChecked(true);
                    cb_select_device.setText("取消全选");
                    tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");
                    cb_select_device.setTextColor(getResources().getColor(R.color.colorBlue));
                } else {
                    cb_select_device.setChecked(false);
                    cb_select_device.setText("全选");
                    tv_selectdevicecount.setText("(" + 0 + ")");
                    cb_select_device.setTextColor(getResources().getColor(R.color.colorBlack));
                }

            } else if (cb_select_device.getText().toString().trim().equals("取消全选")) {
                // The adapter unticks all rows and both selection maps are emptied so they agree
                // again.
                selectDeviceListAdapter.neverall();
                deviceIdMap.clear();
                positions.clear();
                cb_select_device.setText("全选");
                tv_selectdevicecount.setText("(" + 0 + ")");
                cb_select_device.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return for request code 1 the list is reloaded and the ticks still held in positions
        // are reapplied to the adapter.
        if (requestCode == 1){ // 请求返回
            // 加载
            loadDeviceOnLineData();
            //加载已选择的数据
            selectDeviceListAdapter.setCheckBoxRefresh(positions);
        }
    }

    //初始化下拉刷新和上拉加载控件
    private void initSwipeRecyclerView() {
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        swipeRecyclerView = findViewById(R.id.srv_selectdevicelist);
        // 使用线性布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        swipeRecyclerView.setLayoutManager(linearLayoutManager);
        // 开启加载更多
        swipeRecyclerView.loadMoreFinish(false, true);
        // 实现列表项的点击事件
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);

        // 底部
        DefineLoadMoreView footerView = new DefineLoadMoreView(getApplicationContext());
        swipeRecyclerView.addFooterView(footerView);
        // The same footer instance is added to the list and registered as its load-more view, so
        // it is what displays the load-more state.
        swipeRecyclerView.setLoadMoreView(footerView);
        // 设置加载更多侦听
        swipeRecyclerView.setLoadMoreListener(mLoadMoreListener);
    }

    // 列表数据的适配器
    private void initAdapter() {
        // 创建设备列表适配器
        selectDeviceListAdapter = new SelectDeviceListAdapter(getApplicationContext());
        // 将适配器加载到控件中
        swipeRecyclerView.setAdapter(selectDeviceListAdapter);
    }

    // 根据设备名称的模糊查询返回的数据
    private void loadDeviceSearchData(String searchValue) {
        // The selected ids, the adapter's ticks and positions are all cleared before the new list
        // is requested, since indexes from the old list would mark different devices in the new
        // one.
        if(deviceIdMap != null) {
            deviceIdMap.clear();
        }
        // 清除已选择的数据
        selectDeviceListAdapter.clearCheckBoxRefresh(positions);
        positions.clear();

        // 设备model列表数据的地址
        String path = getResources().getString(R.string.basepath) + "selectClientDeviceByUserIdBySearch";

        HashMap<String, String> map = new HashMap<String, String>();
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(SelectDeviceActivity.this);
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(SelectDeviceActivity.this);
        map.put("userid", userid);
        map.put("tenantCode", tenantCode);
        // The request carries the stored user id and tenant code plus the raw search text, which
        // may be empty.
        map.put("searchValue", searchValue);

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                // Failures are ignored and the current list stays on screen.
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onFinish(String data) throws JSONException, InterruptedException {
                    // 解析数据
                    deviceBeanList = parseDeviceData(data);
                    // The search result replaces both deviceBeanList and the adapter's data, and
                    // the adapter is then told to redraw.
                    selectDeviceListAdapter.setData(deviceBeanList);
                    selectDeviceListAdapter.notifyDataSetChanged();
                }
            }).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载设备列表在线数据
    private void loadDeviceOnLineData() {
        // Only the id map is cleared here; positions and the adapter's ticks are kept, and
        // onActivityResult reapplies them after this reload.
        if(deviceIdMap != null) {
            deviceIdMap.clear();
        }

        // 设备model列表数据的地址
        String path = getResources().getString(R.string.basepath) + "getClientDeviceLineStatus";

        HashMap<String, String> map = new HashMap<String, String>();
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(SelectDeviceActivity.this);
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(SelectDeviceActivity.this);
        map.put("userid", userid);
        map.put("tenantCode", tenantCode);

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onFinish(String data) throws JSONException, InterruptedException {
                    // 解析数据
                    deviceBeanList = parseDeviceData(data);
                    // The parsed list replaces deviceBeanList and is handed to the adapter.
                    selectDeviceListAdapter.setData(deviceBeanList);
                }
            }).execute(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设备model列表数据解析
    private List<DeviceBean> parseDeviceData(String data) {
        try {
            List<DeviceBean> deviceList = new ArrayList<DeviceBean>();

            JSONObject jsonObject = new JSONObject(data);
            String dataObj = jsonObject.getString("data");
            // A JSON null under "data" comes back from getString as the text "null", so that case
            // yields an empty list instead of a parse error.
            if (!dataObj.equals("null")) {
                JSONArray jsonArray = new JSONArray(dataObj);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // 数据
                    DeviceBean deviceBean = new DeviceBean();

                    // 每个组数据
                    JSONObject temp = jsonArray.getJSONObject(i);

                    // 设备ID
                    String device_id = temp.getString("device_uid");
                    deviceBean.setDevice_id(device_id);

                    // 设备名称
                    String device_name = temp.getString("device_name");
                    deviceBean.setDevice_name(device_name);

                    // 设备状态
                    String device_status = temp.getString("device_status");
                    deviceBean.setDevice_status(device_status);

                    // 是否在线
                    String device_currentstatus = temp.getString("device_currentstatus");
                    // Online status is also recorded in deviceStatusMap keyed by device id; a
                    // repeated id overwrites the earlier value, and this map is not cleared
                    // between loads.
                    deviceStatusMap.put(device_id, device_currentstatus);

                    // 下次播放时间：
                    String next_time = temp.getString("next_time");
                    deviceBean.setNext_time(next_time);

                    // 是否在线
                    deviceBean.setDevice_currentstatus(device_currentstatus);

                    // 设备型号
                    String device_type = temp.getString("device_type");
                    deviceBean.setDevice_type(device_type);

                    // 是否暂停
                    String is_stop = temp.getString("is_stop");
                    deviceBean.setIs_stop(is_stop);

                    // 服务器ip
                    String server_ip = temp.getString("server_ip");
                    deviceBean.setServer_ip(server_ip);

                    // 音量
                    String device_volume = temp.getString("device_volume");
                    deviceBean.setDevice_volume(device_volume);

                    deviceList.add(deviceBean);
                }
            }

            return deviceList;
        } catch (JSONException e) {
            // Any missing key or malformed JSON lands here, and the whole load yields an empty
            // list rather than the rows parsed so far.
            e.printStackTrace();
        }
        return new ArrayList<DeviceBean>();
    }

    @Override
    public void onResume() {
        Log.d("11", "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("11", "onPause()");
        super.onPause();
    }

    public void returnData() {
        // The selected beans come from the adapter, not from positions.
        List<DeviceBean> deviceSelect = selectDeviceListAdapter.getDeviceSelect();
        Intent data = getIntent();
        Bundle bundle = data.getExtras();
        // The result reuses the intent that launched this screen, so its original extras go back
        // together with the selection under "dataDevice"; the cast needs the adapter's list to be
        // Serializable at runtime.
        bundle.putSerializable("dataDevice", (Serializable) deviceSelect);
        data.putExtras(bundle);
        // The caller receives result code 3 along with this intent.
        this.setResult(3, data);
        finish();
    }
}
