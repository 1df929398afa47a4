/*
 * Fetches weather text for the stored user into an editable box and sends that text to devices
 * chosen on the previous screen. onCreate reads deviceIdMap from the intent and wires two buttons.
 * One calls getWeatherInfo, which fills et_weather_text when the reply code is "0". The other
 * passes the box's current text to sendDeviceIdsToServer, which posts it with fixed playback
 * settings, so any edits made between the two steps are sent as well.
 */
package com.wy.soundcardapp.views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 气象预警：获取当前用户所在地区的天气信息，以文字转语音发送到上一页面选中的设备
 */
public class WeatherActivity extends AppCompatActivity {

    private EditText et_weather_text;

    //上一页面选中的设备ID
    private Map<String, String> deviceIdMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.weather_titlebar);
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
        // The cast is unchecked, and only the map's keys are used later, as device ids.
        deviceIdMap = (Map<String, String>) getIntent().getSerializableExtra("deviceIdMap");
        et_weather_text = findViewById(R.id.et_weather_text);
        findViewById(R.id.btn_getweather).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWeatherInfo();
            }
        });
        findViewById(R.id.btn_sendweather).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDeviceIdsToServer(et_weather_text.getText().toString());
            }
        });
    }

    /**
     * 获取天气信息
     */
    private void getWeatherInfo() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(this));
        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String data) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                // On code "0" the "data" string replaces the box content; any other code shows the
                // server message and leaves the box unchanged.
                if (jsonObject.getString("code").equals("0")) {
                    et_weather_text.setText(jsonObject.getString("data"));
                } else {
                    MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("message"));
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }).execute(getResources().getString(R.string.basepath) + "getWeatherInfo");
    }

    /**
     * 发送天气文字到设备（同文字转语音：女声、播放一次、音量15）
     */
    private void sendDeviceIdsToServer(String textData) {
        // Only an exactly empty string is rejected. The text is not trimmed, so a box holding only
        // spaces is still sent.
        if (textData.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请获取天气信息后再发送数据！");
            return;
        }
        // Builds a comma list with a trailing comma: keys "a" and "b" give "a,b," or "b,a,",
        // depending on the map's iteration order, and an empty map gives "".
        String deviceIds = "";
        for (String deviceId : deviceIdMap.keySet()) {
            deviceIds += deviceId + ",";
        }
        HashMap<String, String> params = new HashMap<>();
        // The stored user id is sent with the character "0" appended, so id "12" becomes "120".
        params.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(this) + "0");
        params.put("playcounts", "1");
        params.put("deviceid", deviceIds);
        params.put("textData", textData);
        params.put("player", "0");
        params.put("volume", "15");
        new DataAsyncTask(params, new HttpCallbackListener() {
            @Override
            public void onFinish(String result) throws JSONException {
                JSONObject resultJsonObject = new JSONObject(result);
                // Only code "1" is reported as a failure; any other code, including an unexpected
                // one, shows success.
                if (resultJsonObject.getString("code").equals("1")) {
                    MessageUtil.tipFunc(getApplicationContext(), "发送失败！");
                } else {
                    MessageUtil.tipFunc(getApplicationContext(), "发送成功！");
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only written to the stack trace, and no tip is shown.
                e.printStackTrace();
            }
        }).execute(getResources().getString(R.string.basepath) + "getTextDataServer");
    }
}
