/*
 * Shows the tenant's other administrators in a swipeable list, fetched from the server and
 * refreshed after one is added or deleted. onCreate picks a layout by orientation and wires the
 * title bar: left closes the screen, right opens the add screen under request code 1. It then sets
 * up the list and adapter before loadData, because the network callback writes into the adapter.
 * loadData posts the stored user id and tenant code, and parseAdminData turns the "data" array
 * into beans, dropping the logged-in user. The result replaces adminBeanList, which item taps and
 * swipe deletes index by position.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.AdminAdapter;
import com.wy.soundcardapp.beans.AdminBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理员列表
 * */
public class AdminActivity extends AppCompatActivity {
    //管理员列表
    private SwipeRecyclerView swipeRecyclerView;

    //管理员列表适配器
    private AdminAdapter adminAdapter;

    //管理员数据列表
    private List<AdminBean> adminBeanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape and portrait use separate layouts, and both must contain the title bar and
        // srv_adminlist ids looked up below, or findViewById returns null.
        if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
            //设置横屏显示
            setContentView(R.layout.activity_admin_horizontal);
        }else {
            setContentView(R.layout.activity_admin);
        }

        //设置状态栏颜色
        StatusBarUtil.initSystemBar(false,this);

        TitleBar titleBar=findViewById(R.id.issuedevice_titlebar);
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
            toIssueAddUserActivity();
            }
        });
        // The list must be set up before initAdapter, which uses swipeRecyclerView, and the
        // adapter must exist before loadData, since its callback calls adminAdapter.setData.
        initSwipeRecyclerView();
        initAdapter();
        //请求接口数据
        loadData();
    }

    /**
     * 设置适配器
     * */
    private void initAdapter(){
        adminAdapter=new AdminAdapter(getApplicationContext());
        swipeRecyclerView.setAdapter(adminAdapter);
    }

    /**
     * 初始化管理员菜单
     * */
    private void initSwipeRecyclerView(){
        swipeRecyclerView=findViewById(R.id.srv_adminlist);
//设置布局管理器
        LinearLayoutManager layoutManager=new LinearLayoutManager(getApplicationContext());
        swipeRecyclerView.setLayoutManager(layoutManager);

//设置点击监听器和侧滑菜单创建器。
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);

//设置菜单Item.点击侧滑菜单监听器。
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);
    }

    /**
     * 跳转添加管理员界面
     * */
    private void toIssueAddUserActivity(){
        Intent intent=new Intent(getApplicationContext(),IssueAddUserActivity.class);
        // Request code 1 is the only one onActivityResult reloads on.
        startActivityForResult(intent,1);
    }

    /**
     * 跳转到指定管理员的终端界面
     * */
    private void toAdminDeviceActivity(String userId,String userName,String realName){
        String  tenantCode=SharedPreferencesUtil.getSharedPreferencesTenantCode(this);
        Intent intent=new Intent(getApplicationContext(),AdminDeviceActivity.class);
        // The four values travel as one comma-joined string that AdminDeviceActivity splits by
        // position, so a comma inside a name shifts every later field; e.g. id "7", tenant "T1",
        // user "bob", real name "Bob" gives "7,T1,bob,Bob".
        intent.putExtra("userId",userId+","+tenantCode+","+userName+","+realName);
        startActivityForResult(intent,2);
    }

    /**
     * 添加管理员界面跳回
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for request 1 whatever the result code, including a cancel; coming back from the
        // device screen (code 2) does not reload.
        if (requestCode==1){
            //请求接口数据
            loadData();
        }
    }

    /**
     *请求管理员列表接口
     * */
    private void loadData(){
        String url=getResources().getString(R.string.basepath)+"selectClientByTenantCode";
        HashMap<String,String> hashMap=new HashMap<>();
        String userId=SharedPreferencesUtil.getSharedPreferencesUid(this);
        String tenantCode=SharedPreferencesUtil.getSharedPreferencesTenantCode(this);
        hashMap.put("userid",userId);
        hashMap.put("tenantCode",tenantCode);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // adminBeanList is replaced rather than filled, and the click listeners read
                    // it at the same positions the adapter shows; a parse failure makes it null.
                    adminBeanList=parseAdminData(response);
                    //更新数据
                    adminAdapter.setData(adminBeanList);
                    adminAdapter.notifyDataSetChanged();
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
     * 解析管理员列表的数据
     * */
    private List<AdminBean> parseAdminData(String response){
        try {
            List<AdminBean> list=new ArrayList<>();
                // Expects an object whose "data" key holds the array as text or JSON. A missing
                // key in any entry throws, so the whole list becomes null instead of that entry
                // being skipped.
                JSONObject tempWebDataJson=new JSONObject(response);
                String jsonArrayText=tempWebDataJson.getString("data");
                JSONArray jsonArray=new JSONArray(jsonArrayText);
                for (int i=0;i<jsonArray.length();i++){
                    AdminBean adminBean=new AdminBean();
                    JSONObject tempJsonObject=jsonArray.getJSONObject(i);
                    String userId=tempJsonObject.getString("user_id");
                    String realName=tempJsonObject.getString("real_name");
                    String username=tempJsonObject.getString("user_name");
                    adminBean.setUserid(userId);
                    adminBean.setRealname(realName);
                    // The response carries no device count, so each bean gets an empty one.
                    adminBean.setDevicecount("");
                    adminBean.setUsername(username);
                    //不显示当前登录的用户
                    if (!SharedPreferencesUtil.getSharedPreferencesUid(this).equals(userId)){
                        list.add(adminBean);
                    }
                }
                return  list;
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 点击选项，跳转到管理员的终端界面
     * */
    private OnItemClickListener mItemClickListener=new OnItemClickListener(){

        @Override
        public void onItemClick(View view, int adapterPosition) {
            // adapterPosition indexes adminBeanList directly, which lines up because the adapter
            // was given this same list.
            String userId= adminBeanList.get(adapterPosition).getUserid();
            String username=adminBeanList.get(adapterPosition).getUsername();
            String realname=adminBeanList.get(adapterPosition).getRealname();
            toAdminDeviceActivity(userId,username,realname);
        }
    };

    /**
     * 侧滑菜单创建器
     * */
    private SwipeMenuCreator swipeMenuCreator=new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Builds one delete button, 80dp wide and full row height, on the right side; it
            // becomes menu position 0, which the click listener checks.
            int width=getResources().getDimensionPixelSize(R.dimen.dp80);
            SwipeMenuItem deleteItem=new SwipeMenuItem(getApplicationContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * 侧滑菜单点击，这里实现删除功能
     * */
    private OnItemMenuClickListener mMenuItemDelClickListener=new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            //关闭被点击的菜单
            menuBridge.closeMenu();
            //删除数据
            int direction=menuBridge.getDirection();
            int menuPosition=menuBridge.getPosition();
            // Only the first item of the right menu deletes, and it is the only item the creator
            // adds.
            if (direction== SwipeRecyclerView.RIGHT_DIRECTION&&menuPosition==0)
            {
                //获取管理员id
                String userId= adminBeanList.get(position).getUserid();
                //调用接口删除
                delUserInfo(userId);
            }
        }
    };

    /**
     * 调用删除管理员的接口
     * */
    private void delUserInfo(final String userId){
        // Only userid is sent, so the server identifies the administrator by id alone.
        String url=getResources().getString(R.string.basepath)+"delUserInfo";
        final HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("userid",userId);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //更新数据
                    loadData();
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
