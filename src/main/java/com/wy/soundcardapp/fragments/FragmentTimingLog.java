/*
 * Lists the audio-type device operation logs (logtype 5) fetched from the server, filters them by
 * device name as the user types, and plays the audio attached to a log row. onCreateView inflates
 * the view, then sets up controls, the list and the adapter in that order, then starts the first
 * load. Every fetch path (first load, search, pull-to-refresh, load-more, clear button) ends by
 * replacing deviceOperaLogBeans and passing it to the adapter. The play button on each row toggles
 * one shared MediaPlayer, whose state is held in bPlayFlag, and finds its log by indexing
 * deviceOperaLogBeans with the row position.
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

public class FragmentTimingLog extends Fragment implements DeviceOperaLogListAdapter.InnerItemOnClickListener, OnItemClickListener {

    /**
     * Root of the inflated layout; the init methods look up their child views through it, so they
     * can only run after inflation in onCreateView.
     */
    private View view;
    /**
     * Filled with the list's first decoration after setup; while it is non-null the gray divider
     * is not added again.
     */
    private RecyclerView.ItemDecoration itemDecorationAt;
    /**
     * Rows here line up by index with what the adapter shows, and itemClick depends on that; after
     * a reply that fails to parse, it is null.
     */
    private List<DeviceOperaLogBean> deviceOperaLogBeans;//接口获取数据
    private SwipeRecyclerView srv_deviceloglist;
    private DeviceOperaLogListAdapter deviceOperaLogListAdapter;
    private SwipeRefreshLayout refreshLayout; //刷新布局
    private EditText et_search;
    private ImageView img_cancle;
    private MediaPlayer mediaPlayer;
    /**
     * One flag for the whole list, not per row: it is true from the moment async preparation
     * starts until stopPlayAudio.
     */
    private boolean bPlayFlag = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both branches inflate the same layout, so orientation does not change this screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_timinglog, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_timinglog, container, false);
        }

        // The order matters: initAdapter uses the list view found in initSwipeRecyclerView, and
        // the load ends in a call on the adapter.
        initControls();//初始化控件
        initSwipeRecyclerView();//初始化列表
        initAdapter();//初始化adapter，含button点击事件处理
        loadDeviceOperaLogData();//加载日志数据

        return view;
    }

    //初始化控件
    private void initControls(){
        // This first player is never played; it exists so the first startPlayAudio and onDestroy
        // have an instance to release.
        mediaPlayer = new MediaPlayer();
        img_cancle = view.findViewById(R.id.img_cancle);

        //按设备名搜索
        et_search = view.findViewById(R.id.et_timinglog_search);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,int i2) {
                // The clear icon shows only while the field holds text.
                if(charSequence.toString().length()>0 && !charSequence.toString().equals("")){
                    img_cancle.setVisibility(View.VISIBLE);
                }else{
                    img_cancle.setVisibility(View.GONE);
                }
                String name = charSequence.toString();
                // Every change sends its own request, including one with an empty name when the
                // field is emptied, and whichever reply lands last sets the list.
                loadDeviceOperaLogDataBySearch(name);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //一键清除搜索栏内容
        view.findViewById(R.id.img_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text also fires onTextChanged, which hides the icon and sends an
                // empty-name search, and then the next line sends the unfiltered load as well.
                et_search.setText("");
                loadDeviceOperaLogData();
            }
        });
    }

    @Override
    public void onDestroy() {
        // startPlayAudio swaps in a new instance each time, so this releases the latest player.
        mediaPlayer.release();//释放播放器
        super.onDestroy();
    }

    //初始化列表
    private void initSwipeRecyclerView() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(mRefreshListener);

        srv_deviceloglist = view.findViewById(R.id.srv_timingloglist);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        srv_deviceloglist.setLayoutManager(manager);
        DefaultItemDecoration defaultItemDecoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray), 0, 5);
        if (null == itemDecorationAt) {
            srv_deviceloglist.addItemDecoration(defaultItemDecoration);
        }
        // Row taps go to onItemClick, which does nothing; only the play button inside a row
        // reacts.
        srv_deviceloglist.setOnItemClickListener(this::onItemClick);

        if (srv_deviceloglist.getItemDecorationCount() > 0) {
            itemDecorationAt = srv_deviceloglist.getItemDecorationAt(0);
        }
        DefineLoadMoreView foot=new DefineLoadMoreView(getContext());
        srv_deviceloglist.addFooterView(foot);//添加底部视图
        srv_deviceloglist.setLoadMoreView(foot);//添加自定义加载更多
        srv_deviceloglist.setLoadMoreListener(mLoadMoreListener);
    }

    //下拉刷新
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits 1000 ms, then stops the spinner and reloads the whole list.
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    loadDeviceOperaLogData();
                }
            }, 1000);
        }
    };

    //加载更多
    int loadMoreCount = 1;
    /**
     * loadMoreCount starts at 1, so the first trigger only finishes the footer with "no more" and
     * bumps the counter to 2. Every later trigger reports that more may follow and reloads the
     * full list rather than adding a page.
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            srv_deviceloglist.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(loadMoreCount==1){
                        srv_deviceloglist.loadMoreFinish(false, false);
                        loadMoreCount++;
                    }else{
                        srv_deviceloglist.loadMoreFinish(false, true);
                        loadDeviceOperaLogData();
                    }
                }
            }, 1000);
        }
    };

    //初始化adapter
    private void initAdapter(){
        deviceOperaLogListAdapter = new DeviceOperaLogListAdapter(getContext());
        //设置adapter
        srv_deviceloglist.setAdapter(deviceOperaLogListAdapter);

        //为adapter中的日志选项卡的播放按钮设置监听事件
        deviceOperaLogListAdapter.setOnInnerItemOnClickListener(this::itemClick);
    }

    //搜索查找
    private void loadDeviceOperaLogDataBySearch(String device_name) {
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        String url = getResources().getString(R.string.basepath)+"getDeviceOperaLogListByName";
        HashMap<String, String> params = new HashMap<>();
        params.put("device_name", device_name);
        // The search endpoint takes the user under the key userId, while loadDeviceOperaLogData
        // sends it as userid.
        params.put("logtype", "5");
        params.put("userId", uid);
        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    // The field is replaced on every reply. If parsing fails, parseDeviceData
                    // gives null and the adapter receives that null.
                    deviceOperaLogBeans = parseDeviceData(result);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }
                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //加载音频日志数据
    private void loadDeviceOperaLogData() {
        if (!isAdded()) return;//已离开页面（刷新或加载更多的延时任务晚到）时不加载
        String url = getResources().getString(R.string.basepath)+"getDeviceOperaLogList";
        HashMap<String, String> params = new HashMap<>();
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        params.put("userid", uid);
        params.put("logtype", "5");
        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    // Same handling as the search reply: the field and the adapter are replaced
                    // together, with null when parsing fails.
                    deviceOperaLogBeans = parseDeviceData(result);
                    deviceOperaLogListAdapter.setData(deviceOperaLogBeans);
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //解析数据
    private List<DeviceOperaLogBean> parseDeviceData(String postResult) {
        try {
            List<DeviceOperaLogBean> deviceOperaLogBeans = new ArrayList<DeviceOperaLogBean>();
            // Expects a reply shaped like {"data":[...]}. The data value is read as text and
            // parsed again as an array, so it works whether the server sends an array or a string
            // holding one.
            JSONObject jsonObject = new JSONObject(postResult);
            String data = jsonObject.getString("data");
            JSONArray jsonArray = new JSONArray(data);
            // All six keys are required on every entry; one missing key throws, and the method
            // then returns null rather than a partial list.
            for (int i = 0; i < jsonArray.length(); ++i) {
                DeviceOperaLogBean deviceOperaLogBean = new DeviceOperaLogBean();
                JSONObject obj = jsonArray.getJSONObject(i);
                deviceOperaLogBean.setId(obj.getString("id"));
                deviceOperaLogBean.setDevice_id(obj.getString("device_id"));
                deviceOperaLogBean.setLog_time(obj.getString("log_time"));
                deviceOperaLogBean.setLog_type(obj.getString("log_type"));
                deviceOperaLogBean.setLog_txt(obj.getString("log_txt"));
                deviceOperaLogBean.setAudio_url(obj.getString("audio_url"));
                deviceOperaLogBeans.add(deviceOperaLogBean);
            }

            return deviceOperaLogBeans;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException.
        return null;
    }


    @Override
    public void itemClick(View view) {

        if(view.getId() == R.id.btn_playaudio){
            // Because the flag is shared, a tap on any row's button while audio is active stops
            // playback instead of switching to that row.
            if(!bPlayFlag){
                // The tag is the row position, and it is used directly as an index into
                // deviceOperaLogBeans.
                int position = (int) view.getTag();
                //播放音频
                String playAudioContent = "", audioUrl;
                playAudioContent = deviceOperaLogBeans.get(position).getAudio_url();
                // A log_type that is not a number throws NumberFormatException here, and nothing
                // in this method catches it.
                int log_type = Integer.parseInt(deviceOperaLogBeans.get(position).getLog_type());
                //类型1的音频地址需从"x;地址,..."中取出
                if(log_type == 1){
                    // Only the first entry plays. For example, "7;a.mp3,8;b.mp3" splits on commas
                    // to "7;a.mp3", and then on semicolons to "a.mp3". An entry without a
                    // semicolon throws ArrayIndexOutOfBoundsException.
                    audioUrl = playAudioContent.split(",")[0].split(";")[1];
                    startPlayAudio(audioUrl);
                }else{
                    startPlayAudio(playAudioContent);

                }
                ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));

            }else{
                // Stops whatever is playing and puts the button back to the play icon, whichever
                // row was pressed.
                stopPlayAudio();
                ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_play));

            }
        }
    }

    @Override
    public void onItemClick(View view, int adapterPosition) {
    }

    //开始播放音频
    private void startPlayAudio(String audioUrl) {
        try {
            // Each play builds a fresh player. On any failure the error is only logged and
            // bPlayFlag stays false.
            mediaPlayer.release();//释放上一个播放器
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioUrl);
            // 异步准备（网络地址不阻塞界面），准备好后开始播放
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
            });
            // Returns at once; playback begins later in the prepared listener, and the UI is not
            // blocked while a network source loads.
            mediaPlayer.prepareAsync();
            bPlayFlag = true;//准备中即算播放，再点一次即停止
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //停止播放音频
    private void stopPlayAudio() {
        mediaPlayer.reset();//准备中或播放中都可停止（准备中不能 stop）
        bPlayFlag = false;
    }
	
}
