/*
 * Lists one user's device log entries of log type "3" in a pull-to-refresh list with a load-more
 * footer, and plays each entry's audio from its URL. onCreateView sets up the search box, then the
 * list, then the adapter, and then fetches the full list. Each fetch goes through DataAsyncTask,
 * whose onFinish parses the JSON reply with parseDeviceData, stores it in deviceOperaLogBeans and
 * hands it to the adapter. Typing in the search box fetches by device name instead of the full
 * list. Each row's play button toggles one shared MediaPlayer, with bPlayFlag recording whether a
 * clip is preparing or playing.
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
 * @description 录音日志记录界面
 */
public class FragmentRecordAudioLog extends Fragment implements DeviceOperaLogListAdapter.InnerItemOnClickListener
        , OnItemClickListener {

    private View view;
    private SwipeRefreshLayout refreshLayout;
    private EditText et_search;
    private ImageView img_cancle;
    private SwipeRecyclerView srv_deviceloglist;
    private DeviceOperaLogListAdapter deviceOperaLogListAdapter;
    /**
     * Rows from the last server reply. itemClick indexes it with the position taken from the
     * button tag, so it must be the same list the adapter is showing. It is null before the first
     * reply and after a reply that fails to parse.
     */
    private List<DeviceOperaLogBean> deviceOperaLogBeans;
    /**
     * While this is null, initSwipeRecyclerView adds the gray divider; afterwards it holds the
     * list's first decoration.
     */
    private RecyclerView.ItemDecoration itemDecorationAt;
    /**
     * Replaced on every play; onDestroy releases whichever instance is current at that time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set true only after prepareAsync returns without throwing, and set false by stopPlayAudio.
     * It is shared by all rows, so while it is true a tap on any row's button stops playback
     * instead of starting that row's clip.
     */
    private boolean bPlayFlag = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both branches inflate the same layout, so orientation does not change the view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_recordaudiolog, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_recordaudiolog, container, false);
        }
        // Order matters because initSwipeRecyclerView assigns srv_deviceloglist, which initAdapter
        // uses.
        initControls();
        initSwipeRecyclerView();
        initAdapter();
        loadDeviceOperaLogData();//加载日志数据
        return view;
    }

    private void initControls() {
        // A player exists from the start, so onDestroy and startPlayAudio can release it even if
        // nothing was ever played.
        mediaPlayer = new MediaPlayer();
        //搜索框
        img_cancle = view.findViewById(R.id.img_cancle);
        et_search = view.findViewById(R.id.et_recordaudiolog_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the box holds text.
                if(s.toString().length()>0 && !s.toString().equals("")){
                    img_cancle.setVisibility(View.VISIBLE);
                }else{
                    img_cancle.setVisibility(View.GONE);
                }
                String searchdata = s.toString();
                // Runs on every text change, including the one caused by the clear button's
                // setText(""). Each keystroke sends its own request, and an emptied box sends a
                // search with an empty device_name.
                loadDeviceOperaLogDataBySearch(searchdata);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        view.findViewById(R.id.img_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires onTextChanged first, which hides the clear icon and sends a
                // search for "". The full load below is then sent as a second request, and the
                // list shows whichever reply is handled last.
                et_search.setText("");
                //默认显示
                loadDeviceOperaLogData();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the player that is current when the fragment is destroyed, not only when the
        // view goes away.
        mediaPlayer.release();//释放播放器
        super.onDestroy();
    }

    private void initSwipeRecyclerView() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        // mRefreshListener is a field initialized when the fragment is constructed, so it is
        // already set by the time onCreateView reaches here.
        refreshLayout.setOnRefreshListener(mRefreshListener);
        srv_deviceloglist = view.findViewById(R.id.srv_recordsudiologlist);
        // 创建线性布局
        LinearLayoutManager layoutManager =new LinearLayoutManager(getContext());
        // 给swipeRecyclerView 设置布局
        srv_deviceloglist.setLayoutManager(layoutManager);

        // 添加分割线 ;
        DefaultItemDecoration decoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray),
                0, 5);
        // On first setup itemDecorationAt is still null, so the divider is added here; the check
        // below then stores it.
        if(null == itemDecorationAt){
            srv_deviceloglist.addItemDecoration(decoration);
        }
        // 设置点击事件
        srv_deviceloglist.setOnItemClickListener(this);
        if(srv_deviceloglist.getItemDecorationCount() > 0){
            itemDecorationAt = srv_deviceloglist.getItemDecorationAt(0);
        }
        // 设置加载更多监听
        DefineLoadMoreView loadMoreView = new DefineLoadMoreView(getContext());
        // The same DefineLoadMoreView is added as a footer and also registered as the load-more
        // view, so the list's last row shows the load-more state.
        srv_deviceloglist.addFooterView(loadMoreView);
        srv_deviceloglist.setLoadMoreView(loadMoreView);
        srv_deviceloglist.setLoadMoreListener(mLoadMoreListener);
    }

    /**
     * 加载更多
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The result is reported one second later through the list's message queue, not at
            // once.
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // loadMoreCount starts at 1. The first load-more ends with hasMore false and bumps it.
                    // Every later one reports hasMore true and reloads the whole list rather than
                    // a next page.
                    if (loadMoreCount == 1){
                        srv_deviceloglist.loadMoreFinish(false, false);
                        loadMoreCount++;
                    }else {
                        srv_deviceloglist.loadMoreFinish(false, true);
                        loadDeviceOperaLogData();
                    }
                }
            }, 1000);

        }
    };
    /**
     * Goes from 1 to 2 on the first load-more and stays at 2, because it is incremented only in
     * the branch that tests for 1.
     */
    int loadMoreCount = 1;
    /**
     * 刷新
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden before the reload is sent, so it disappears while the
                    // request is still pending.
                    refreshLayout.setRefreshing(false);
                    loadDeviceOperaLogData();
                }
            }, 1000);
        }
    };

    /**
     * 初始化adapter
     */
    private void initAdapter() {
        deviceOperaLogListAdapter = new DeviceOperaLogListAdapter(getContext());
        srv_deviceloglist.setAdapter(deviceOperaLogListAdapter);
        // The method reference adapts itemClick to the adapter's inner-click listener, so taps on
        // the play button inside a row reach itemClick.
        deviceOperaLogListAdapter.setOnInnerItemOnClickListener(this::itemClick);
    }

    /**
     * description: 按照设备名加载数据
     */
    private void loadDeviceOperaLogDataBySearch(String deviceName) {
        // This endpoint is sent the user id under "userId", while loadDeviceOperaLogData sends it
        // under "userid".
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        String url = getResources().getString(R.string.basepath) + "getDeviceOperaLogListByName";
        HashMap<String, String> params = new HashMap<>();
        params.put("device_name", deviceName);
        params.put("logtype","3");
        params.put("userId",userId);

        try {
            // 创建DataAsyncTask对象
            DataAsyncTask asyncTask = new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    // parseDeviceData gives null on malformed JSON, and that null is stored and
                    // passed to setData as is.
                    deviceOperaLogBeans = parseDeviceData(result);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }

                @Override
                public void onError(Exception e) {

                }
            });
            // 执行联网操作
            asyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * description: 加载设备操作日志数据
     */
    private void loadDeviceOperaLogData() {
        if (!isAdded()) return;//已离开页面（刷新或加载更多的延时任务晚到）时不加载
        String url = getResources().getString(R.string.basepath) + "getDeviceOperaLogList";
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
        params.put("logtype","3");
        try {
            // 创建DataAsyncTask对象
            DataAsyncTask asyncTask = new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    deviceOperaLogBeans = parseDeviceData(result);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            // 执行联网操作
            asyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析服务返回的数据，解析失败时返回 null
     */
    private List<DeviceOperaLogBean> parseDeviceData(String ret) {
        List<DeviceOperaLogBean> list = null;
        try {
            list = new ArrayList<DeviceOperaLogBean>();
            JSONObject jsonObject = new JSONObject(ret);
            // data is read as text and parsed a second time as an array, so it must be a JSON
            // array or a string holding one.
            String data = jsonObject.getString("data");
            JSONArray jsonArray = new JSONArray(data);

            // Example: {"data":[{..},{..}]} gives a list of two beans in array order, and
            // {"data":[]} gives an empty list, not null.
            for(int i=0 ; i<jsonArray.length(); i++){
                DeviceOperaLogBean deviceOperaLogBean = new DeviceOperaLogBean();
                // Each element must be an object with all six keys. One missing key throws
                // JSONException, and the whole reply becomes null, so entries parsed before it are
                // dropped.
                JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                deviceOperaLogBean.setId(jsonObjectTemp.getString("id"));
                deviceOperaLogBean.setDevice_id(jsonObjectTemp.getString("device_id"));
                deviceOperaLogBean.setLog_time(jsonObjectTemp.getString("log_time"));
                deviceOperaLogBean.setLog_type(jsonObjectTemp.getString("log_type"));
                deviceOperaLogBean.setLog_txt(jsonObjectTemp.getString("log_txt"));
                deviceOperaLogBean.setAudio_url(jsonObjectTemp.getString("audio_url"));
                list.add(deviceOperaLogBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    @Override
    public void onItemClick(View view, int adapterPosition) {
    }

    /**
     * 播放音频列表点击事件
     */
    @Override
    public void itemClick(View v) {
        switch (v.getId()){
            case R.id.btn_playaudio:
                if (!bPlayFlag){
                    // The button's tag must hold the row index as an Integer; the cast unboxes it.
                    int position = (int)v.getTag();
                    String selAudioUrl = deviceOperaLogBeans.get(position).getAudio_url();
                    // log_type 为 1 时取第一段地址中分号后的部分
                    selAudioUrl = (Integer.parseInt(deviceOperaLogBeans.get(position).getLog_type())==1) ?
                            selAudioUrl.split(",")[0].split(";")[1]:selAudioUrl;
                    // Returns before any sound starts; playback begins later, from the prepared
                    // callback.
                    startPlayAudio(selAudioUrl);
                    // 按钮变化
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                }else {
                    stopPlayAudio();
                    // 按钮变化
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                }
                break;
            default:
                break;
        }
    }

    /**
     * description: 开始播放音频
     */
    private void startPlayAudio(String fileUrl) {
        try {
            // A fresh player for every play.
            mediaPlayer.release();//释放上一个播放器
            mediaPlayer = new MediaPlayer();
            // If setDataSource or prepareAsync throws, control jumps to the catch before bPlayFlag
            // is set, so the flag stays false.
            mediaPlayer.setDataSource(fileUrl);
            // 异步准备（网络地址不阻塞界面），准备好后开始播放
            mediaPlayer.setOnPreparedListener(mp -> {
                // Starts the player only after asynchronous preparation has finished. No
                // completion or error listener is set.
                mp.start();
            });
            mediaPlayer.prepareAsync();
            bPlayFlag = true;//准备中即算播放，再点一次即停止
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /***
     * description: 停止播放音频
     */
    private void stopPlayAudio() {
        // reset keeps the same instance, and the next startPlayAudio releases it and builds a new
        // one.
        mediaPlayer.reset();//准备中或播放中都可停止（准备中不能 stop）
        bPlayFlag = false;
    }
}
