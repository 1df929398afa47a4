/*
 * Shows the user's scheduled tasks, opens AddTimingActivity to add one, and deletes one from its
 * row. loadScheduleList fetches the list, parseScheduleData turns it into ScheduleBean objects,
 * and the result is stored in scheduleBeanList and handed to the adapter. Pull-to-refresh,
 * load-more, returning from the add screen and a finished delete all call loadScheduleList, so the
 * whole list is replaced each time. The delete button finds its task by indexing scheduleBeanList
 * with the row position, so that list must match what the adapter shows.
 */
package com.wy.soundcardapp.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.ScheduleListAdapter;
import com.wy.soundcardapp.beans.ScheduleBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.wy.soundcardapp.views.AddTimingActivity;
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTimingTask extends Fragment implements ScheduleListAdapter.InnerItemOnClickListener, OnItemClickListener {

    private SwipeRecyclerView swipeTimeRecyclerView;
    private ScheduleListAdapter scheduleListAdapter;
    /**
     * This is the same list given to the adapter, and itemClick indexes it by row position; it is
     * null after a reply that fails to parse.
     */
    private List<ScheduleBean> scheduleBeanList;
    private SwipeRefreshLayout mRefreshLayout;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Landscape uses a separate layout, so both layouts need the same view ids for the init
        // methods to find.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_timing_task_horizontal, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_timing_task, container, false);
        }

        // The order matters: initAdapter needs the list view from initSwipeRecyclerView, and the
        // load ends in a call on the adapter.
        initControl();
        initSwipeRecyclerView();
        initAdapter();
        loadScheduleList();

        return view;
    }

    //初始化控件
    private void initControl(){
        StatusBarUtil.initSystemBar(false, getActivity());

        TitleBar titleBar = view.findViewById(R.id.timing_titlebar);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
            }

            @Override
            public void onTitleClick(View v) {

            }

            // Only the right title button does anything: it opens the add screen.
            @Override
            public void onRightClick(View v) {
                toAddTimingActivity();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 matches the request made in toAddTimingActivity; the list reloads whatever the
        // result code is, so it also reloads after a cancelled add.
        if (requestCode == 1) {
            //刷新定时任务列表
            loadScheduleList();
        }
    }

    //初始化列表
    private void initSwipeRecyclerView() {
        mRefreshLayout = view.findViewById(R.id.refreshTimeLayout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        swipeTimeRecyclerView = view.findViewById(R.id.srv_schedulelist);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        swipeTimeRecyclerView.setLayoutManager(linearLayoutManager);
        // Sets the footer state to "not empty, more may follow" before the load-more view is
        // attached.
        swipeTimeRecyclerView.loadMoreFinish(false, true);
        swipeTimeRecyclerView.setOnItemClickListener(this::onItemClick);
        
        DefineLoadMoreView foot=new DefineLoadMoreView(getContext());
        swipeTimeRecyclerView.addFooterView(foot);//添加底部视图
        swipeTimeRecyclerView.setLoadMoreView(foot);//添加自定义加载更多
        swipeTimeRecyclerView.setLoadMoreListener(mLoadMoreListener);

    }

    //下拉刷新定时任务列表
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Waits 1000 ms, then stops the spinner and reloads the list.
            swipeTimeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                    loadScheduleList();
                }
            }, 1000);
        }
    };
    /**
     * The same pattern as the log screen: the first load-more only finishes with "no more" and
     * bumps the count to 2. Later triggers report more and reload the whole list instead of adding
     * a page.
     */
    int loadMoreCount = 1;
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeTimeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(loadMoreCount==1){
                        swipeTimeRecyclerView.loadMoreFinish(false, false);
                        loadMoreCount++;
                    }else{
                        swipeTimeRecyclerView.loadMoreFinish(false, true);
                        loadScheduleList();
                    }
                }
            }, 1000);
        }
    };

    //初始化adapter
    private void initAdapter(){
        scheduleListAdapter = new ScheduleListAdapter(getContext());
        //设置adapter
        swipeTimeRecyclerView.setAdapter(scheduleListAdapter);

        //为adapter中定时任务的删除按钮设置监听事件
        scheduleListAdapter.setOnInnerItemOnClickListener(this::itemClick);
    }

    private void toAddTimingActivity() {
        Intent intent = new Intent(getContext(), AddTimingActivity.class);
        // If an AddTimingActivity is already in the task, it is brought to the front rather than a
        // new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent,1);
    }

    private void loadScheduleList() {
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(getActivity());
        String url = getResources().getString(R.string.basepath)+"getScheduleByUserId";
        HashMap<String, String> params = new HashMap<>();
        // serverIp is a fixed literal here and in deleteSchedule.
        params.put("userId", uid);
        params.put("serverIp", "203.0.113.10");
        try {
            new DataAsyncTask(params, new HttpCallbackListener() {

                @Override
                public void onError(Exception e) {
                    // Skips the toast once the fragment is detached, because there may be no
                    // context left to show it in.
                    if (isAdded()) {
                        MessageUtil.tipFunc(getContext(), "获取定时任务失败！");
                    }
                }

                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    // A reply that fails to parse gives null, and that null goes to the adapter.
                    scheduleBeanList = parseScheduleData(result);
                    scheduleListAdapter.setData(scheduleBeanList);
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析数据
    private List<ScheduleBean> parseScheduleData(String postResult) {
        try {
            List<ScheduleBean> scheduleBeans = new ArrayList<ScheduleBean>();
            JSONObject jsonObject = new JSONObject(postResult);
            String data = jsonObject.getString("data");
            // A JSON null in data comes back from getString as the text "null", and that case
            // gives an empty list rather than null.
            if(!data.equals("null")){
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    ScheduleBean scheduleBean = new ScheduleBean();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // The id arrives as text and is parsed to a long; a non-numeric id throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    scheduleBean.setScheduleId(Long.parseLong(obj.getString("id")));
                    scheduleBean.setScheduleName(obj.getString("beanName"));
                    scheduleBean.setMp3Name(obj.getString("mp3Name"));
                    scheduleBean.setRunStatus(obj.getString("runStatus"));
                    scheduleBean.setCronInfo(obj.getString("cronInfo"));
                    scheduleBeans.add(scheduleBean);
                }
            }
            return scheduleBeans;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //删除定时任务
    private void deleteSchedule(Long id) {
        String url = getResources().getString(R.string.basepath)+"deleteSchedule";
        HashMap<String, String> params = new HashMap<>();
        // The id is sent as a comma-terminated list; for example, 42 becomes "42,".
        params.put("scheduleIds", id+",");
        params.put("serverIp", "203.0.113.10");
        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String result) throws JSONException, InterruptedException {
                    // Reloads after any reply without reading it; on error nothing happens and the
                    // list stays as it was.
                    loadScheduleList();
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
    public void itemClick(View view) {
        if(view.getId() == R.id.btn_deletetiming){
            //删除定时任务
            int position = (int) view.getTag();

            // Uses the row position from the tag to find the task's id.
            deleteSchedule(scheduleBeanList.get(position).getScheduleId());
        }
    }

    /**
     * Row taps are routed here and deliberately do nothing; only the delete button acts.
     */
    @Override
    public void onItemClick(View view, int position) {

    }
	
}
