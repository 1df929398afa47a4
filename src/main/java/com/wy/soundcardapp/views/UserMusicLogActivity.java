/*
 * Shows a song request log as a list for the user id and tenant code stored in shared preferences.
 * onCreate picks a layout for the screen orientation, wires the title bar, sets up the swipe list
 * and its adapter, and then requests the log. The server reply is parsed into MusicLogBean objects
 * and handed to MusicLogListAdapter. Each row gets a right-side swipe menu with one delete item,
 * and its click handler closes the menu and reads the menu direction and position.
 */
package com.wy.soundcardapp.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.MusicLogListAdapter;
import com.wy.soundcardapp.beans.MusicLogBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户点歌日志
 */
public class UserMusicLogActivity extends Activity {

    private SwipeRecyclerView srv_musicloglist;
    /**
     * Caches the first decoration of the list. While it is null, initSwipeRecyclerView adds the
     * gray divider, so a repeated call would not stack a second one.
     */
    private RecyclerView.ItemDecoration itemDecorationAt;
    private List<MusicLogBean> musicLogBeans;
    private MusicLogListAdapter musicLogListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //切换屏幕
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 当前为横屏
            setContentView(R.layout.activity_usermusiclog_horizontal);
        } else {
            // 当前为竖屏
            setContentView(R.layout.activity_usermusiclog);
        }
        StatusBarUtil.initSystemBar(false,this);
        //返回按钮初始化
        TitleBar titleBar = findViewById(R.id.usermusiclog_titlebar);
        // Both the left and the right title buttons close the screen.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                finish();
            }
        });

        srv_musicloglist = findViewById(R.id.srv_musicloglist);
        // Order matters here: the adapter field must be set before the callback of
        // loadMusicLogData calls setData on it.
        initSwipeRecyclerView();
        initAdapter();
        loadMusicLogData();


    }

    private void initSwipeRecyclerView() {
        //布局控制器
        LinearLayoutManager manager = new LinearLayoutManager(this);
        srv_musicloglist.setLayoutManager(manager);
        //item分割线
        DefaultItemDecoration divider = new DefaultItemDecoration(getResources().getColor(R.color.colorGray),0,5);
        // The divider is added only on the first setup, then taken back as decoration 0 into
        // itemDecorationAt.
        if (itemDecorationAt == null) {
            srv_musicloglist.addItemDecoration(divider);
        }
        if (srv_musicloglist.getItemDecorationCount() > 0) {
            itemDecorationAt = srv_musicloglist.getItemDecorationAt(0);
        }


        // The menu creator and the click listener are field initializers, so they exist before
        // onCreate reaches this call.
        srv_musicloglist.setSwipeMenuCreator(swipeMenuCreator);//侧滑删除

        srv_musicloglist.setOnItemMenuClickListener(mMenuItemClickListener);//菜单点击监听
    }

    /**
     * 自定义侧滑按钮样式
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
            // Builds the same single delete item for every position, with the dp80 resource width,
            // full row height and a red background.
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);
            // 添加右侧的，如果不添加，则右侧不会出现菜单
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * 菜单点击监听
     */
    private OnItemMenuClickListener mMenuItemClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge swipeMenuBridge, int position) {
            // 先关闭菜单
            swipeMenuBridge.closeMenu();
            //左侧还是右侧菜单
            int direction = swipeMenuBridge.getDirection();
            // 菜单在Item中的Position
            int menuPosition = swipeMenuBridge.getPosition();
        }
    };

    /**
     * 为RecyclerView设置适配器
     */
    private void initAdapter() {
        musicLogListAdapter = new MusicLogListAdapter(this);
        srv_musicloglist.setAdapter(musicLogListAdapter);
    }

    /**
     * 加载点歌数据
     */
    private void loadMusicLogData() {
        // Posts userid and tenantCode to basepath plus selectUserMusicLogInfo.
        String url = getResources().getString(R.string.basepath) + "selectUserMusicLogInfo";

        HashMap<String, String> map = new HashMap<>();
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(this);
        map.put("userid",uid);
        map.put("tenantCode",tenantCode);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    musicLogBeans = parseMusicLogData(response);
                    // parseMusicLogData returns null on a malformed reply, and that null is what
                    // reaches setData.
                    musicLogListAdapter.setData(musicLogBeans);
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
     * 解析点歌数据
     * @param response
     */
    private List<MusicLogBean> parseMusicLogData(String response) {
        // The data field must hold a JSON array string, and each element needs id, mp3Name,
        // operaTime and mp3Url. One missing key throws, so the whole list is dropped and null is
        // returned instead of a partial list.
        try {
            List<MusicLogBean> musicLogList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(response);
            String result = jsonObject.getString("data");
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0;i < jsonArray.length();i++){
                MusicLogBean musicLogBean = new MusicLogBean();
                JSONObject ob = jsonArray.getJSONObject(i);
                musicLogBean.setId(ob.getString("id"));
                musicLogBean.setMp3Name(ob.getString("mp3Name"));
                musicLogBean.setOperaTime(ob.getString("operaTime"));
                musicLogBean.setMp3Url(ob.getString("mp3Url"));
                musicLogList.add(musicLogBean);
            }
            return musicLogList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
