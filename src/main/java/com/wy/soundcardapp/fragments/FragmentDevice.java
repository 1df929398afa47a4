/*
 * Shows the user's devices in a swipe list, lets the user select devices one by one or all at
 * once, and opens one of several control pages for the selected set. Device lists come from server
 * requests built from the base-path string resource plus the user id and tenant code in shared
 * preferences. Each response is parsed into DeviceBean rows for the adapter, and the parse also
 * refreshes deviceStatusMap, which each action button checks before it opens a page. Selection is
 * kept in positions, in deviceIdMap and in the all-select checkbox's label and count text, and
 * these must change together. Every page is started with request code 1, and when it returns the
 * list is reloaded and the checked rows are restored.
 */
package com.wy.soundcardapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.DeviceListAdapter;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.ProgressDialogUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.views.AlarmActivity;
import com.wy.soundcardapp.views.AudioPlayActivity;
import com.wy.soundcardapp.views.DeviceBindActivity;
import com.wy.soundcardapp.views.RealAudioPlayActivity;
import com.wy.soundcardapp.views.SoundRecordPlayActivity;
import com.wy.soundcardapp.views.SwitchActivity;
import com.wy.soundcardapp.views.TextToAudioActivity;
import com.wy.soundcardapp.views.WeatherActivity;
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备界面
 */

public class FragmentDevice extends Fragment implements View.OnClickListener {
    /**
     * tv_mydevicecount shows the total from the last online-list load. tv_selectdevicecount shows
     * the current selection count as "(n)".
     */
    private TextView tv_mydevicecount, tv_selectdevicecount;
    private CheckBox cb_allselect_device;
    private List<DeviceBean> deviceBeanList = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    /**
     * Selected device ids mapped to values from the adapter. It is rebuilt by getDeviceIdMap,
     * multiplesel or All, cleared whenever a list load or search starts, and passed to each
     * control page as a Serializable extra.
     */
    private Map<String, String> deviceIdMap = new HashMap<>();
    /**
     * Both key and value are the list index of a selected row. The item-click handler finds a
     * selected row with positions.get(p) == p, so the two must stay equal.
     */
    private Map<Integer, Integer> positions = new HashMap<>();
    /**
     * Device uid mapped to its current execution status text from the last parse. It is never
     * cleared; later parses only overwrite entries. The action buttons look up each selected id
     * here.
     */
    private Map<String, String> deviceStatusMap = new HashMap<>();
    private SwipeRecyclerView swipeRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView.ItemDecoration itemDecorationAt;
    private View view;
    private ImageView img_cancel, image_bind_device;
    private EditText et_search;
    private ProgressDialog mDialog;
    /**
     * Created without a Looper argument, so it uses the looper of the thread that creates the
     * fragment. It lets openSwitchTask's worker thread update the dialog: what 0 sets the progress
     * to arg1, and what 1 posts mCloseDialog.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // 1.更新进度
                mDialog.setProgress(msg.arg1);
            } else if (msg.what == 1) {
                // 2.关闭对话框
                this.post(mCloseDialog);
            }
        }
    };
    private Runnable mCloseDialog = new Runnable() {

        @Override
        public void run() {
            // The isShowing check makes a second close a no-op.
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };
    /**
     * Runs on a plain Thread started by the switch button. It never touches views directly; every
     * UI step goes through mHandler.
     */
    Runnable openSwitchTask = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i <= 5; i++) {
                //必须要用obtain效率高
                Message message = Message.obtain();
                message.what = 0;
                message.arg1 = i * 5;
                mHandler.sendMessage(message);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // After about 300 ms on the worker thread (six 50 ms sleeps, progress 0, 5, 10, 15,
            // 20, 25) the switch page is started on the main thread, unless the fragment is no
            // longer added, and the dialog is closed only after that.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        toSwitchActivity();
                    }
                }
            });
            // This message goes into the same handler queue after the runnable posted above. The
            // queue handles them in order, so the switch page is started before the dialog is
            // closed.
            mHandler.sendEmptyMessage(1);
        }
    };
    /**
     * Stays 1 until the first load-more and then becomes 2. Later load-mores take the else branch,
     * so it does not change again.
     */
    int loadMoreCount = 1;
    /**
     * 加载更多。
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The load-more always waits 1000 ms on the list's own message queue before it
            // finishes.
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first load-more after creation ends with (false, false) and bumps
                    // loadMoreCount without a request. Every later load-more ends with (false, true)
                    // and reloads the online list from the server.
                    if (loadMoreCount == 1) {
                        swipeRecyclerView.loadMoreFinish(false, false);
                        loadMoreCount++;
                    } else {
                        swipeRecyclerView.loadMoreFinish(false, true);
                        loadDeviceOnLineData();
                    }
                }
            }, 1000);
        }
    };
    /**
     * 下拉刷新
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After 1000 ms the spinner is stopped and the online list is requested again. That
            // request clears deviceIdMap but leaves positions and the checkbox label as they are.
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                    loadDeviceOnLineData();
                }
            }, 1000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must contain the same view ids, because initControls looks up the same ids
        // whichever one is inflated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_device_horizontal, container, false);//横向
        } else {
            view = inflater.inflate(R.layout.fragment_device, container, false);
        }
        // The order matters here. initAdapter needs the list found in initSwipeRecyclerView, and
        // loadDeviceOnLineData's callback calls deviceAdapter.setData, so the adapter must exist
        // before the request is sent.
        initControls();
        initSwipeRecyclerView();
        initAdapter();
        loadDeviceOnLineData();
        return view;
    }

    /**
     * Wires the buttons and the search box. Each action button first copies the adapter's
     * selection into deviceIdMap, then opens its page only if at least one device is selected;
     * otherwise it shows a tip.
     */
    private void initControls() {
        tv_mydevicecount = view.findViewById(R.id.tv_mydevicecount);
        tv_selectdevicecount = view.findViewById(R.id.tv_selectdevicecount);
        cb_allselect_device = view.findViewById(R.id.cb_allselect_device);
        cb_allselect_device.setOnClickListener(this);
        // This one dialog instance is reused by every press of the switch button.
        mDialog = new ProgressDialog(getActivity());
        //开关控制
        view.findViewById(R.id.btn_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    for (String key : deviceIdMap.keySet()) {
                        // The switch button refuses to run if any selected device has status 2, 3,
                        // 4 or 5. The other buttons instead allow "1" plus one status of their
                        // own.
                        if (deviceStatusMap.get(key).equals("2")
                                || deviceStatusMap.get(key).equals("3")
                                || deviceStatusMap.get(key).equals("4")
                                || deviceStatusMap.get(key).equals("5")) {
                            MessageUtil.tipFunc(getActivity(), "当前设备正在执行定时不能进行任何操作，请稍后再试！");
                            return;
                        }
                    }
                    // The spinner is shown before the worker thread starts. The worker thread
                    // closes it through mHandler.
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setIndeterminate(true);
                    mDialog.setMessage("正在加载...");
                    mDialog.show();
                    new Thread(openSwitchTask).start();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //实时播放
        view.findViewById(R.id.btn_realaudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toRealAudioPlayActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //在线播放
        view.findViewById(R.id.btn_mp3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toMp3PlayActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //录音在线播放
        view.findViewById(R.id.btn_soundaudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toSoundRecordPlayActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //文本转语音在线播放
        view.findViewById(R.id.btn_texttoaudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toTextToAudioActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //气象预警
        view.findViewById(R.id.btn_operaweather).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toWeatherActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //响铃操作
        view.findViewById(R.id.btn_operaalarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDeviceIdMap();
                if (deviceIdMap != null && deviceIdMap.size() > 0) {
                    toAlarmActivity();
                } else {
                    MessageUtil.tipFunc(getContext(), "请选择要控制的设备！");
                }
            }
        });
        //绑定设备
        image_bind_device = view.findViewById(R.id.image_bind_device);
        image_bind_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBindDeviceActivity();
            }
        });
        //系统租户标记为1时才显示绑定设备入口
        if (SharedPreferencesUtil.getSharedPreferencesSysTenant(getActivity()).equals("1")) {
            image_bind_device.setVisibility(View.VISIBLE);
        } else {
            image_bind_device.setVisibility(View.GONE);
        }

        img_cancel = view.findViewById(R.id.img_cancle);
        et_search = view.findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length above zero already means the text is not "", so the second test never
                // changes the result.
                if (s.toString().length() > 0 && !s.toString().equals("")) {
                    img_cancel.setVisibility(View.VISIBLE);
                } else {
                    img_cancel.setVisibility(View.GONE);
                }
                String searchValue = s.toString();
                // Every keystroke resets the selection and sends a search request, including the
                // empty text set by the clear button.
                loadDeviceSearchData(searchValue);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.img_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires onTextChanged, which already sends an empty search.
                // loadDeviceOnLineData below then sends a second request. Both callbacks replace
                // deviceBeanList, so the list shows whichever response arrives last.
                et_search.setText("");
                cb_allselect_device.setChecked(false);
                cb_allselect_device.setText("全选");
                tv_selectdevicecount.setText("(0)");
                loadDeviceOnLineData();
                // The adapter is given the old positions before they are cleared, so it can
                // uncheck exactly those rows.
                deviceAdapter.clearCheckBoxRefresh(positions);
                positions.clear();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  //获取Android InputMethodManager类的一个实例
                // Hides the soft keyboard using the window token of the activity's decor view.
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the all-select checkbox uses this listener. The branch is chosen by the checkbox's
        // label text, not by its checked state.
        switch (v.getId()) {
            case R.id.cb_allselect_device:
                deviceAdapter.getMap();
                if (cb_allselect_device.getText().toString().trim().equals("全选")) {
                    //全选,把id加进去
                    deviceIdMap = deviceAdapter.All();
                    //全选的话,让里面的item被选中  map.Key存的是在列表中的Position
                    for (int i = 0; i < deviceBeanList.size(); i++) {
                        // Every index whose device_status is not "2" goes into positions. The
                        // label switches only if the adapter's map and positions are both
                        // non-empty and the same size. Example: 5 rows with one row at status "2"
                        // gives 4 positions. If All returned 4 ids, the label shows "取消全选" and the
                        // count shows "(4)"; otherwise the label resets to "全选" and the count to
                        // "(0)".
                        if (!deviceBeanList.get(i).getDevice_status().equals("2")) {
                            positions.put(i, i);
                        }
                    }
                    if (deviceIdMap.size() != 0 && positions.size() != 0 && deviceIdMap.size() == positions.size()) {
                        cb_allselect_device.setChecked(true);
                        cb_allselect_device.setText("取消全选");
                        tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");
                        cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlue));
                    } else {
                        cb_allselect_device.setChecked(false);
                        cb_allselect_device.setText("全选");
                        tv_selectdevicecount.setText("(0)");
                        cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                } else if (cb_allselect_device.getText().toString().trim().equals("取消全选")) {
                    //取消全选,把id清空
                    deviceAdapter.neverall();
                    deviceIdMap.clear();
                    positions.clear();
                    cb_allselect_device.setText("全选");
                    tv_selectdevicecount.setText("(0)");
                    cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlack));
                }

                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 获取设备选中装到map中
     */
    private void getDeviceIdMap() {
        //bean：在线设备选中值，拿到键值对装到map中
        Map<String, String> selected = deviceAdapter.getDeviceSelect();
        if (deviceIdMap.size() > 0) {
            deviceIdMap.clear();
        }
        for (Map.Entry<String, String> entry : selected.entrySet()) {
            deviceIdMap.put(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * 调起activity返回后的回掉函数
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every page in this fragment is started with request code 1. The reload clears
        // deviceIdMap, while positions is kept and applied again through setCheckBoxRefresh. That
        // call runs at once, before the reload's response arrives.
        if (requestCode == 1) {
            //刷新在线设备列表
            loadDeviceOnLineData();
            //刷新选中状态
            deviceAdapter.setCheckBoxRefresh(positions);
        }
    }

    /**
     * 初始化设备列表。
     */
    private void initSwipeRecyclerView() {
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        swipeRecyclerView = view.findViewById(R.id.srv_devicelist);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        swipeRecyclerView.setLayoutManager(layoutManager);// 布局管理器。
        // The list starts as not empty with more to load, so reaching the footer can trigger
        // mLoadMoreListener.
        swipeRecyclerView.loadMoreFinish(false, true);
        //设置点击事件监听器。
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);

        //自定义底部加载更多view
        DefineLoadMoreView loadMoreView = new DefineLoadMoreView(getContext());
        // The same DefineLoadMoreView instance serves as the footer and as the view the library
        // updates during load-more.
        swipeRecyclerView.addFooterView(loadMoreView);// 添加为Footer。
        swipeRecyclerView.setLoadMoreView(loadMoreView);// 设置View。
        swipeRecyclerView.setLoadMoreListener(mLoadMoreListener);// 加载更多的监听。
    }

    /**
     * item点击事件
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            //清除全选效果
            if (cb_allselect_device.getText().toString().trim().equals("取消全选")) {
                cb_allselect_device.setText("全选");
                tv_selectdevicecount.setText("(0)");
                cb_allselect_device.setChecked(false);
                cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            //判断map值有没有
            if (positions.size() > 0) {
                //判断当前点击值map有没有选择的，如果有，说明是取消
                if (positions.get(position) != null && positions.get(position) == position) {
                    positions.remove(position);
                } else if (!deviceBeanList.get(position).getDevice_status().equals("2")
                        && deviceBeanList.get(position).getIs_stop().equals("0")) {
                    //选择位置
                    positions.put(position, position);
                }
            } else if (!deviceBeanList.get(position).getDevice_status().equals("2")
                    && deviceBeanList.get(position).getIs_stop().equals("0")) {
                positions.put(position, position);
            }
            // The field now points to the map multiplesel returns, so later clears of deviceIdMap
            // act on that object.
            deviceIdMap = deviceAdapter.multiplesel(positions);
            tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");
            // The all-select label follows the tap: every row selected shows "取消全选", any fewer
            // resets it to "全选". The count is the number of selected devices.
            if (positions.size() == deviceBeanList.size()) {
                cb_allselect_device.setChecked(true);
                cb_allselect_device.setText("取消全选");
                cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            if (positions.size() < deviceBeanList.size()) {
                cb_allselect_device.setChecked(false);
                cb_allselect_device.setText("全选");
                tv_selectdevicecount.setText("(" + deviceIdMap.size() + ")");
                cb_allselect_device.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    };

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // Must run before any load, since every load callback writes into deviceAdapter.
        deviceAdapter = new DeviceListAdapter(getContext());
        swipeRecyclerView.setAdapter(deviceAdapter);
    }

    /**
     * 搜索设备
     */
    private void loadDeviceSearchData(String searchValue) {
        //清空数据
        if (deviceIdMap != null) {
            deviceIdMap.clear();
        }
        deviceAdapter.clearCheckBoxRefresh(positions);
        positions.clear();
        deviceAdapter.getDeviceSelect().clear();
        cb_allselect_device.setChecked(false);
        cb_allselect_device.setText("全选");
        tv_selectdevicecount.setText("(0)");

        //获取后台请求地址
        String url = getResources().getString(R.string.basepath) + "selectClientDeviceByUserIdBySearch";
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));//用户Id
        map.put("tenantCode", SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity()));//租户Id
        map.put("searchValue", searchValue);//搜索值
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    //解析json中data里面的返回
                    deviceBeanList = parseDeviceData(result);
                    deviceAdapter.setData(deviceBeanList);
                    deviceAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载在线设备
     */
    private void loadDeviceOnLineData() {
        //清空数据
        if (deviceIdMap != null) {
            deviceIdMap.clear();
        }

        //获取后台请求地址
        String url = getResources().getString(R.string.basepath) + "getClientDeviceLineStatus";
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));//用户Id
        map.put("tenantCode", SharedPreferencesUtil.getSharedPreferencesTenantCode(getActivity()));//租户Id
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    //解析json中data里面的返回
                    deviceBeanList = parseDeviceData(result);
                    deviceAdapter.setData(deviceBeanList);
                    // A failed parse gives an empty list, so the count then shows 0.
                    if (deviceBeanList != null) {
                        tv_mydevicecount.setText("我的设备（" + deviceBeanList.size() + ")");
                    }

                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析参数
     */
    private List<DeviceBean> parseDeviceData(String result) {
        // Besides building the list, this method writes each entry's device_currentstatus into
        // deviceStatusMap as it goes. If a later entry fails, the statuses already written stay in
        // the map even though an empty list is returned.
        try {
            List<DeviceBean> deviceList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(result);

            // getString returns the text "null" when data is JSON null, so that case yields an
            // empty list. A missing key or a malformed entry anywhere throws and the whole call
            // returns an empty list, even if earlier entries parsed.
            String content = jsonObject.getString("data");
            if (!content.equals("null")) {
                JSONArray jsonArray = new JSONArray(content);
                for (int i = 0; i < jsonArray.length(); i++) {
                    //循环
                    DeviceBean deviceBean = new DeviceBean();
                    JSONObject jo = jsonArray.getJSONObject(i);
                    //获取集合的相关信息

                    String deviceUid = jo.getString("device_uid");
                    deviceBean.setDevice_id(deviceUid);//当前设备id
                    deviceBean.setDevice_name(jo.getString("device_name"));//当前设备名称
                    deviceBean.setDevice_status(jo.getString("device_status"));//当前设备状态
                    String deviceCurrentStatus = jo.getString("device_currentstatus");
                    deviceStatusMap.put(deviceUid, deviceCurrentStatus);
                    deviceBean.setDevice_currentstatus(deviceCurrentStatus);//当前执行状态
                    deviceBean.setDevice_type(jo.getString("device_type"));//当前设备类型
                    deviceBean.setIs_stop(jo.getString("is_stop"));//是否停用
                    deviceBean.setServer_ip(jo.getString("server_ip"));//服务器ip
                    deviceBean.setDevice_volume(jo.getString("device_volume"));//设备音量
                    String signalValue = jo.getString("signal_value");//信号值
                    // A JSON null signal comes back from getString as "null". That case and an
                    // empty string are both stored as "0".
                    if (signalValue.equals("null") || signalValue.equals("")) {
                        deviceBean.setSignal_value("0");//无信号值时记为0
                    } else {
                        deviceBean.setSignal_value(signalValue);
                    }
                    deviceList.add(deviceBean);
                }
            }
            return deviceList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    //-----------------------------------------------------------------      跳转---------------------------------------------------------------------------------------
    private class Task extends Thread {
        boolean run = true;

        @Override
        public void run() {
            while (run) {
                try {
                    Thread.sleep(500);
                    ProgressDialogUtil.dismiss();
                    toSwitchActivity();
                } catch (InterruptedException e) {
                    run = false;
                }
            }
        }
    }

    /**
     * 跳转开关控制界面
     */
    private void toSwitchActivity() {
        // Joins the selected ids, each followed by a comma, in HashMap order. For example, ids A
        // and B give "A,B," or "B,A,". The relay query is sent only if at least one id exists, and
        // SwitchActivity opens either way. This method runs on the main thread through mHandler.
        Set set = deviceIdMap.keySet();
        Iterator it = set.iterator();
        String deviceIds = "";
        while (it.hasNext()) {
            deviceIds += it.next() + ",";
        }
        if (!deviceIds.equals("")) {
            queryAllRelayStatus(deviceIds);
        }
        Intent intent = new Intent(getContext(), SwitchActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
        // This closes the ProgressDialogUtil dialog. mDialog is closed separately by the what-1
        // message.
        ProgressDialogUtil.dismiss();
    }

    /**
     * 切换实时播放
     */
    private void toRealAudioPlayActivity() {
        //判断当前设备是否处于可操作状态

        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "2". The first device that fails shows
            // the busy dialog and stops the page from opening. Status "2" is accepted here
            // although the switch button rejects it.
            if (!deviceStatusMap.get(key).equals("2") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }

        Intent intent = new Intent(getContext(), RealAudioPlayActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 切换在线播放
     */
    private void toMp3PlayActivity() {
        //判断当前设备是否处于可操作状态
        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "3", the same rule toAlarmActivity
            // uses.
            if (!deviceStatusMap.get(key).equals("3") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }
        Intent intent = new Intent(getContext(), AudioPlayActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 录音在线播放
     */
    private void toSoundRecordPlayActivity() {
        //判断当前设备是否处于可操作状态
        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "4".
            if (!deviceStatusMap.get(key).equals("4") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }
        Intent intent = new Intent(getContext(), SoundRecordPlayActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 文本转语音在线播放
     */
    private void toTextToAudioActivity() {
        //判断当前设备是否处于可操作状态
        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "5", the same rule toWeatherActivity
            // uses.
            if (!deviceStatusMap.get(key).equals("5") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }
        Intent intent = new Intent(getContext(), TextToAudioActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 气象预警
     */
    private void toWeatherActivity() {
        //判断当前设备是否处于可操作状态
        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "5", the same rule as text-to-speech.
            if (!deviceStatusMap.get(key).equals("5") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }
        Intent intent = new Intent(getContext(), WeatherActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 响铃
     */
    private void toAlarmActivity() {
        //判断当前设备是否处于可操作状态
        for (String key : deviceIdMap.keySet()) {
            // Every selected device must have status "1" or "3", the same rule as online playback.
            if (!deviceStatusMap.get(key).equals("3") && !deviceStatusMap.get(key).equals("1")) {
                showDeviceBusyDialog();
                return;
            }
        }
        Intent intent = new Intent(getContext(), AlarmActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * 绑定设备
     */
    private void toBindDeviceActivity() {
        // Needs no selection; it is reachable only when the system-tenant flag shows the bind
        // icon.
        Intent intent = new Intent(getContext(), DeviceBindActivity.class);
        // 如果已在栈中，则将其移到前台
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1);
    }

    /**
     * 查询继电器状态
     */
    private void queryAllRelayStatus(String deviceIds) {
        //联网请求
        String url = getResources().getString(R.string.basepath) + "sendQueryRelayStatusOrder";
        // Sends the user id and the comma-joined device ids. The callback only parses the reply's
        // message key and stores nothing, so the switch page never waits for this request.
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
        map.put("deviceid", deviceIds);
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {

                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    JSONObject jo = new JSONObject(result);
                    jo.getString("message");
                }

                @Override
                public void onError(Exception e) {
                }

            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onResume() {
        // Both lifecycle hooks only log under the tag "11" and then defer to the superclass.
        Log.d("11", "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("11", "onPause()");
        super.onPause();
    }

    /**
     * 提示当前设备正在执行任务
     */
    private void showDeviceBusyDialog() {
        // The second setNegativeButton replaces the first, so the dialog has a single "取消" button.
        // Because setCancelable(false) is applied after show, that button is the only way to close
        // it.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setIcon(R.mipmap.audioapp)//设置标题的图片
                .setTitle("提示")//设置对话框的标题
                .setMessage("当前设备正在执行任务，不能进行其他操作，请停止任务后再操作！")//设置对话框的内容
                .setNegativeButton("取消", null)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        alertDialog.show();
        alertDialog.setCancelable(false);

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBlue));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlue));
    }


}
