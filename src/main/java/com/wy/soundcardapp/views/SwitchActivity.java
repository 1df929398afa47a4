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
     * Filled from the "deviceIdMap" intent extra. Only the keys are read, as device ids, and the
     * values are never used. Without the extra, the keySet call below throws.
     */
    private Map<String, String> deviceIdMap;

    private SwitchButton sb_power1;
    private SwitchButton sb_power2;
    private SwitchButton sb_power3;
    private SwitchButton sb_relay1;
    private SwitchButton sb_relay2;
    private SwitchButton sb_relayall;
    private Button btn_controlswitck;

    private TextView tv_volumevalue;
    private SeekBar sb_volumevalue;


    /**
     * Five channel codes, each four characters: two digits of channel index (00 to 04) and then 00
     * for off or 01 for on. They start all off and change only through the switch listeners below.
     */
    private String ioStatue00 = "0000";
    private String ioStatue01 = "0100";
    private String ioStatue02 = "0200";
    private String ioStatue03 = "0300";
    private String ioStatue04 = "0400";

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
        Set<String> keySet = deviceIdMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        // Builds a comma-terminated id list, e.g. keys a and b give "a,b,". An empty map leaves ""
        // and skips both queries.
        String findeviceids="";
        while (iterator.hasNext()) {
            String deviceid = iterator.next();//当前设备id
            findeviceids+=deviceid+",";
        }
        if (!findeviceids.equals("")) {
            //初始化开关按钮 休眠2s
            try {
                // Both status queries start only after this 2 s pause on the current thread.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // split drops the trailing empty element, so deviceids[0] is the first key in HashMap
            // iteration order. Only that one device's switch and volume state is loaded, even when
            // several ids were passed.
            String[] deviceids = findeviceids.split(",");
            // The responses to these two queries write to the switches and the seek bar. Those
            // fields are assigned in initControls below, so initControls must stay in this method.
            queryPowerRelayStatusOrder(deviceids[0]);//查询设备开关信息
            getDeviceVolumeByDeviceId(deviceids[0]);//查询设备当前音量信息
        }
        initControls();
        //返回按钮初始化
        TitleBar titleBar = (TitleBar)  findViewById(R.id.switch_titlebar);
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

    /**
     * Returns true for every key, so no key event reaches the default handling. Back only closes
     * the screen on ACTION_DOWN.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * Binds the views. Each switch only rewrites its own channel code, and nothing is sent until
     * the control button is pressed.
     */
    private void initControls(){
        sb_power1 = (SwitchButton) findViewById(R.id.sb_power1);
        sb_power1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue00 = "0001";
                }else {
                    ioStatue00 = "0000";
                }
            }
        });
        sb_power2 = (SwitchButton) findViewById(R.id.sb_power2);
        sb_power2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue01 = "0101";
                }else {
                    ioStatue01 = "0100";
                }            }
        });
        sb_power3 = (SwitchButton) findViewById(R.id.sb_power3);
        sb_power3.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue02 = "0201";
                }else {
                    ioStatue02 = "0200";
                }            }
        });
        sb_relay1 = (SwitchButton) findViewById(R.id.sb_relay1);
        sb_relay1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue03 = "0301";
                }else {
                    ioStatue03 = "0300";
                }            }
        });
        sb_relay2 = (SwitchButton) findViewById(R.id.sb_relay2);
        sb_relay2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue04 = "0401";
                }else {
                    ioStatue04 = "0400";
                }
            }
        });
        sb_relayall = (SwitchButton) findViewById(R.id.sb_relayall);
        // The "all" switch writes all five codes directly and also moves the five individual
        // switches, so the codes are correct without relying on the child listeners.
        sb_relayall.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked) {
                    ioStatue00 = "0001";
                    ioStatue01 = "0101";
                    ioStatue02 = "0201";
                    ioStatue03 = "0301";
                    ioStatue04 = "0401";
                    sb_power1.setChecked(true);
                    sb_power2.setChecked(true);
                    sb_power3.setChecked(true);
                    sb_relay1.setChecked(true);
                    sb_relay2.setChecked(true);
                }else {
                    ioStatue00 = "0000";
                    ioStatue01 = "0100";
                    ioStatue02 = "0200";
                    ioStatue03 = "0300";
                    ioStatue04 = "0400";
                    sb_power1.setChecked(false);
                    sb_power2.setChecked(false);
                    sb_power3.setChecked(false);
                    sb_relay1.setChecked(false);
                    sb_relay2.setChecked(false);
                }
            }
        });
        btn_controlswitck = (Button)findViewById(R.id.btn_controlswitck);//控制
        //按钮控制物联
        btn_controlswitck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the status query, the command goes to every id in the map, as a
                // comma-terminated list.
                Set<String> keySet = deviceIdMap.keySet();
                Iterator<String> iterator = keySet.iterator();
                String findeviceids="";
                while (iterator.hasNext()) {
                    String deviceid = iterator.next();//当前设备id
                    findeviceids+=deviceid+",";
                }
                setPowerRelayStatusOrder(findeviceids);
                // Locks the button for about 11 s with a 1 s tick. The disable happens on the
                // first tick, not at the moment of the click. Integer division means a remaining
                // 10990 ms shows as 10.
                CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {//设置时间获取倒计时
                    @Override
                    public void onTick(long millisUntilFinished) {//每秒调用一次
                        btn_controlswitck.setEnabled(false);
                        btn_controlswitck.setText((millisUntilFinished / 1000) + "秒后可操作");
                    }
                    //计时结束调用
                    @Override
                    public void onFinish() {
                        btn_controlswitck.setEnabled(true);
                        btn_controlswitck.setText("控制");
                    }
                };
                //启动定时器
                countDownTimer.start();
            }
        });
        tv_volumevalue = (TextView) findViewById(R.id.tv_volumevalue);//音量当前值
        sb_volumevalue = (SeekBar) findViewById(R.id.sb_volumevalue);//音量滑动
        // Shows the layout's initial progress until the volume query answers.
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
                // Volume is sent only when a drag ends, never on every progress step or on a
                // programmatic change.
                sendVolumnOrder();
            }
        });
    }

    /**
     * 分组处理查询通道码集合
     * @param findeviceids
     */
    private void setPowerRelayStatusOrder(final String findeviceids){
        // Sends the five codes joined in channel order 00 to 04 as one 20-character "iostatus".
        // For example, only the first switch on gives "00010100020003000400".
        String path = getResources().getString(R.string.basepath);
        String url = path + "setPowerRelayStatusOrder";

        HashMap<String, String> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append(ioStatue00);
        sb.append(ioStatue01);
        sb.append(ioStatue02);
        sb.append(ioStatue03);
        sb.append(ioStatue04);
        String iostatus = sb.toString();

        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this));
        map.put("deviceid",findeviceids);
        map.put("iostatus",iostatus);

        try {
            DataAsyncTask dAsyncTask = new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without "message" throws JSONException here, and no tip is shown.
                    String message = jsonObject.getString("message");
                    MessageUtil.tipFunc(SwitchActivity.this.getApplicationContext(),message);

                }

                // Network errors are dropped without any message to the user.
                @Override
                public void onError(Exception e) {
                }
            });
            dAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 查询物联开关信息
     * @param findeviceids
     */
    private void queryPowerRelayStatusOrder(final String findeviceids){
        String path = getResources().getString(R.string.basepath);
        String url = path + "selectRelayStatusByDeviceId";
        HashMap<String, String> map = new HashMap<>();
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        map.put("userid",uid);
        map.put("deviceid",findeviceids);
        try {
            DataAsyncTask dAsyncTask = new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    // "data" is expected to be one object, or objects separated by commas.
                    // Wrapping it in brackets turns it into an array. For example,
                    // {"relayone":1,...} becomes [{"relayone":1,...}].
                    String result = jsonObject.getString("data");
                    String resultstr = "["+result+"]";
                    JSONArray jsonArray = new JSONArray(resultstr);
                    int powerOneOn = 0;
                    int powerTwoOn = 0;
                    int powerThreeOn = 0;
                    int relayOneON = 0;
                    int relayTwoON = 0;
                    for (int i = 0;i < jsonArray.length();i++){
                        JSONObject ob = jsonArray.getJSONObject(i);
                        // relayone to relayfive map in order to power1, power2, power3, relay1 and
                        // relay2. Any value other than 1 counts as off. With several elements, the
                        // last one decides the switch states.
                        if(Integer.valueOf( ob.getInt("relayone")) == 1){
                            sb_power1.setChecked(true);
                            powerOneOn = 1;
                        }else {
                            sb_power1.setChecked(false);
                            powerOneOn = 0;
                        }
                        if(Integer.valueOf(ob.getInt("relaytwo")) == 1){
                            sb_power2.setChecked(true);
                            powerTwoOn = 1;
                        }else {
                            sb_power2.setChecked(false);
                            powerTwoOn = 0;
                        }
                        if(Integer.valueOf(ob.getInt("relaythree")) == 1){
                            sb_power3.setChecked(true);
                            powerThreeOn = 1;
                        }else {
                            sb_power3.setChecked(false);
                            powerThreeOn = 0;
                        }
                        if(Integer.valueOf(ob.getInt("relayfour")) == 1){
                            sb_relay1.setChecked(true);
                            relayOneON = 1;
                        }else {
                            sb_relay1.setChecked(false);
                            relayOneON = 0;
                        }
                        if(Integer.valueOf(ob.getInt("relayfive")) == 1){
                            sb_relay2.setChecked(true);
                            relayTwoON = 1;
                        }else {
                            sb_relay2.setChecked(false);
                            relayTwoON = 0;
                        }
                        // The "all" switch is shown on only when all five channels of the same
                        // element are 1.
                        if(powerOneOn == 0 || powerTwoOn == 0 || powerThreeOn == 0 || relayOneON == 0 || relayTwoON == 0){
                            sb_relayall.setChecked(false);
                        }else {
                            sb_relayall.setChecked(true);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
            dAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * 分组处理查询通道码集合调节音量
     * @param findeviceids
     */
    private void setAdjustVolumeOrder(final String findeviceids,String volumvalue){
        // The volume is sent as text, exactly as shown in the label, to every listed device id.
        String path = getResources().getString(R.string.basepath);
        String url = path + "setAdjustVolumeOrder";
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", uid);
        map.put("deviceid",findeviceids);
        map.put("volumevalue",volumvalue);
        try {
            DataAsyncTask dAsyncTask = new DataAsyncTask(map, new HttpCallbackListener() {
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
            });
            dAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取音量
     * @param findeviceids
     */
    private void getDeviceVolumeByDeviceId(final String findeviceids){
        String path = getResources().getString(R.string.basepath);
        String url = path + "getDeviceVolumeByDeviceId";
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(SwitchActivity.this);
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", uid);
        map.put("deviceid",findeviceids);

        try {
            DataAsyncTask dAsyncTask = new DataAsyncTask(map, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    //解析后台传送的内容
                    JSONObject jsonObject = new JSONObject(response);
                    // The label and seek bar are updated only when "statu" is "1". Otherwise the
                    // current values stay.
                    String statu = jsonObject.getString("statu");
                    String volume = jsonObject.getString("volume");
                    if(statu.equals("1")){
                        tv_volumevalue.setText(volume);
                        // parseInt needs an integer string. SeekBar clamps the value to its range,
                        // and this call fires onProgressChanged, which rewrites the label.
                        sb_volumevalue.setProgress(Integer.parseInt(volume));
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发送调节音量控制指令
     */
    private void sendVolumnOrder(){
        // Reads the label, not the seek bar. The label mirrors the last progress value set through
        // onProgressChanged.
        String volumnrate = tv_volumevalue.getText().toString();

        Map<String, String> deviceIdMap = this.deviceIdMap;
        Set<String> keySet = deviceIdMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        String deviceids="";
        while (iterator.hasNext()) {
            String deviceid = iterator.next();//当前设备id
            deviceids+=deviceid+",";
        }
        setAdjustVolumeOrder(deviceids,volumnrate);
    }

}
