/*
 * Shows a searchable, refreshable list of device log entries requested with logtype 1, and plays
 * the audio attached to an entry. onCreateView builds the view, then wires the search box, the
 * swipe list and the adapter in that order, and requests the full list. Each request callback
 * parses the JSON reply into beans, stores them in deviceOperaLogBeans and hands that same list to
 * the adapter. A row's play button finds its bean by the button's tag, and one MediaPlayer with
 * the bPlayFlag toggle serves every row. Pull-to-refresh, load-more and clearing the search each
 * fetch the full list again.
 */
package com.wy.soundcardapp.fragments;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.DeviceOperaLogListAdapter;
import com.wy.soundcardapp.beans.DeviceOperaLogBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频播放日志
 */
public class FragmentAudioPlayLog extends Fragment implements DeviceOperaLogListAdapter.InnerItemOnClickListener, OnItemClickListener {

    /**
     * Root view inflated in onCreateView; initControls and initSwipeRecyclerView look up their
     * widgets in it, so it must be assigned before either runs.
     */
    private View view;

    private SwipeRefreshLayout refreshLayout;
    private SwipeRecyclerView srv_deviceloglist;   //下拉列表

    /**
     * Latest parsed list, the same object passed to the adapter, so a play button's position tag
     * indexes it directly; it is null before the first reply and after a reply that fails to
     * parse.
     */
    private List<DeviceOperaLogBean> deviceOperaLogBeans;
    private DeviceOperaLogListAdapter deviceOperaLogListAdapter;
    private RecyclerView.ItemDecoration itemDecorationAt;   //分割线

    private ImageView img_cancle;
    private EditText et_search;
    private MediaPlayer mediaPlayer;
    /**
     * One flag for the whole fragment, not one per row: once any row starts playing, the next
     * press on any row's play button takes the stop branch.
     */
    private boolean bPlayFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            // Both branches inflate the same layout, so the result does not depend on orientation.
            view = inflater.inflate(R.layout.fragment_audioplaylog, container, false);
        } else {//竖屏
            view = inflater.inflate(R.layout.fragment_audioplaylog, container, false);
        }

        // The order matters: controls and list need view, the adapter is set on the list found in
        // initSwipeRecyclerView, and the load's callback writes to that adapter.
        initControls();
        initSwipeRecyclerView();
        initAdapter();
        loadDeviceOperaLogData();//加载日志数据
        return view;
    }

    //初始化界面控件
    private void initControls() {
        mediaPlayer = new MediaPlayer();
        img_cancle = view.findViewById(R.id.img_cancle);
        et_search = view.findViewById(R.id.et_audioplaylog_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty box hides the clear icon but still falls through to a search request
                // with an empty device name.
                if (s.toString().length() > 0 && !s.toString().equals("")) {
                    img_cancle.setVisibility(View.VISIBLE);
                } else {
                    img_cancle.setVisibility(View.GONE);
                }
                String deviceName = s.toString();
                // A request goes out on every keystroke; replies that overlap each overwrite the
                // list, so the last one to arrive decides what is shown.
                loadDeviceOperaLogDataBySearch(deviceName);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        view.findViewById(R.id.img_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires onTextChanged itself, which sends an empty-name search before
                // the full-list request below; whichever reply comes back last fills the list.
                et_search.setText("");
                loadDeviceOperaLogData();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The player in the field at this point is the one created by the latest startPlayAudio,
        // or the one from initControls if nothing was played.
        mediaPlayer.release();//释放播放器
        super.onDestroy();
    }

    /**
     * Starts at 1 and is only ever incremented once, so only the first load-more skips the reload;
     * every later one fetches the full list again.
     */
    int loadMoreCount = 1;

    //实现上拉加载监听器
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The work runs 1000 ms later on the list's handler; by then the fragment may have
            // left the screen, which loadDeviceOperaLogData checks with isAdded.
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadMoreCount == 1) {
                        // First load-more: both flags false and no request, after which the
                        // counter moves to 2.
                        srv_deviceloglist.loadMoreFinish(false, false);
                        loadMoreCount++;
                    } else {
                        // Later load-mores pass true as the second flag and replace the list with
                        // a fresh full fetch rather than appending a page.
                        srv_deviceloglist.loadMoreFinish(false, true);
                        loadDeviceOperaLogData();
                    }
                }
            }, 1000);
        }
    };

    //实现下拉刷新监听器
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden when the request starts, not when its reply arrives.
                    refreshLayout.setRefreshing(false);
                    loadDeviceOperaLogData();
                }
            }, 1000);
        }
    };

    //初始化下拉列表，上拉加载和下拉刷新配置
    private void initSwipeRecyclerView() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(mRefreshListener);

        // 为SwipeRecyclerView的Item创建分割线；
        srv_deviceloglist = view.findViewById(R.id.srv_audioplayloglist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        srv_deviceloglist.setLayoutManager(layoutManager);// 布局管理器。
        // Gray divider; 0 and 5 are the decoration's width and height.
        DefaultItemDecoration decoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray), 0, 5);//颜色灰色
        // The divider is added only while no decoration has been recorded in itemDecorationAt.
        if (itemDecorationAt == null) {
            srv_deviceloglist.addItemDecoration(decoration);   // 添加分割线。
        }
        srv_deviceloglist.setOnItemClickListener(this);   //单击
        // 记录已添加的分割线
        if (srv_deviceloglist.getItemDecorationCount() > 0) {
            // Remembers the first decoration on the list so the check above sees it as already
            // added.
            itemDecorationAt = srv_deviceloglist.getItemDecorationAt(0);
        }

        // 实现上拉分页加载.
        DefineLoadMoreView defineLoadMoreView = new DefineLoadMoreView(getContext());
        // The same view serves as footer and as load-more view, and the listener defined above is
        // what it triggers.
        srv_deviceloglist.addFooterView(defineLoadMoreView); // 添加为Footer。
        srv_deviceloglist.setLoadMoreView(defineLoadMoreView); // 设置加载更多的View。
        srv_deviceloglist.setLoadMoreListener(mLoadMoreListener); // 加载更多的监听。
    }

    private void initAdapter() {
        deviceOperaLogListAdapter = new DeviceOperaLogListAdapter(getContext());
        srv_deviceloglist.setAdapter(deviceOperaLogListAdapter);
        // The adapter reports inner button presses back to itemClick below.
        deviceOperaLogListAdapter.setOnInnerItemOnClickListener(this);
    }

    //按照设备名称去服务器查询日志数据
    private void loadDeviceOperaLogDataBySearch(String deviceName) {
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        String url = getResources().getString(R.string.basepath) + "getDeviceOperaLogListByName";//根据不同的接口，更改URL地址
        final HashMap<String, String> basicRequestParams = new HashMap<>();
        // The user key here is spelled userId, while the full-list request below uses userid; each
        // is sent exactly as written.
        basicRequestParams.put("device_name", deviceName);
        basicRequestParams.put("logtype", "1");
        basicRequestParams.put("userId", uid);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(basicRequestParams, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The reply replaces the whole list; a null from a failed parse is passed on
                    // to the adapter unchanged.
                    deviceOperaLogBeans = parseDeviceData(response);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }

                // Errors are ignored, so the list keeps whatever it showed before.
                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //去服务器查询所有设备的日志数据
    private void loadDeviceOperaLogData() {
        if (!isAdded()) return;//已离开页面（刷新或加载更多的延时任务晚到）时不加载
        String url = getResources().getString(R.string.basepath) + "getDeviceOperaLogList";//根据不同的接口，更改URL地址
        final HashMap<String, String> basicRequestParams = new HashMap<>();
        basicRequestParams.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
        basicRequestParams.put("logtype", "1");
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(basicRequestParams, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    deviceOperaLogBeans = parseDeviceData(response);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object whose data field holds the entries; getString turns that field into text
     * and new JSONArray parses it again. All six fields are required in each entry: a missing one
     * throws JSONException, and the rows already parsed are dropped and null is returned. An empty
     * array such as [] gives an empty list, not null.
     */
    private List<DeviceOperaLogBean> parseDeviceData(String jsonData) {
        try {
            List<DeviceOperaLogBean> allDeviceOperaLogList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(jsonData);
            String deviceLogData = jsonObject.getString("data");
            JSONArray jsonArrayDatas = new JSONArray(deviceLogData);
            // This loop index is not loadMoreCount, so the load-more counter is untouched.
            for (int i = 0; i < jsonArrayDatas.length(); i++) {
                DeviceOperaLogBean operaLogBean = new DeviceOperaLogBean();
                JSONObject object = jsonArrayDatas.getJSONObject(i);
                operaLogBean.setId(object.getString("id"));
                operaLogBean.setDevice_id(object.getString("device_id"));
                operaLogBean.setLog_time(object.getString("log_time"));
                operaLogBean.setLog_type(object.getString("log_type"));
                operaLogBean.setLog_txt(object.getString("log_txt"));
                operaLogBean.setAudio_url(object.getString("audio_url"));
                allDeviceOperaLogList.add(operaLogBean);
            }
            return allDeviceOperaLogList;
        } catch (JSONException e) {
            e.printStackTrace();    // 处理异常的发生
        }
        return null;
    }

    /**
     * 列表项内部按钮的单击事件：播放或停止音频
     */
    @Override
    public void itemClick(View v) {
        // Other inner views reported by the adapter are ignored.
        if (v.getId() == R.id.btn_playaudio) {
            if (!bPlayFlag) {
                // The tag must be an Integer row index into deviceOperaLogBeans, the list last
                // given to the adapter.
                int position = (Integer) v.getTag();// 获取Button的位置。
                String audioUrl = deviceOperaLogBeans.get(position).getAudio_url();
                String str_log_type = deviceOperaLogBeans.get(position).getLog_type();
                // log_type must be a decimal integer string, or parseInt throws
                // NumberFormatException.
                int log_type = Integer.parseInt(str_log_type);
                if (log_type == 1) {
                    // Example: "a;u1,b;u2" splits on comma to "a;u1", then on semicolon to u1. The
                    // first comma-separated entry must contain a semicolon. Other log types play
                    // audio_url as it is.
                    audioUrl = audioUrl.split(",")[0].split(";")[1];//取第一条记录中分号后的地址
                }
                // The icon is switched to stop right after this call, whether or not the player
                // was set up.
                startPlayAudio(audioUrl);
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
            } else {
                stopPlayAudio();
                ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
            }
        }
    }

    /**
     * Playback is not running when this returns: prepareAsync only starts preparing, and the
     * prepared listener calls start. If setDataSource throws, the exception is printed and
     * bPlayFlag stays false.
     */
    private void startPlayAudio(String audioUrl) {
        try {
            // Releasing first frees the earlier player, including one left idle by stopPlayAudio,
            // before the field is replaced.
            mediaPlayer.release();//释放上一个播放器
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioUrl);
            // 异步准备（网络地址不阻塞界面），准备好后开始播放
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
            });
            mediaPlayer.prepareAsync();
            bPlayFlag = true;//准备中即算播放，再点一次即停止
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void stopPlayAudio() {
        // The reset player stays in the field and is released by the next startPlayAudio or by
        // onDestroy.
        mediaPlayer.reset();//准备中或播放中都可停止（准备中不能 stop）
        bPlayFlag = false;
    }

    /**
     * Row taps are registered to this fragment but do nothing; only the inner play button acts.
     */
    @Override
    public void onItemClick(View itemView, int position) {
    }
}
