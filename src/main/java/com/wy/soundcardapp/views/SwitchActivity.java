/*
 * Screen for turning five outputs on or off and setting the volume for the devices whose ids
 * arrive in the intent map. onCreate reads the map and loads the current switch and volume state
 * of one device from the server, then wires the controls. The switch listeners keep five ioStatus
 * strings in step with the toggles. The control button joins those strings into one command and
 * sends it to every device in the map, and releasing the volume slider sends the shown value in
 * the same way. Each server call goes through DataAsyncTask with a callback that parses the JSON
 * reply.
 */
package com.wy.soundcardapp.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.wy.soundcardapp.widgets.SwitchButton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开关类
 */
public class SwitchActivity extends AppCompatActivity {

    /**
     * The keys of this map are the device ids, and only the keys are read. Each command joins them
     * into one comma-terminated string such as "a,b,".
     */
    private Map<String, String> deviceIdMap;

    private SwitchButton sb_power1;
    private SwitchButton sb_power2;
    private SwitchButton sb_power3;
    private SwitchButton sb_relay1;
    private SwitchButton sb_relay2;
    private SwitchButton sb_relayall;
    private Button btn_controlswitch;

    private TextView tv_volumevalue;
    private SeekBar sb_volumevalue;


    /**
     * Per-channel command codes: two digits give the channel index, 00 to 04, and the next two are
     * 00 for off or 01 for on. They start as all off. setPowerRelayStatusOrder joins them in field
     * order, so with only the first switch on the sent iostatus is 00010100020003000400.
     */
    private String ioStatus00 = "0000";
    private String ioStatus01 = "0100";
    private String ioStatus02 = "0200";
    private String ioStatus03 = "0300";
    private String ioStatus04 = "0400";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //切换屏幕
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 当前为横屏
            setContentView(R.layout.activity_switch_horizontal);
        } else {
            // 当前为竖屏
            setContentView(R.layout.activity_switch);
        }
        StatusBarUtil.initSystemBar(false,this);
        //页面参数传递接收
        deviceIdMap = (HashMap<String, String>)this.getIntent().getSerializableExtra("deviceIdMap");
        // Builds a comma-terminated id list. If the map has no keys the list stays empty, so no
        // state is queried, but the controls are still wired below.
        Set<String> keySet = deviceIdMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        String deviceIds="";
        while (iterator.hasNext()) {
            String deviceid = iterator.next();//当前设备id
            deviceIds+=deviceid+",";
        }
        if (!deviceIds.equals("")) {
            //初始化开关按钮 休眠2s
            try {
                // Blocks onCreate for two seconds before the status and volume queries are
                // started.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // split drops the trailing empty element, so ids[0] is the first key in HashMap
            // iteration order. Only that one device's switch and volume state is loaded, even when
            // several ids were passed.
            String[] ids = deviceIds.split(",");
            queryPowerRelayStatusOrder(ids[0]);//查询设备开关信息
            getDeviceVolumeByDeviceId(ids[0]);//查询设备当前音量信息
        }
        // The query callbacks above write to the switch and seekbar fields assigned here.
        initControls();
        //返回按钮初始化
        TitleBar titleBar = findViewById(R.id.switch_titlebar);
        // The left title-bar button closes the screen, and title or right clicks do nothing.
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

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key by returning true. Only a back key press does anything, and it
        // finishes the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    break;
            }
        }
        return true;
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    private void initControls(){
        sb_power1 = findViewById(R.id.sb_power1);
        // Each single switch rewrites only its own status code. Nothing is sent until the control
        // button is pressed.
        sb_power1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus00 = "0001";
                }else {
                    ioStatus00 = "0000";
                }
            }
        });
        sb_power2 = findViewById(R.id.sb_power2);
        sb_power2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus01 = "0101";
                }else {
                    ioStatus01 = "0100";
                }            }
        });
        sb_power3 = findViewById(R.id.sb_power3);
        sb_power3.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus02 = "0201";
                }else {
                    ioStatus02 = "0200";
                }            }
        });
        sb_relay1 = findViewById(R.id.sb_relay1);
        sb_relay1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus03 = "0301";
                }else {
                    ioStatus03 = "0300";
                }            }
        });
        sb_relay2 = findViewById(R.id.sb_relay2);
        sb_relay2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus04 = "0401";
                }else {
                    ioStatus04 = "0400";
                }
            }
        });
        sb_relayall = findViewById(R.id.sb_relayall);
        // The master switch sets all five codes at once and mirrors its state onto the five
        // individual switches. On yields 00010101020103010401 and off yields 00000100020003000400.
        sb_relayall.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatus00 = "0001";
                    ioStatus01 = "0101";
                    ioStatus02 = "0201";
                    ioStatus03 = "0301";
                    ioStatus04 = "0401";
                    sb_power1.setChecked(true);
                    sb_power2.setChecked(true);
                    sb_power3.setChecked(true);
                    sb_relay1.setChecked(true);
                    sb_relay2.setChecked(true);
                }else {
                    ioStatus00 = "0000";
                    ioStatus01 = "0100";
                    ioStatus02 = "0200";
                    ioStatus03 = "0300";
                    ioStatus04 = "0400";
                    sb_power1.setChecked(false);
                    sb_power2.setChecked(false);
                    sb_power3.setChecked(false);
                    sb_relay1.setChecked(false);
                    sb_relay2.setChecked(false);
                }
            }
        });
        btn_controlswitch = findViewById(R.id.btn_controlswitck);//控制
        //按钮控制物联
        btn_controlswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commands go to every device in the map, not only the one whose state was loaded,
                // with the ids joined as "id1,id2,".
                Set<String> keySet = deviceIdMap.keySet();
                Iterator<String> iterator = keySet.iterator();
                String deviceIds="";
                while (iterator.hasNext()) {
                    String deviceid = iterator.next();//当前设备id
                    deviceIds+=deviceid+",";
                }
                setPowerRelayStatusOrder(deviceIds);
                // Disables the button for 11 seconds and ticks once a second. Integer division of
                // the remaining milliseconds shows whole seconds, so 9400 ms left shows 9秒后可操作.
                // onFinish enables the button again and restores its label.
                CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {//设置时间获取倒计时
                    @Override
                    public void onTick(long millisUntilFinished) {//每秒调用一次
                        btn_controlswitch.setEnabled(false);
                        btn_controlswitch.setText((millisUntilFinished / 1000) + "秒后可操作");
                    }
                    //计时结束调用
                    @Override
                    public void onFinish() {
                        btn_controlswitch.setEnabled(true);
                        btn_controlswitch.setText("控制");
                    }
                };
                //启动定时器
                countDownTimer.start();
            }
        });
        tv_volumevalue = findViewById(R.id.tv_volumevalue);//音量当前值
        sb_volumevalue = findViewById(R.id.sb_volumevalue);//音量滑动
        // Shows the layout's initial progress until a server volume arrives.
        tv_volumevalue.setText(String.valueOf(sb_volumevalue.getProgress()));
        sb_volumevalue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String progress = String.valueOf(i);
                tv_volumevalue.setText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only when the drag ends, so one order goes out per gesture rather than per
                // step.
                sendVolumeOrder();
            }
        });
    }

    /**
     * 分组处理查询通道码集合
     * @param deviceIds
     */
    private void setPowerRelayStatusOrder(final String deviceIds){
        // Posts userid, the comma-joined device ids and the 20-character iostatus to basepath plus
        // setPowerRelayStatusOrder. The message field of the reply is shown as a tip, and onError
        // does nothing, so a failed request shows no tip.
        String path = getResources().getString(R.string.basepath);
        String url = path + "setPowerRelayStatusOrder";

        HashMap<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append(ioStatus00);
        sb.append(ioStatus01);
        sb.append(ioStatus02);
        sb.append(ioStatus03);
        sb.append(ioStatus04);
        String iostatus = sb.toString();

        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this));
        map.put("deviceid",deviceIds);
        map.put("iostatus",iostatus);

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    MessageUtil.tipFunc(SwitchActivity.this.getApplicationContext(),message);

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
     * 查询物联开关信息
     * @param deviceId
     */
    private void queryPowerRelayStatusOrder(final String deviceId){
        // Asks the server for the five relay states of a single device.
        String path = getResources().getString(R.string.basepath);
        String url = path + "selectRelayStatusByDeviceId";
        HashMap<String, String> map = new HashMap<>();
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        map.put("userid",uid);
        map.put("deviceid",deviceId);
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("data");
                    // The data field is wrapped in brackets so that one object, or several
                    // comma-separated objects, parse as an array. Elements are applied in turn, so
                    // the last one decides the switch states.
                    String resultstr = "["+result+"]";
                    JSONArray jsonArray = new JSONArray(resultstr);
                    int powerOneOn = 0;
                    int powerTwoOn = 0;
                    int powerThreeOn = 0;
                    int relayOneOn = 0;
                    int relayTwoOn = 0;
                    for (int i = 0;i < jsonArray.length();i++){
                        JSONObject ob = jsonArray.getJSONObject(i);
                        // relayone to relaythree drive the three power switches, and relayfour and
                        // relayfive drive the two relay switches. Any value other than 1 counts as
                        // off.
                        if(ob.getInt("relayone") == 1){
                            sb_power1.setChecked(true);
                            powerOneOn = 1;
                        }else {
                            sb_power1.setChecked(false);
                            powerOneOn = 0;
                        }
                        if(ob.getInt("relaytwo") == 1){
                            sb_power2.setChecked(true);
                            powerTwoOn = 1;
                        }else {
                            sb_power2.setChecked(false);
                            powerTwoOn = 0;
                        }
                        if(ob.getInt("relaythree") == 1){
                            sb_power3.setChecked(true);
                            powerThreeOn = 1;
                        }else {
                            sb_power3.setChecked(false);
                            powerThreeOn = 0;
                        }
                        if(ob.getInt("relayfour") == 1){
                            sb_relay1.setChecked(true);
                            relayOneOn = 1;
                        }else {
                            sb_relay1.setChecked(false);
                            relayOneOn = 0;
                        }
                        if(ob.getInt("relayfive") == 1){
                            sb_relay2.setChecked(true);
                            relayTwoOn = 1;
                        }else {
                            sb_relay2.setChecked(false);
                            relayTwoOn = 0;
                        }
                        // The master switch shows on only when all five are 1, and a single off
                        // channel unchecks it.
                        if(powerOneOn == 0 || powerTwoOn == 0 || powerThreeOn == 0 || relayOneOn == 0 || relayTwoOn == 0){
                            sb_relayall.setChecked(false);
                        }else {
                            sb_relayall.setChecked(true);
                        }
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
    /**
     * 分组处理查询通道码集合调节音量
     * @param deviceIds
     */
    private void setAdjustVolumeOrder(final String deviceIds,String volumeValue){
        // Same request shape as the switch command, with volumevalue in place of iostatus. The
        // message field of the reply is shown as a tip.
        String path = getResources().getString(R.string.basepath);
        String url = path + "setAdjustVolumeOrder";
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", uid);
        map.put("deviceid",deviceIds);
        map.put("volumevalue",volumeValue);
        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("message");
                    MessageUtil.tipFunc(SwitchActivity.this.getApplicationContext(),message);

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
     * 获取音量
     * @param deviceId
     */
    private void getDeviceVolumeByDeviceId(final String deviceId){
        String path = getResources().getString(R.string.basepath);
        String url = path + "getDeviceVolumeByDeviceId";
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", uid);
        map.put("deviceid",deviceId);

        try {
            new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    // The volume is applied only when statu is "1". Then the label and seekbar are
                    // set, so volume "35" sets progress 35, and ProgressBar clamps values outside
                    // its range.
                    String status = jsonObject.getString("statu");
                    String volume = jsonObject.getString("volume");
                    if(status.equals("1")){
                        tv_volumevalue.setText(volume);
                        sb_volumevalue.setProgress(Integer.parseInt(volume));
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

    /**
     * 发送调节音量控制指令
     */
    private void sendVolumeOrder(){
        // Reads the label rather than the seekbar, relying on onProgressChanged having kept the
        // two equal.
        String volumeValue = tv_volumevalue.getText().toString();

        Set<String> keySet = deviceIdMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        String deviceIds="";
        while (iterator.hasNext()) {
            String deviceid = iterator.next();//当前设备id
            deviceIds+=deviceid+",";
        }
        setAdjustVolumeOrder(deviceIds,volumeValue);
    }

}
