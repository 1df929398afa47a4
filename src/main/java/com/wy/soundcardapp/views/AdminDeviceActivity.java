/*
 * Shows the devices assigned to one administrator, removes one on swipe, and assigns more picked
 * on another screen. The administrator's id, tenant code, user name and real name arrive as one
 * comma-joined extra. onCreate parses it into the fields that every later request reads. The list
 * is fetched in onCreate, in each onResume, after a delete, and after an assignment whose state is
 * "1"; each fetch replaces deviceBeanList, which swipe deletes index by position. The title bar's
 * right button opens SelectDeviceActivity with request code 3, and its result lists chosen devices
 * whose ids are joined and posted to the assignment endpoint.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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
 * 授权终端列表
 * */
public class AdminDeviceActivity extends AppCompatActivity {
    //用户id
    String userId ="";
    //租户码
    String tenantCode="";
    //用户名
    String userName="";
    //真实姓名
    String realName="";
    //我的终端列表
    SwipeRecyclerView srv_mydevicelist;


    //Recyclerview分割线
    private RecyclerView.ItemDecoration itemDecorationAt;

    //终端列表
    private List<DeviceBean> deviceBeanList;

    //管理员终端列适配器
    private MyDeviceAdapter myDeviceAdapter;

    //返回的点选结果
    private List<DeviceBean> selectDeviceBeanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both orientation layouts must contain the mydevice_titlebar and srv_mydevicelist ids
        // looked up later.
        if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            //设置横屏显示
            setContentView(R.layout.activity_admin_device_horizontal);
        }else {
            setContentView(R.layout.activity_admin_device);
        }
        //设置状态栏颜色
        StatusBarUtil.initSystemBar(false,this);
        //初始化控件
        initControls();
        //初始化sweiperecyclerview设置
        initSwipeRecyclerView();
        //初始化适配器
        initAdapter();

        //接参，请求接口
        String intentData=getIntent().getStringExtra("userId");
        // The extra must split into at least four pieces, in order id, tenant code, user name,
        // real name; fewer pieces throws at the indexing below.
        String[] intentDataArray=intentData.split(",");
        userId=intentDataArray[0];
        tenantCode=intentDataArray[1];
        userName=intentDataArray[2];
        realName=intentDataArray[3];
        // onResume also runs right after onCreate, so the first display sends this request twice.
        loadDeviceData(userId,tenantCode);
    }



    @Override
    public void onResume() {
        // Reloads on every return to the screen, e.g. back from SelectDeviceActivity; the fields
        // are already filled because onCreate always runs before onResume.
        loadDeviceData(this.userId,this.tenantCode);
        super.onResume();
    }

    /**
     * 初始化控件
     * */
    private void initControls(){
        TitleBar titleBar=findViewById(R.id.mydevice_titlebar);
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
                toSelectDeviceActivity();
            }
        });
        //我的终端列表
        srv_mydevicelist=findViewById(R.id.srv_mydevicelist);
    }


    /**
     * 初始化终端管理侧滑
     * */
    private void initSwipeRecyclerView(){
        // Looks up the same view that initControls already assigned.
        srv_mydevicelist=findViewById(R.id.srv_mydevicelist);
//设置布局管理器
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        srv_mydevicelist.setLayoutManager(layoutManager);
//添加分割线
        DefaultItemDecoration itemDecoration=new DefaultItemDecoration(getResources().getColor(R.color.colorGray),0, 5);
        // The divider is added only while itemDecorationAt is still null. The first decoration is
        // then stored, so a repeat call would not stack a second divider.
        if(itemDecorationAt==null){
            srv_mydevicelist.addItemDecoration(itemDecoration);
        }
        if(srv_mydevicelist.getItemDecorationCount()>0){
            //不为空
            itemDecorationAt=srv_mydevicelist.getItemDecorationAt(0);
        }

//设置侧滑菜单创建器。
        srv_mydevicelist.setSwipeMenuCreator(swipeMenuCreator);

//设置菜单Item.点击侧滑菜单监听器。
        srv_mydevicelist.setOnItemMenuClickListener(mMenuItemClickListener);
    }

    /**
     * 初始化我的终端适配器
     * */
    private void initAdapter(){
        myDeviceAdapter=new MyDeviceAdapter(this);
        srv_mydevicelist.setAdapter(myDeviceAdapter);
    }

    /**
     * 跳转到选择终端界面
     * */
    private void toSelectDeviceActivity(){
        Intent intent =new Intent(this,SelectDeviceActivity.class);
        // REORDER_TO_FRONT brings an existing SelectDeviceActivity instance forward instead of
        // starting another; the bundle attached is empty.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle=new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent,3);
    }

    /**
     * 请求接口获取管理员的终端管理
     * */
    private void loadDeviceData(String userId,String tenantCode){
        String url=getResources().getString(R.string.basepath)+"getClientDeviceList";
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("userid",userId);
        hashMap.put("tenantCode",tenantCode);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // deviceBeanList is replaced, or set to null if parsing fails, and passed to
                    // the adapter as is.
                    deviceBeanList=parseDeviceData(response);
                    myDeviceAdapter.setData(deviceBeanList,false);
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 解析获取终端列表的数据
     * */
    private List<DeviceBean> parseDeviceData(String response){
        try {
            List<DeviceBean> list=new ArrayList<DeviceBean>();
            JSONObject tempWebDataJson=new JSONObject(response);
            // Same response shape as the administrator list: a "data" array, where any missing key
            // in any entry fails the whole parse.
            String jsonArrayText=tempWebDataJson.getString("data");
            JSONArray jsonArray=new JSONArray(jsonArrayText);
            for (int i=0;i<jsonArray.length();i++){
                DeviceBean deviceBean=new DeviceBean();
                JSONObject tempJsonObject=jsonArray.getJSONObject(i);
                String id=tempJsonObject.getString("id");
                String device_uid=tempJsonObject.getString("device_uid");
                String device_name=tempJsonObject.getString("device_name");
                String device_status=tempJsonObject.getString("device_status");
                String deviceType=tempJsonObject.getString("device_type");
                deviceBean.setId(id);
                // device_uid goes into the device_id field, which assignment sends, while the
                // record "id" is the key that delete sends.
                deviceBean.setDevice_id(device_uid);
                deviceBean.setDevice_name(device_name);
                deviceBean.setDevice_status(device_status);
                deviceBean.setDevice_type(deviceType);
                list.add(deviceBean);
            }
            return  list;
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 侧滑菜单创建
     * */
    private SwipeMenuCreator swipeMenuCreator=new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            int width=getResources().getDimensionPixelSize(R.dimen.dp80);
            SwipeMenuItem deleteItem=new SwipeMenuItem(getApplicationContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A single right-side item, so menu position 0 is the delete button.
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * 删除的点击事件
     * */
    private OnItemMenuClickListener mMenuItemClickListener=new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            //关闭被点击的菜单
            menuBridge.closeMenu();
            //删除数据
            int direction=menuBridge.getDirection();
            int menuPosition=menuBridge.getPosition();
            // position indexes deviceBeanList, and the record id from it, not the device uid, goes
            // to the delete call.
            if (direction== SwipeRecyclerView.RIGHT_DIRECTION&&menuPosition==0)
            {
                //获取终端id
                String id= deviceBeanList.get(position).getId();
                //调用接口删除
                delClientDevice(id);
            }
        }
    };

    /**
     * 删除管理员终端的接口
     * */
    private void delClientDevice(String deviceid){
        String url=getResources().getString(R.string.basepath)+"delClientDevice";
        final HashMap<String,String> hashMap=new HashMap<>();
        // userId is the administrator parsed from the extra in onCreate, not the logged-in user.
        hashMap.put("userid",this.userId);
        hashMap.put("deviceid",deviceid);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The response must carry "message", which is shown through MessageUtil. The
                    // list is reloaded whatever the outcome.
                    JSONObject tempJson=new JSONObject(response);
                    String message=tempJson.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(),message);
                    //请求接口
                    loadDeviceData(userId,tenantCode);
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==3){
            if (data!=null){
                // Null data, as when the picker is left without a result, skips assignment;
                // otherwise "dataDevice" is cast to an ArrayList of DeviceBean.
                selectDeviceBeanList = (ArrayList<DeviceBean>)data.getSerializableExtra("dataDevice");
                String deviceData="";
                for (DeviceBean deviceBean : selectDeviceBeanList) {
                    // Each id is followed by a comma, so devices "A" and "B" give "A,B,", and an
                    // empty selection sends "".
                    deviceData+=deviceBean.getDevice_id()+",";
                }
                //授权管理员
                issueDeviceData(deviceData);
            }
        }
    }

    /**
     * 下发终端
     * */
    private void issueDeviceData(String deviceData){
        String url=getResources().getString(R.string.basepath)+"issueUserDevice";
        HashMap<String,String> hashMap=new HashMap<>();
        // Names the administrator by user name, tenant code and real name, not by the id the other
        // requests use.
        hashMap.put("username",this.userName);
        hashMap.put("tenant_code",this.tenantCode);
        hashMap.put("deviceid",deviceData);
        hashMap.put("realname",this.realName);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject tempJson=new JSONObject(response);
                    String message=tempJson.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(),message);
                    String state=tempJson.getString("state");
                    // The message is shown either way, but the list reloads only when state is
                    // "1".
                    if (state.equals("1")){
                        //请求接口
                        loadDeviceData(userId,tenantCode);
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
