/*
 * Android screen for assigning devices to a management user. It collects the user's phone number,
 * real name and an SMS verification code, and lets the operator pick devices in
 * SelectDeviceActivity. The chosen devices come back through onActivityResult into
 * selectDeviceBeanList and are shown in the swipe list. The confirm button posts the user details,
 * the tenant code and the joined device ids to the server. The verification code is requested from
 * a separate manager endpoint and is checked on the server, not locally.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueAddUserActivity extends AppCompatActivity {

    Button btn_retrieveverificationcode,btn_select_device;
    EditText et_mgr_username,et_mgr_realname,et_verificationcode;
    SwipeRecyclerView srv_selectdevice_list;
    private MyDeviceAdapter myDeviceAdapter;
    private RecyclerView.ItemDecoration itemDecorationAt;
    /**
     * Never assigned in this class, so it stays null; the list only shows selectDeviceBeanList.
     */
    private List<DeviceBean> deviceBeanList;//设备数据集
    /**
     * Null until SelectDeviceActivity returns a result; issueDeviceClick treats null as no devices
     * chosen.
     */
    private List<DeviceBean> selectDeviceBeanList;//选中设备数据集

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked from the orientation at creation time. Both layouts must define
        // every view id looked up below, because the lookups do not branch on orientation.
        Configuration configuration = this.getResources().getConfiguration(); //获取设置的配置信息
        int orientation = configuration.orientation; //获取屏幕方向
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            setContentView(R.layout.activity_issue_adduser_horizontal);
        } else {
            setContentView(R.layout.activity_issue_adduser);
        }
        StatusBarUtil.initSystemBar(false, this);

        TitleBar titleBar = findViewById(R.id.adduser_titlebar);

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

            }
        });

        initControls();
        initSwipeRecyclerView();
        initAdapter();

    }

    private void initControls()
    {
        et_mgr_username = findViewById(R.id.et_mgr_username);
        et_mgr_realname = findViewById(R.id.et_mgr_realname);
        et_verificationcode = findViewById(R.id.et_verificationcode);
        btn_select_device = findViewById(R.id.btn_select_device);

        btn_select_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到设备选择页面
                toSelectDeviceActivity();
            }
        });

        btn_retrieveverificationcode = findViewById(R.id.btn_retrieveverificationcode);
        btn_retrieveverificationcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击并获取验证码之后
                sendVerificationCode();//发送验证码到服务器
                // sendVerificationCode runs first and shows its own "enter phone number" tip for
                // an empty number, so this check only stops the countdown. The countdown starts
                // even if the SMS request later fails.
                if(et_mgr_username.getText().toString().equals("")) return;//未输入手机号码时不请求验证码，不倒计时
                // Each tick disables the button and shows the whole seconds left by integer
                // division, e.g. 60998 ms shows 60. onFinish re-enables it and restores the
                // original label.
                new CountDownTimer(61000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        btn_retrieveverificationcode.setEnabled(false);
                        btn_retrieveverificationcode.setText(millisUntilFinished / 1000 + "秒后重新发送");
                    }
                    @Override
                    public void onFinish() {
                        btn_retrieveverificationcode.setEnabled(true);
                        btn_retrieveverificationcode.setText("获取验证码");
                    }
                }.start();
            }
        });

        Button btn_addok = findViewById(R.id.btn_addok);
        btn_addok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String verificationcode = et_verificationcode.getText().toString();

                // Only an empty code is rejected here; a wrong code is rejected by the server in
                // issueDeviceData.
                if(!verificationcode.equals("")) {//验证码由服务器校验
                    issueDeviceClick();
                }else{
                    MessageUtil.tipFunc(getApplicationContext(),"验证码输入错误！");
                }
            }
        });
    }
    /**
     * 发送验证码到服务器
     */
    private void sendVerificationCode(){

        String username = et_mgr_username.getText().toString();

        if(username.equals("")){
            MessageUtil.tipFunc(getApplicationContext(),"请输入手机号码！");
            return;
        }

        // Uses basepath_manager, a different base URL from the basepath used for the assignment
        // request.
        String url = getResources().getString(R.string.basepath_manager) + "wxsk/sys/sms/validatorCode";

        HashMap<String,String> paramsMap = new HashMap<String, String>();
        paramsMap.put("mobile",username);
        try {
            new DataAsyncTask(paramsMap,new HttpCallbackListener(){
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject jsonObject = new JSONObject(response);

                    // The reply must carry a "msg" key; getString throws JSONException if it is
                    // missing, so no tip is shown.
                    String message = jsonObject.getString("msg");

                    //弹出提示
                    MessageUtil.tipFunc(getApplicationContext(),message);
                }

                @Override
                public void onError(Exception ex) {
                    MessageUtil.tipFunc(getApplicationContext(),"验证码发送失败！");
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initSwipeRecyclerView(){
        srv_selectdevice_list = findViewById(R.id.srv_selectdevice_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        srv_selectdevice_list.setLayoutManager(layoutManager);

        //颜色，左右的间距dp，上下的间距
        DefaultItemDecoration itemDecoration = new DefaultItemDecoration(getResources().getColor(R.color.colorGray), 0, 5);
        // itemDecorationAt is null on the first call, so the divider is added once. It is cached
        // below, so a repeated call would not stack a second divider.
        if(itemDecorationAt == null)
        {
            srv_selectdevice_list.addItemDecoration(itemDecoration);
        }

        if(srv_selectdevice_list.getItemDecorationCount() > 0)
        {
            itemDecorationAt = srv_selectdevice_list.getItemDecorationAt(0);
        }
    }

    private void initAdapter(){
        // The adapter starts empty and receives data only from onActivityResult.
        myDeviceAdapter = new MyDeviceAdapter(this);
        srv_selectdevice_list.setAdapter(myDeviceAdapter);


    }


    private void  issueDeviceClick()
    {
        String username = et_mgr_username.getText().toString();
        String deviceId = "";

        // An empty phone number stops the request with a tip before the name is read.
        if(username.equals("") || username == null ){
            MessageUtil.tipFunc(getApplicationContext(),"请输入管理用户手机号码");
            return;
        }

        String realname = et_mgr_realname.getText().toString();
        // A blank real name also aborts before any device ids are built.
        if(realname == null || realname.equals(""))
        {
            MessageUtil.tipFunc(getApplicationContext(),"请输入管理用户姓名");
            return;
        }




        // 尚未选择设备时列表为空
        if (selectDeviceBeanList != null)
        {
            // Joins ids with a trailing comma, e.g. ids "a" and "b" give "a,b,". With no
            // selection, deviceId stays "" and the request is still sent.
            for (int i = 0; i < selectDeviceBeanList.size(); i++)
            {
                String id = selectDeviceBeanList.get(i).getDevice_id();
                deviceId = deviceId + id + ",";
            }
        }

        issueDeviceData(deviceId,username,realname);




    }

    private void issueDeviceData(String deviceId,String username,String realname)
    {
        String url = getResources().getString(R.string.basepath) + "issueUserDevice";

        HashMap<String,String> paramsMap = new HashMap<String, String>();

        // The tenant code is read from shared preferences, so it reflects whatever was stored
        // there earlier.
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(this);
        paramsMap.put("username",username);
        paramsMap.put("tenant_code",tenantCode);
        paramsMap.put("deviceid",deviceId);
        paramsMap.put("realname",realname);
        // The code is read from the field again at send time; issueDeviceClick only checked that
        // it was non-empty.
        paramsMap.put("code",et_verificationcode.getText().toString());//手机收到的验证码，服务器校验
        try {
            new DataAsyncTask(paramsMap,new HttpCallbackListener(){
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject jsonObject = new JSONObject(response);
                    //弹出提示
                    String message = jsonObject.getString("message");
                    // The server message is shown before "state" is read, so it appears even if
                    // state is missing or not "1".
                    MessageUtil.tipFunc(getApplicationContext(),message);

                    String state = jsonObject.getString("state");
                    // Only state "1" closes the screen. Any other value leaves the form filled in
                    // so the operator can correct it and retry.
                    if(state.equals("1"))
                    {
                        finish();
                    }


                }

                @Override
                public void onError(Exception ex) {
                    // Network or task errors show a generic failure tip and keep the screen open.
                    MessageUtil.tipFunc(getApplicationContext(),"分配失败！");
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 跳转到设备选择页面
     */
    private void toSelectDeviceActivity(){
        Intent intent = new Intent(this, SelectDeviceActivity.class);
        // REORDER_TO_FRONT brings an existing SelectDeviceActivity instance forward instead of
        // stacking a new one, if one is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();


        intent.putExtras(bundle);
        // Request code 3 must match the check in onActivityResult.
        startActivityForResult(intent, 3);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // resultCode is not checked, so any returned intent under request code 3 is accepted.
        if (requestCode==3&&data!=null){
            // The returned list replaces the previous selection entirely rather than merging with
            // it.
            selectDeviceBeanList = (ArrayList<DeviceBean>)data.getSerializableExtra("dataDevice");

            myDeviceAdapter.setData(selectDeviceBeanList,false);
            // A full refresh is used because the whole data set was swapped.
            myDeviceAdapter.notifyDataSetChanged();

        }


    }


}
