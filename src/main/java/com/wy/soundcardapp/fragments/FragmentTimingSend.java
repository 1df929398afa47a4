/*
 * Shows a swipeable list of schedules fetched from the server, lets the user pick several and push
 * them to devices, and deletes one schedule through its swipe menu. onCreateView reads the device
 * map and a type flag from the host activity's intent. The flag decides whether the joined device
 * ids are sent as they are or first resolved by a lookup request. loadData is the one refresh
 * path: creation, pull-to-refresh, later load-more callbacks, the return from the add screen, a
 * finished delete and the host's reloadData all call it, and its callback resets the selection.
 * The click handlers keep the selection in step across positions, selectScheduleBeans and
 * scheduleIdMap.
 */
package com.wy.soundcardapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.ScheduleListAdapter;
import com.wy.soundcardapp.beans.ScheduleBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.BaseFunctionUtil;
import com.wy.soundcardapp.utils.DataListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.views.AddTimingActivity;
import com.wy.soundcardapp.views.TimingAllActivity;
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Describe：定时发送片段
 */

public class FragmentTimingSend extends Fragment implements View.OnClickListener, DataListener {
    /**
     * Inflated root that initSwipeRecyclerView searches for child views, so it must be assigned
     * before that helper runs.
     */
    private View view;
    private SwipeRecyclerView swipeRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;//定义刷新组件
    private CheckBox cb_allselect_timing;

    /**
     * Device entries from the "deviceIdMap" intent extra. Their values are joined into the
     * deviceIds parameter, and the first key and first value decide which list endpoint loadData
     * calls.
     */
    private Map<String,String> deviceIdMap;
    /**
     * Rows as last parsed by loadData. The click handlers index it by adapter position, so it has
     * to match what the adapter currently shows.
     */
    private List<ScheduleBean> scheduleBeanList;
    private ScheduleListAdapter scheduleListAdapter;

    /**
     * Only replaced by what the adapter's multiplesel and All return, or cleared. In this class
     * its size is read only to bound the select-all loop.
     */
    private Map<String,String> scheduleIdMap = new HashMap<>();
    /**
     * Key and value are both a selected adapter position, so rows 0 and 2 selected give {0=0,
     * 2=2}. The adapter receives this map to clear or mark row checkboxes.
     */
    private Map<Integer,Integer> positions = new HashMap<>();
    private List<ScheduleBean> selectScheduleBeans = new ArrayList<>();//选中的值list集合
    /**
     * sendTimingOrder and delTiming compare it with "1" and "2" to pick their request chain. Any
     * other value sends no request.
     */
    private String strFlag="";//设备具体类型
    // 当前页的位置。
    int loadMoreCount = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //判断当前屏幕方向
            view = inflater.inflate(R.layout.fragment_timing_send, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_timing_send, container, false);
        }
        Intent intent = getActivity().getIntent();
        strFlag = intent.getStringExtra("flag");
        deviceIdMap = (HashMap<String,String>) intent.getSerializableExtra("deviceIdMap");
        // initAdapter attaches the adapter to swipeRecyclerView, which initSwipeRecyclerView
        // assigns, so swapping these two calls would dereference a null field.
        initSwipeRecyclerView();
        initAdapter();
        loadData();
        Button btn_sendtiming = view.findViewById(R.id.btn_sendtiming);
        btn_sendtiming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data string is built synchronously inside sendTimingOrder, so clearing the
                // selection afterwards does not change what the requests carry.
                sendTimingOrder();
                selectScheduleBeans.clear();
            }
        });
        cb_allselect_timing = view.findViewById(R.id.cb_allselect_timing);
        cb_allselect_timing.setOnClickListener(this);
        return view;
    }

    //发送定时计划任务
    private void sendTimingOrder(){
        // An empty selection returns here, before any checkbox or selection state is reset.
        if(selectScheduleBeans.size()==0){
            MessageUtil.tipFunc(getContext(),"请选择定时任务！");
            return;
        }
        // The row checkboxes and the select-all box are reset here. selectScheduleBeans is still
        // read below and is cleared only by the caller after this method returns.
        scheduleListAdapter.clearCheckBoxRefresh(positions);
        // clearCheckBoxRefresh is handed positions while it is still filled, so positions is
        // cleared only after that call.
        scheduleIdMap.clear();
        positions.clear();
        cb_allselect_timing.setText("全选");
        cb_allselect_timing.setChecked(false);
        cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
        String data = "";//发送播放数据指令中的部分数据
        String deviceId="";
        // Each chosen schedule adds one record weeks-startTime-mp3Id-fileSize-musicUrl-id followed
        // by "@". Two schedules give "w1-t1-m1-s1-u1-1@w2-t2-m2-s2-u2-2@", with a separator after
        // the last record as well.
        for (ScheduleBean scheduleBean:selectScheduleBeans){
            // An id shorter than 20 characters gets exactly one leading "0": a 19-character id
            // becomes 20 characters, and a 5-character id becomes only 6. Ids of 20 or more
            // characters pass unchanged, and the delete menu pads the same way.
            String mp3Id = scheduleBean.getMp3Id().length()<20?"0"+scheduleBean.getMp3Id():scheduleBean.getMp3Id();
            data =data+ scheduleBean.getWeeks()+"-"+scheduleBean.getStartTime()+"-"+mp3Id+"-"+scheduleBean.getFileSize()+"-"
                    +scheduleBean.getMusicUrl()+"-"+ scheduleBean.getId()+"@";
        }
        // Values are joined with a comma after each one, so devices "a" and "b" give "a,b,", and
        // an empty map gives "".
        for (String string:deviceIdMap.values()){
            deviceId+=string+",";
        }
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        // Flag "1" posts the joined ids, the user id and the schedule string in one request, then
        // shows the response's "message" field as a tip.
        if(strFlag.equals("1")){
            String url = this.getResources().getString(R.string.basepath) + "sendTimingOrder";
            HashMap<String, String> map = new HashMap<>();
            map.put("deviceIds", deviceId);
            map.put("userId",userId);
            map.put("data",data);
            try {
                new DataAsyncTask(map, new HttpCallbackListener() {
                    @Override
                    public void onFinish(String response) throws JSONException, InterruptedException {
                        JSONObject jsonObject1 = new JSONObject(response);
                        String message = jsonObject1.getString("message");
                        MessageUtil.tipFunc(getContext(),message);
                    }
                    @Override
                    public void onError(Exception e) {
                    }
                }).execute(url);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(strFlag.equals("2")){
            // Flag "2" first posts the joined ids under the userId key to the lookup endpoint. The
            // returned "data" array then becomes the deviceIds for the same send request.
            String url = this.getResources().getString(R.string.basepath) + "getDeviceListByUserIdMult";
            HashMap<String, String> map = new HashMap<>();
            map.put("userId", deviceId);
            // data is reassigned in the loop above, so an inner callback cannot capture it. This
            // final copy carries the built string into the nested request.
            final String paramStr = data;
            try {
                new DataAsyncTask(map, new HttpCallbackListener() {
                    @Override
                    public void onFinish(String response) throws JSONException, InterruptedException {
                        JSONObject jsonObject = new JSONObject(response);
                        String data = jsonObject.getString("data");
                        JSONArray jsonArray = new JSONArray(data);
                        String deviceIds ="";
                        // Array entries are joined with a comma after each one, so [11, 12] gives
                        // "11,12,".
                        for (int i=0;i<jsonArray.length();i++){
                            deviceIds+=jsonArray.get(i)+",";
                        }
                        // The send request is built only inside the lookup's callback. If the
                        // lookup fails, the empty onError means nothing is sent and no tip
                        // appears.
                        String url = getResources().getString(R.string.basepath) + "sendTimingOrder";
                        HashMap<String, String> map = new HashMap<>();
                        map.put("deviceIds", deviceIds);
                        map.put("userId",userId);
                        map.put("data",paramStr);
                        try {
                            new DataAsyncTask(map, new HttpCallbackListener() {
                                @Override
                                public void onFinish(String response) throws JSONException, InterruptedException {
                                    JSONObject jsonObject1 = new JSONObject(response);
                                    String message = jsonObject1.getString("message");
                                    MessageUtil.tipFunc(getContext(),message);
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
                    public void onError(Exception e) {
                    }
                }).execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initAdapter() {
        // The adapter starts empty. Rows arrive when loadData's callback calls setData.
        scheduleListAdapter = new ScheduleListAdapter(getContext());
        swipeRecyclerView.setAdapter(scheduleListAdapter);
    }
    private void initSwipeRecyclerView() {
        //初始化下拉刷新组件
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        // A pull gesture goes through mRefreshListener, which reloads the whole list.
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        swipeRecyclerView = view.findViewById(R.id.srv_timinglist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        swipeRecyclerView.setLayoutManager(linearLayoutManager);

        //item的点击监听
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);
        // 侧滑删除菜单：
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        //侧滑删除菜单的点击监听
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);
        // 添加自定义的View：
        DefineLoadMoreView loadMoreView = new DefineLoadMoreView(getContext());
        // One DefineLoadMoreView instance serves as both the footer and the load-more indicator.
        swipeRecyclerView.addFooterView(loadMoreView); // 添加为Footer。
        swipeRecyclerView.setLoadMoreView(loadMoreView); // 设置LoadMore View,一定要在setLoadMoreListener()之前调用！
        swipeRecyclerView.setLoadMoreListener(mLoadMoreListener); // 加载更多的监听。
    }

    private void toAddTimingActivity() {
        Intent intent = new Intent(getContext(), AddTimingActivity.class);
        Bundle bundle = new Bundle();
        // The same device map is forwarded to the add screen under the same key.
        bundle.putSerializable("deviceIdMap",(Serializable) deviceIdMap);
        intent.putExtras(bundle);
        // Request code 1 is the only code onActivityResult answers with a reload.
        startActivityForResult(intent,1);
    }

    //加载更多回调
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener =
            new SwipeRecyclerView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // After a 1000 ms delay, the first callback only finishes the load-more state
                    // and advances loadMoreCount to 2. Every later callback reloads the whole list through
                    // loadData rather than fetching another page.
                    swipeRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing resets loadMoreCount, so after the first load-more every
                            // later one reloads the full list.
                            if (loadMoreCount == 1) {
                                swipeRecyclerView.loadMoreFinish(false, false);
                                loadMoreCount++;
                            } else {
                                swipeRecyclerView.loadMoreFinish(false, true);
                                loadData();
                            }
                        }
                    }, 1000);
                }
            };
    //刷新回调
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is stopped just before loadData is called, not when the
                            // reload's response comes back.
                            mRefreshLayout.setRefreshing(false);
                            loadData();
                        }
                    }, 1000);
                }
            };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, used by toAddTimingActivity, triggers a reload, and it does so
        // whatever resultCode is, so leaving the add screen without saving also refetches.
        switch (requestCode){
            case 1:
                loadData();
                break;

            default:
        }
    }
    @Override
    public void onAttach(Activity activity) {
        // The host must be a TimingAllActivity, or the cast throws ClassCastException. Registering
        // this fragment lets the activity trigger reloadData(), which reloads the list.
        super.onAttach(activity);
        ((TimingAllActivity)activity).addListener(this);
    }

    private void loadData(){
        HashMap<String,String> map = new HashMap<>();
        String url ;
        // Three of the four branches post userId and status "1" to getScheduleList. Only a map of
        // at most one entry whose first value has no "@" queries getScheduleListByDeviceId with
        // that entry's key. For example, {"k1":"v1"} queries by device k1, while {"k1":"a@b"} or
        // any two-entry map queries by user.
        if(deviceIdMap.size()>1){
            if(BaseFunctionUtil.getFirstValue(deviceIdMap).contains("@")){
                url = getResources().getString(R.string.basepath) + "getScheduleList";
                map.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status","1");
            }else {
                url =getResources().getString(R.string.basepath)+"getScheduleList";
                map.put("userId",SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status","1");
            }
        }else{
            if(BaseFunctionUtil.getFirstValue(deviceIdMap).contains("@")){
                url = getResources().getString(R.string.basepath) + "getScheduleList";
                map.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status","1");
            }else {
                url = getResources().getString(R.string.basepath) + "getScheduleListByDeviceId";
                map.put("deviceId", BaseFunctionUtil.getFirstKey(deviceIdMap));
                map.put("status","1");
            }
        }

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The parsed list replaces scheduleBeanList before the adapter gets it, so
                    // later clicks index the new rows.
                    scheduleBeanList = parseTimingData(response);
                    scheduleListAdapter.setData(scheduleBeanList);
                    scheduleListAdapter.notifyDataSetChanged();
                    // 列表已重新加载（setData 已取消行勾选）：之前的勾选一并清空
                    positions.clear();
                    selectScheduleBeans.clear();
                    cb_allselect_timing.setText("全选");
                    cb_allselect_timing.setChecked(false);
                    cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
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
    private List<ScheduleBean> parseTimingData(String result) {
        try {
            List<ScheduleBean> scheduleBeans = new ArrayList<>();
            // A body that is exactly "{}" yields an empty list without parsing. Any other body
            // needs a "data" value that parses again as a JSON array.
            if(!result.equals("{}")){
                JSONObject jsonObject = new JSONObject(result);
                String data = jsonObject.getString("data");
                JSONArray jsonArray = new JSONArray(data);
                for(int i =0;i<jsonArray.length();i++){
                    ScheduleBean scheduleBean = new ScheduleBean();
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Every element must carry all ten keys. getLong and getString throw
                    // JSONException on a missing key, and the catch then returns null for the
                    // whole response rather than a partial list.
                    scheduleBean.setId(object.getLong("id"));
                    scheduleBean.setMp3Id(object.getString("mp3Id"));
                    scheduleBean.setScheduleName(object.getString("scheduleName"));
                    scheduleBean.setStartTime(object.getString("startTime"));
                    scheduleBean.setWeeks(object.getString("weeks"));
                    scheduleBean.setUserId(object.getString("userId"));
                    scheduleBean.setFileSize(object.getString("fileSize"));
                    scheduleBean.setMusicUrl(object.getString("musicUrl"));
                    scheduleBean.setMp3Name(object.getString("mp3Name"));
                    scheduleBean.setStatus(object.getString("status"));
                    scheduleBeans.add(scheduleBean);
                }
            }
            return scheduleBeans;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    //侧滑删除菜单
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // The width comes from the dp80 dimension resource, and the height fills the row.
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Each row gets this one right-side item at menu position 0, which is the index
            // mMenuItemDelClickListener checks for a delete.
            rightMenu.addMenuItem(deleteItem);// 在Item右侧添加一个菜单。
        }
    };

    //列表子项点击监听
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int adapterPosition) {
            if(cb_allselect_timing.getText().toString().trim().equals(" 取消全选")){
                cb_allselect_timing.setText(" 全选");
                cb_allselect_timing.setChecked(false);
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            // positions maps each selected adapter position to itself. Clicking a selected row
            // removes it, and clicking any other row adds it, keeping selectScheduleBeans in step.
            if(positions.size()>0){
                // positions.get returns an Integer that is unboxed for the comparison, so the null
                // check must come first to avoid a NullPointerException on an unselected row. With
                // {1=1}, clicking row 1 removes it, and clicking row 3 gives {1=1, 3=3}.
                if(positions.get(adapterPosition) != null && positions.get(adapterPosition)==adapterPosition){
                    positions.remove(adapterPosition);
                    selectScheduleBeans.remove(scheduleBeanList.get(adapterPosition));
                }else {
                    positions.put(adapterPosition,adapterPosition);
                    selectScheduleBeans.add(scheduleBeanList.get(adapterPosition));
                }
            }else {
                positions.put(adapterPosition,adapterPosition);
                selectScheduleBeans.add(scheduleBeanList.get(adapterPosition));
            }
            // The adapter gets the updated positions to redraw the checkboxes, and its return
            // value replaces scheduleIdMap.
            scheduleIdMap = scheduleListAdapter.multiplesel(positions);
            // After the toggle, the box is checked only when every row is selected. For example, 3
            // of 3 rows shows the cancel label in blue, and 2 of 3 shows the select-all label in
            // black.
            if(positions.size()==scheduleBeanList.size()){
                cb_allselect_timing.setChecked(true);
                cb_allselect_timing.setText(" 取消全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            if(positions.size()<scheduleBeanList.size()){
                cb_allselect_timing.setChecked(false);
                cb_allselect_timing.setText(" 全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    };

    // 侧滑菜单的点击监听
    private OnItemMenuClickListener mMenuItemDelClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
            // The menu closes first, whichever item was tapped.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
            int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                // 右侧第一个菜单项为删除。
                if (menuPosition == 0) {
                    // The server record is addressed by id. The device command is matched by
                    // weeks, start time, padded mp3 id and file size, all read from the row at the
                    // swiped position.
                    String id = scheduleBeanList.get(adapterPosition).getId().toString();
                    String weeks = scheduleBeanList.get(adapterPosition).getWeeks();
                    String time = scheduleBeanList.get(adapterPosition).getStartTime();
                    // 与发送时一样补一次"0"（短于20位时），删除指令才与设备上的定时对得上
                    String mp3id = scheduleBeanList.get(adapterPosition).getMp3Id().length()<20?"0"+scheduleBeanList.get(adapterPosition).getMp3Id():scheduleBeanList.get(adapterPosition).getMp3Id();
                    String fileSize = scheduleBeanList.get(adapterPosition).getFileSize();
                    delTiming(id,weeks,time,mp3id,fileSize);
                }
            }
        }
    };
    //删除定时计划任务
    private void delTiming(String id,String weeks,String time,String mp3id,String fileSize){
        // Joins the device ids the same way as sendTimingOrder, with a comma after each value.
        String deviceId="";
        for (String string: deviceIdMap.values()){
            deviceId+=string+",";
        }
        // With flag "1", the device delete command goes first. The stored schedule is deleted by
        // id only when that command responds, and the list reloads only when the record delete
        // responds. A failure at any step ends the chain through an empty onError and leaves the
        // row on screen.
        if(strFlag.equals("1")){
            String url1 = this.getResources().getString(R.string.basepath) + "sendDeleteTimingOrder";//删除设备上的播放计划任务
            HashMap<String,String> params = new HashMap<>();
            params.put("deviceIds",deviceId);
            params.put("weeks",weeks);
            params.put("time",time);
            params.put("mp3Id",mp3id);
            params.put("fileSize",fileSize);
            try {
                new DataAsyncTask(params, new HttpCallbackListener() {
                    @Override
                    public void onFinish(String response) throws JSONException, InterruptedException {
                        String url = getResources().getString(R.string.basepath) + "deleteScheduleById";
                        HashMap<String,String> params = new HashMap<>();
                        params.put("scheduleId",id);
                        try {
                            new DataAsyncTask(params, new HttpCallbackListener() {
                                @Override
                                public void onFinish(String response) throws JSONException, InterruptedException {
                                    //重新查询数据库 显示最新定时计划数据
                                    loadData();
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
                    public void onError(Exception e) {

                    }
                }).execute(url1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(strFlag.equals("2")){
            // Flag "2" adds the same device lookup as sendTimingOrder in front, so the chain is
            // lookup, device delete, record delete, reload.
            String url1 = getResources().getString(R.string.basepath) + "getDeviceListByUserIdMult";
            HashMap<String,String> params1 = new HashMap<>();
            // The joined map values are posted under the userId key, matching the lookup call in
            // sendTimingOrder.
            params1.put("userId",deviceId);
            try {
                new DataAsyncTask(params1, new HttpCallbackListener() {
                    @Override
                    public void onFinish(String response) throws JSONException, InterruptedException {
                        JSONObject jsonObject = new JSONObject(response);
                        String data = jsonObject.getString("data");
                        JSONArray jsonArray = new JSONArray(data);
                        String deviceIds ="";
                        for (int i=0;i<jsonArray.length();i++){
                            // The returned ids are joined with a trailing comma, replacing the
                            // joined map values for the device command.
                            deviceIds+=jsonArray.get(i)+",";
                        }
                        String url = getResources().getString(R.string.basepath) + "sendDeleteTimingOrder";//删除设备上的播放计划任务
                        HashMap<String,String> params = new HashMap<>();
                        params.put("deviceIds",deviceIds);
                        params.put("weeks",weeks);
                        params.put("time",time);
                        params.put("mp3Id",mp3id);
                        params.put("fileSize",fileSize);
                        try {
                            new DataAsyncTask(params, new HttpCallbackListener() {
                                @Override
                                public void onFinish(String response) throws JSONException, InterruptedException {
                                    // The stored schedule is removed only after the device delete
                                    // responds. Reversing the order could drop the record while
                                    // the device still holds the schedule.
                                    String url = getResources().getString(R.string.basepath) + "deleteScheduleById";
                                    HashMap<String,String> params = new HashMap<>();
                                    params.put("scheduleId",id);
                                    try {
                                        new DataAsyncTask(params, new HttpCallbackListener() {
                                            @Override
                                            public void onFinish(String response) throws JSONException, InterruptedException {
                                                //重新查询数据库 显示最新定时计划数据
                                                loadData();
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
                                public void onError(Exception e) {

                                }
                            }).execute(url);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                }).execute(url1);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The branch taken depends on the box's current label, not its checked state. The
        // select-all label selects every row through the adapter's All. The cancel label clears
        // the adapter through neverall and empties all three selection structures.
        if(v.getId()==R.id.cb_allselect_timing){
            if(cb_allselect_timing.getText().toString().trim().equals("全选")){
                scheduleIdMap = scheduleListAdapter.All();
                // 先清空已单选的项，避免重复加入
                selectScheduleBeans.clear();
                // The loop runs over scheduleIdMap.size() indexes and takes beans from
                // scheduleBeanList at the same index. With 3 rows, positions becomes {0=0, 1=1,
                // 2=2} and all three beans are selected, and keys already present are overwritten
                // rather than duplicated.
                for (int i=0;i<scheduleIdMap.size();i++){
                    ScheduleBean scheduleBean = scheduleBeanList.get(i);
                    selectScheduleBeans.add(scheduleBean);
                    positions.put(i,i);
                }
                cb_allselect_timing.setText("取消全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlue));
            }else if(cb_allselect_timing.getText().toString().trim().equals("取消全选")){
                scheduleListAdapter.neverall();
                scheduleIdMap.clear();
                selectScheduleBeans.clear();
                positions.clear();
                cb_allselect_timing.setText("全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    }

    @Override
    public void reloadData() {
        loadData();
    }
}
