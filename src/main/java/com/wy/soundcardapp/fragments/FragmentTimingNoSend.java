/*
 * Shows a swipeable, refreshable list of timed tasks with status "0" for the devices passed in
 * through the host activity's intent, and sends the tasks the user picks to those devices.
 * Selection is kept in three places that must stay in step: positions, selectScheduleBeans and the
 * adapter's own check state. The item click handler, the select-all checkbox, loadData and
 * sendTimingOrder each update or reset all three together. Every server call goes through
 * DataAsyncTask with a parameter map and a callback, and deletion and returning from
 * AddTimingActivity both lead back into loadData. The host must be a TimingAllActivity, which can
 * ask for a reload through the DataListener callback.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener of the select-all checkbox only, so onClick below handles just
 * that id. The DataListener side lets the host activity call reloadData.
 */
public class FragmentTimingNoSend extends Fragment implements View.OnClickListener, DataListener {


    /**
     * Root view inflated in onCreateView; initSwipeRecyclerView looks its children up through it,
     * so it must be set before that call.
     */
    private View view;
    private SwipeRefreshLayout mRefreshLayout;
    private SwipeRecyclerView swipeRecyclerView;

    /**
     * Built in initAdapter. It keeps each row's checkbox state, which clearCheckBoxRefresh,
     * multiplesel, All and neverall change.
     */
    private ScheduleListAdapter scheduleListAdapter;
    /**
     * Replaced on every successful load. Adapter positions index into it, so a click handler must
     * not run against an older list.
     */
    private List<ScheduleBean> scheduleBeanList;
    private CheckBox cb_allselect_timing;

    /**
     * Holds whatever the adapter returned from multiplesel or All. It is cleared when sending or
     * deselecting all, and select-all reads its size to decide how many rows to select.
     */
    private Map<String, String> scheduleIdMap = new HashMap<>();
    /**
     * Read from the intent. Its values are joined into the device id string for sending, and its
     * first key or value picks the query used by loadData.
     */
    private Map<String, String> deviceIdMap;
    /**
     * Replaced by the intent's "flag" extra in onCreateView. sendTimingOrder only acts on "1" or
     * "2".
     */
    private String strFlag = "";
    /**
     * A position maps to itself, and presence means selected. The click handler and select-all
     * both keep this in step with selectScheduleBeans.
     */
    private Map<Integer, Integer> positions = new HashMap<>();
    /**
     * Selected beans in the order they were chosen. sendTimingOrder builds the payload in this
     * order.
     */
    private List<ScheduleBean> selectScheduleBeans = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_timing_nosend, container, false);
        } else {

            view = inflater.inflate(R.layout.fragment_timing_nosend, container, false);
        }

        // The host activity's intent supplies the send mode ("flag") and the target devices, which
        // loadData and sendTimingOrder both rely on.
        Intent intent = getActivity().getIntent();
        strFlag = intent.getStringExtra("flag");
        deviceIdMap = (HashMap<String, String>) intent.getSerializableExtra("deviceIdMap");


        initSwipeRecyclerView();
        initAdapter();
        loadData();

        // The send button only builds and posts the payload. Once sendTimingOrder returns, the
        // list of chosen beans is emptied.
        Button btn_sendtiming = view.findViewById(R.id.btn_sendtiming);
        btn_sendtiming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendTimingOrder();
                // This runs after sendTimingOrder has already built paramstr from the selection,
                // so clearing here does not change what is sent. It only empties the selection for
                // the next round.
                selectScheduleBeans.clear();


            }
        });
        cb_allselect_timing = view.findViewById(R.id.cb_allselect_timing);
        cb_allselect_timing.setOnClickListener(this);

        return view;
    }

    /**
     * An empty selection only shows a prompt. Otherwise the row checks, positions and select-all
     * label are reset first, then the device id string and payload are built, and the request path
     * depends on strFlag.
     */
    private void sendTimingOrder() {

        if (selectScheduleBeans.size() == 0) {

            MessageUtil.tipFunc(getContext(), "请选择定时任务！");

        } else {


            // The adapter clears the rows in positions, so this must run before positions.clear()
            // on the next lines. selectScheduleBeans is left intact here because the payload below
            // still needs it.
            scheduleListAdapter.clearCheckBoxRefresh(positions);
            scheduleIdMap.clear();
            positions.clear();
            cb_allselect_timing.setText("全选");
            cb_allselect_timing.setChecked(false);
            cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));


            //选择批量设备id拼接
            String ids = "";
            // Each device id is followed by a comma, so values "a" and "b" give "a,b," in the
            // map's iteration order. The trailing comma is kept in what is sent.
            Iterator<String> iterator = deviceIdMap.values().iterator();
            while (iterator.hasNext()) {
                ids = ids + iterator.next() + ",";
            }



            //获取选择的定时任务
            String paramstr = "";
            // Each task becomes weeks-startTime-mp3id-fileSize-musicUrl-id followed by "@". For
            // example, weeks W, time T, mp3Id "123", size "500", url U and id 7 give
            // "W-T-0123-500-U-7@".
            Iterator<ScheduleBean> scheduleIterator = selectScheduleBeans.iterator();
            while (scheduleIterator.hasNext()) {
                String mp3id = "";
                ScheduleBean scheduleBean = scheduleIterator.next();
                // An mp3Id shorter than 20 characters gets one leading "0", so "123" becomes
                // "0123". Ids of 20 or more characters are sent as they are.
                if (scheduleBean.getMp3Id().length() < 20) {
                    mp3id = "0" + scheduleBean.getMp3Id();
                } else {
                    mp3id = scheduleBean.getMp3Id();
                }
                paramstr = paramstr + scheduleBean.getWeeks() + "-" + scheduleBean.getStartTime() + "-" + mp3id + "-" + scheduleBean.getFileSize() + "-" + scheduleBean.getMusicUrl() + "-"+scheduleBean.getId()+"@";
            }

            String userId = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());//用户uid


            // With flag "1" the joined device ids go straight to sendTimingOrder together with the
            // user uid and the payload.
            if (strFlag.equals("1")) {

                String url = getResources().getString(R.string.basepath) + "sendTimingOrder";
                HashMap<String, String> map = new HashMap<>();
                map.put("deviceIds", ids);
                map.put("userId", userId);
                map.put("data", paramstr);


                try {

                    new DataAsyncTask(map, new HttpCallbackListener() {
                        @Override
                        public void onFinish(String response) throws JSONException, InterruptedException {
                            // The server's "message" field is shown as is. A response without it
                            // makes getString throw a JSONException inside onFinish.
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.getString("message");

                            MessageUtil.tipFunc(getContext(), message);

                        }

                        @Override
                        public void onError(Exception e) {
                            // isAdded guards the toast so nothing is shown after the fragment has
                            // been detached from its activity.
                            if (isAdded()) {
                                MessageUtil.tipFunc(getContext(), "发送失败！");
                            }
                        }
                    }).execute(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (strFlag.equals("2")) {
                //根据ids获取设备列表


                String url = getResources().getString(R.string.basepath) + "getDeviceListByUserIdMult";
                HashMap<String, String> map = new HashMap<>();
                // With flag "2" the joined values from deviceIdMap are sent under the "userId"
                // key. The reply's "data" array gives the device ids that the real send uses.
                map.put("userId", ids);
                try {

                    // paramstr is reassigned in the loop, so it is not effectively final. The
                    // anonymous callbacks below can only capture this final copy.
                    String finalParamStr = paramstr;
                    new DataAsyncTask(map, new HttpCallbackListener() {
                        @Override
                        public void onFinish(String response) throws JSONException, InterruptedException {
                            JSONObject jsonObject = new JSONObject(response);
                            String data = jsonObject.getString("data");
                            JSONArray jsonArray = new JSONArray(data);
                            String deviceIds = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // The same trailing-comma format as the ids built in
                                // sendTimingOrder, e.g. [5,6] gives "5,6,".
                                deviceIds += jsonArray.get(i) + ",";

                            }

                            //调用发送定时指令接口
                            String url = getResources().getString(R.string.basepath) + "sendTimingOrder";
                            // This inner map shadows the outer one. It carries the resolved device
                            // ids in place of the joined values sent in the first request.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("deviceIds", deviceIds);
                            map.put("userId", userId);
                            map.put("data", finalParamStr);

                            try {

                                // The second request starts only from the first one's onFinish, so
                                // the send never runs before the device ids are known.
                                new DataAsyncTask(map, new HttpCallbackListener() {
                                    @Override
                                    public void onFinish(String response) throws JSONException, InterruptedException {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String message = jsonObject.getString("message");

                                        MessageUtil.tipFunc(getContext(), message);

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
    }


    /**
     * Must run after initSwipeRecyclerView, because swipeRecyclerView is only assigned there.
     */
    private void initAdapter() {
        scheduleListAdapter = new ScheduleListAdapter(getContext());
        swipeRecyclerView.setAdapter(scheduleListAdapter);
    }


    /**
     * Wires pull-to-refresh, row clicks, the swipe delete menu and the load-more footer onto the
     * list. The footer view is both added as a footer and set as the load-more view.
     */
    private void initSwipeRecyclerView() {

        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener); // 刷新监听。

        swipeRecyclerView = view.findViewById(R.id.srv_timinglist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        swipeRecyclerView.setLayoutManager(linearLayoutManager);


        swipeRecyclerView.setOnItemClickListener(mItemClickListener);//相应点击事件
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);//菜单创建器
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);//菜单相应点击事件

        // 自定义的核心就是DefineLoadMoreView类。
        DefineLoadMoreView loadMoreView = new DefineLoadMoreView(getContext());
        //addFooterView与setLoadMoreView一同使用
        swipeRecyclerView.addFooterView(loadMoreView); // 添加为Footer。
        swipeRecyclerView.setLoadMoreView(loadMoreView); // 设置LoadMoreView更新监听。
        swipeRecyclerView.setLoadMoreListener(mLoadMoreListener); // 加载更多的监听。
    }


    /**
     * 刷新监听。
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After a one-second delay the spinner is stopped and the whole list is fetched again.
            // That fetch also clears any selection.
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    mRefreshLayout.setRefreshing(false);
                    loadData();
                }
            }, 1000);
        }
    };
    /**
     * 加载更多。
     */
    int loadMoreCount = 1;
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first load-more call finishes with both flags false and does not fetch.
                    // Every later call passes hasMore true and reloads the full list instead of
                    // appending a page.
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


    /**
     * RecyclerView的Item的Click监听。
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(View view, int adapterPosition) {

            if (cb_allselect_timing.getText().toString().trim().equals(" 取消全选")) {
                cb_allselect_timing.setText(" 全选");
                cb_allselect_timing.setChecked(false);
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            // Toggles the clicked row. Map.remove here boxes the int and removes by key, and
            // List.remove gets a bean, so it removes by equality rather than by index. When
            // positions is empty the row is always added.
            if (positions.size() > 0) {
                if (positions.get(adapterPosition) != null && positions.get(adapterPosition) == adapterPosition) {
                    positions.remove(adapterPosition);
                    selectScheduleBeans.remove(scheduleBeanList.get(adapterPosition));
                } else {
                    positions.put(adapterPosition, adapterPosition);
                    selectScheduleBeans.add(scheduleBeanList.get(adapterPosition));
                }
            } else {
                positions.put(adapterPosition, adapterPosition);
                selectScheduleBeans.add(scheduleBeanList.get(adapterPosition));
            }

            // The adapter turns the selected positions into the id map that it returns, and it
            // also updates the row checks.
            scheduleIdMap = scheduleListAdapter.multiplesel(positions);

            // Keeps the select-all box in step with the selection. With 3 rows, selecting rows 0,
            // 1 and 2 checks it; clicking row 1 again leaves 2 of 3 selected and unchecks it.
            if (positions.size() == scheduleBeanList.size()) {
                cb_allselect_timing.setChecked(true);
                cb_allselect_timing.setText(" 取消全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            if (positions.size() < scheduleBeanList.size()) {
                cb_allselect_timing.setChecked(false);
                cb_allselect_timing.setText(" 全选");
                cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));

            }
        }
    };
    /**
     * 菜单创建器。
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // Each row gets one right-side delete item as wide as the dp80 dimension and as tall
            // as the row.
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);

            // MATCH_PARENT 自适应高度，保持和Item一样高;
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            rightMenu.addMenuItem(deleteItem); // 各种文字和图标属性设置。
        }
    };
    /**
     * RecyclerView的Item的Menu点击监听。
     */
    private OnItemMenuClickListener mMenuItemDelClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
            // Closes the swiped menu before acting. Only the first item of the right menu is
            // handled, and the data is read from scheduleBeanList at adapterPosition.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
            int position = menuBridge.getPosition(); // RecyclerView的Item的position。
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) { // 删除
                if (position == 0) { // 普通的删除菜单。
                    String deleteId = scheduleBeanList.get(adapterPosition).getId().toString(); // 获取对应数据的Id。

                    String weekstr = scheduleBeanList.get(adapterPosition).getWeeks();
                    String timestr = scheduleBeanList.get(adapterPosition).getStartTime();
                    String mp3id = "";
                    if (scheduleBeanList.get(adapterPosition).getMp3Id().length() < 20) {
                        mp3id = "0" + scheduleBeanList.get(adapterPosition).getMp3Id();

                    } else {
                        mp3id = scheduleBeanList.get(adapterPosition).getMp3Id();
                    }
                    String mp3Size = scheduleBeanList.get(adapterPosition).getFileSize();

                    // The delete request goes by the task id. The list is reloaded from its
                    // success callback, not updated locally.
                    delTiming(deleteId);
                }


            }
        }
    };

    /**
     * Passes the same device map on to the add screen. Request code 1 is what onActivityResult
     * checks for.
     */
    private void toAddTimingActivity() {
        Intent intent = new Intent(getContext(), AddTimingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }


    //把启动后的activity的请求码再回传回来
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for request code 1 whatever the result code is, so returning from the add screen
        // always refreshes the list.
        if (requestCode == 1) {

            loadData();
        }
    }

    /**
     * The host must be a TimingAllActivity, or this cast throws. Registering here lets that
     * activity trigger reloadData().
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((TimingAllActivity) activity).addListener(this);

    }

    /**
     * A map with more than one entry, or a first value containing "@", queries getScheduleList by
     * the stored user uid. Only a single entry without "@" queries getScheduleListByDeviceId with
     * the map's first key. Both ask for status "0".
     */
    private void loadData() {

        String url = "";

        HashMap<String, String> map = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            //当有多设备或群组才调用查询所有定时
            String deviceId = BaseFunctionUtil.getFirstValue(deviceIdMap);
            if (deviceId.contains("@")) {
                url = getResources().getString(R.string.basepath) + "getScheduleList";
                map.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status", "0");
            } else {
                url = getResources().getString(R.string.basepath) + "getScheduleList";
                map.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status", "0");
            }
        } else {//不等于调用查询同一设备定时
            String deviceId = BaseFunctionUtil.getFirstValue(deviceIdMap);
            if (deviceId.contains("@")) {
                url = getResources().getString(R.string.basepath) + "getScheduleList";
                map.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(getActivity()));
                map.put("status", "0");
            } else {
                url = getResources().getString(R.string.basepath) + "getScheduleListByDeviceId";
                map.put("deviceId", BaseFunctionUtil.getFirstKey(deviceIdMap));
                map.put("status", "0");
            }


        }


        try {

            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {

                    // parseTimingData returns an empty list for "{}" and null when the JSON cannot
                    // be parsed.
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

    /**
     * Builds one ScheduleBean per element of the "data" array. Every listed field must be present,
     * because a single missing key makes getString or getLong throw, and the whole call then
     * returns null instead of a partial list.
     */
    private List<ScheduleBean> parseTimingData(String response) {

        try {

            List<ScheduleBean> scheduleBeanList = new ArrayList<>();


            //解析json数据
            if (!response.equals("{}")) {
                JSONObject jsonObject = new JSONObject(response);
                String data = jsonObject.getString("data");
                JSONArray jsonArray = new JSONArray(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    ScheduleBean scheduleBean = new ScheduleBean();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    scheduleBean.setId(jsonObject1.getLong("id"));
                    scheduleBean.setMp3Id(jsonObject1.getString("mp3Id"));
                    scheduleBean.setScheduleName(jsonObject1.getString("scheduleName"));
                    scheduleBean.setStartTime(jsonObject1.getString("startTime"));
                    scheduleBean.setWeeks(jsonObject1.getString("weeks"));
                    scheduleBean.setUserId(jsonObject1.getString("userId"));
                    scheduleBean.setFileSize(jsonObject1.getString("fileSize"));
                    scheduleBean.setMusicUrl(jsonObject1.getString("musicUrl"));
                    scheduleBean.setMp3Name(jsonObject1.getString("mp3Name"));
                    scheduleBean.setStatus(jsonObject1.getString("status"));


                    scheduleBeanList.add(scheduleBean);
                }
            }


            return scheduleBeanList;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Only a successful response triggers the reload. An error leaves the list as it is.
     */
    private void delTiming(String deleteId) {
        String url = getResources().getString(R.string.basepath) + "deleteScheduleById";
        HashMap<String, String> map = new HashMap<>();
        map.put("scheduleId", deleteId);
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_allselect_timing:
                // The checkbox has already toggled its own checked state before this listener
                // runs, so this branch only changes the label and color. The label text, not the
                // checked state, decides between select-all and deselect-all.
                if (cb_allselect_timing.getText().toString().trim().equals("全选")) {
                    // All marks every row in the adapter and returns the id map. Its size is then
                    // used as the row count, which assumes it matches scheduleBeanList.
                    scheduleIdMap = scheduleListAdapter.All();
                    // 先清空已单选的任务，避免重复加入
                    selectScheduleBeans.clear();
                    // Row i maps to position i and to bean i, for example 3 rows give positions
                    // {0=0, 1=1, 2=2} and all three beans in list order.
                    for (int i = 0; i < scheduleIdMap.size(); i++) {
                        ScheduleBean scheduleBean = scheduleBeanList.get(i);
                        selectScheduleBeans.add(scheduleBean);
                        positions.put(i, i);
                    }
                    cb_allselect_timing.setText("取消全选");
                    cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlue));
                } else if (cb_allselect_timing.getText().toString().trim().equals("取消全选")) {
                    // Clears the adapter's checks and all three selection records, so a later item
                    // click starts from an empty selection.
                    scheduleListAdapter.neverall();
                    scheduleIdMap.clear();
                    selectScheduleBeans.clear();
                    positions.clear();
                    cb_allselect_timing.setText("全选");
                    cb_allselect_timing.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                break;
        }
    }


    @Override
    public void reloadData() {

        loadData();


    }
}
