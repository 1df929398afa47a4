/*
 * Shows the signed-in user's devices in a swipeable list and lets a device be removed by swiping
 * its row. onCreate picks a portrait or landscape layout, wires the title bar, list, divider,
 * swipe menu and adapter, then requests the list; onResume requests it again, so a fresh start
 * sends two list requests. Each list response is parsed into deviceBeanList, which the adapter
 * displays and the menu listener reads to turn a row position into a device id. A delete request
 * shows the server's message and then reloads the list.
 */
package com.wy.soundcardapp.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.MyDeviceAdapter;
import com.wy.soundcardapp.beans.DeviceBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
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

public class MyDeviceActivity extends AppCompatActivity {
    SwipeRecyclerView srv_mydevicelist;
    LinearLayout ll_bind_mydevice;
    private MyDeviceAdapter myDeviceAdapter;
    /**
     * Replaced in every list callback; null before the first response arrives and after a response
     * that fails to parse.
     */
    private List<DeviceBean> deviceBeanList;
    /**
     * First decoration found on the list, recorded so the divider is added only while none has
     * been recorded.
     */
    private RecyclerView.ItemDecoration itemDecorationAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置/切换 横竖屏
        int orientation = this.getResources().getConfiguration().orientation;
        // Only landscape selects the horizontal layout; portrait and an undefined orientation both
        // use the default one.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_my_device_horizontal);
        } else {
            setContentView(R.layout.activity_my_device);
        }

        // 状态栏
        StatusBarUtil.initSystemBar(false,this);
        //初始化控件
        initControls();
        //初始化SwipeRecyclerView
        initSwipeRecyclerView();
        //初始化适配器
        initAdapter();
        //读取设备列表
        loadDeviceData();
    }

    /**
     * Also runs right after onCreate, so the list is refreshed each time the activity returns to
     * the foreground.
     */
    @Override
    public void onResume() {
        // 读取设备列表
        loadDeviceData();
        super.onResume();
    }

    /**
     * 初始化控件
     */
    private void initControls() {
        // 标题头信息
        ((TitleBar) findViewById(R.id.mydevice_titlebar)).setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                // The left title button closes this screen; the title and right button do nothing.
                finish();
            }

            @Override
            public void onTitleClick(View v) {
            }

            @Override
            public void onRightClick(View v) {
            }
        });

        // 循环列表
        srv_mydevicelist = findViewById(R.id.srv_mydevicelist);
    }

    /**
     * 初始化SwipeRecyclerView
     */
    private void initSwipeRecyclerView() {
        srv_mydevicelist = findViewById(R.id.srv_mydevicelist);

        // 构建好设置
        LinearLayoutManager manager = new LinearLayoutManager(this);
        srv_mydevicelist.setLayoutManager(manager);
        // 添加内容分割线
        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray), 0, 5);
        // itemDecorationAt is still null on this first call, so the gray divider is added once and
        // its reference then recorded.
        if (null == itemDecorationAt) {
            srv_mydevicelist.addItemDecoration(itemDecoration);
        }
        if (srv_mydevicelist.getItemDecorationCount() > 0) {
            itemDecorationAt = srv_mydevicelist.getItemDecorationAt(0);
        }

        // 设置滑动菜单
        srv_mydevicelist.setSwipeMenuCreator(swipeMenuCreator);
        // 添加侧滑菜单被点击事件
        srv_mydevicelist.setOnItemMenuClickListener(mMenuItemClickListener);
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // 构建设备适配器
        myDeviceAdapter = new MyDeviceAdapter(this);
        srv_mydevicelist.setAdapter(myDeviceAdapter);
    }

    // 设置item滑动属性
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
            // 右滑按钮
            int width = MyDeviceActivity.this.getResources().getDimensionPixelSize(R.dimen.dp80);
            // 右侧添加一个菜单。
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext())
                    .setImage(R.drawable.ic_delete)// 菜单的图标
                    .setBackground(R.color.colorRed)// 背景色
                    .setWidth(width)// 设置菜单的宽度像素。
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);// 高，通常情况下需要平铺整个ItemView。

            // Only one item is added, on the right, so it always has menu position 0, which the
            // click listener treats as delete.
            swipeRightMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧。

            // 菜单代码创建结束。
        }
    };

    /**
     * RecyclerView的Item的Menu点击。
     */
    private OnItemMenuClickListener mMenuItemClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
            // Closing first lets the row slide back before the list is reloaded.
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection();// 左侧还是右侧菜单。
            int menuPosition = menuBridge.getPosition();// 菜单在RecyclerView的Item中的Position。

            // The adapter position is looked up in deviceBeanList, so that list must still match
            // the rows shown; a left-side click or any other menu position does nothing.
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {
                String device_id = deviceBeanList.get(adapterPosition).getId();
                delClientDevice(device_id);
            }
        }
    };

    /**
     * 加载设备数据
     */
    private void loadDeviceData() {
        // 服务器地址
        String serverAddress = getResources().getString(R.string.basepath);
        // The endpoint is the shared base path plus the action name; the request sends the stored
        // user id and tenant code.
        String deviceListUrl = serverAddress + "getClientDeviceList";

        // 参数
        HashMap<String, String> deviceListParams = new HashMap<String, String>();
        deviceListParams.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(MyDeviceActivity.this));
        deviceListParams.put("tenantCode", SharedPreferencesUtil.getSharedPreferencesTenantCode(MyDeviceActivity.this));
        try {
            // 运行异步线程
            new DataAsyncTask(deviceListParams, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // A null result from a failed parse is passed to the adapter unchanged.
                    deviceBeanList = parseDeviceData(response);
                    // 设备列表更新
                    myDeviceAdapter.setData(deviceBeanList, false);
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(deviceListUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析设备数据信息，解析失败时返回null
     */
    private List<DeviceBean> parseDeviceData(String json) {
        try {
            List<DeviceBean> arrayList = new ArrayList<DeviceBean>();
            // Android's getString turns a JSON array value into its text, so data may hold the
            // array itself or a string containing it.
            String dataText = new JSONObject(json).getString("data");
            JSONArray jsonArray = new JSONArray(dataText);
            // Every element must have all five keys. A missing key throws, and the whole call then
            // returns null rather than a partial list. For example, two devices where the second
            // lacks device_type yield null.
            for (int i = 0; i < jsonArray.length(); i++) {
                DeviceBean deviceBean = new DeviceBean();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // 设备id
                deviceBean.setId(jsonObject.getString("id"));
                // 设备ID
                deviceBean.setDevice_id(jsonObject.getString("device_uid"));
                // 设备名称
                deviceBean.setDevice_name(jsonObject.getString("device_name"));
                // 设备状态
                deviceBean.setDevice_status(jsonObject.getString("device_status"));
                // 设备类型
                deviceBean.setDevice_type(jsonObject.getString("device_type"));

                arrayList.add(deviceBean);
            }
            return arrayList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 删除设备信息
     */
    private void delClientDevice(String deviceid) {
        String deleteUrl = "";
        String superTenant = SharedPreferencesUtil.getSharedPreferencesSuperTenant(this);
        // Only "0" and "1" select an endpoint. Any other value leaves deleteUrl empty and the
        // request is still started with it.
        if (superTenant.equals("0")) {
            deleteUrl = getResources().getString(R.string.basepath) + "delClientDevice";
        } else if (superTenant.equals("1")) {
            deleteUrl = getResources().getString(R.string.basepath) + "delClientChildDeviceInfo";
        }
        // 删除参数
        HashMap<String, String> deleteParams = new HashMap<String, String>();

        deleteParams.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(MyDeviceActivity.this));
        // Unlike the list request, no tenant code is sent, only the user id and device id.
        deleteParams.put("deviceid", deviceid);

        try {
            // 运行异步线程
            new DataAsyncTask(deleteParams, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The server's message is shown and then the list is fetched again; if the
                    // response has no message, getString throws and neither happens.
                    String message = new JSONObject(response).getString("message");
                    MessageUtil.tipFunc(MyDeviceActivity.this.getApplicationContext(), message);
                    loadDeviceData();
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(deleteUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
