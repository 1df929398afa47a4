/*
 * Binds a device to the signed-in user. The tap handler requires a device id and sends it, with
 * the trimmed name and the saved user id, to the bindClientDevice endpoint. It shows the server
 * message and closes the page only when the reply code is "0".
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定设备：输入设备ID和名称，绑定到当前用户，成功后返回设备列表
 */
public class DeviceBindActivity extends AppCompatActivity {

    /**
     * Read only in bindDevice, and both values are trimmed before use.
     */
    private EditText et_bind_deviceid, et_bind_devicename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.devicebind_titlebar);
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
        et_bind_deviceid = findViewById(R.id.et_bind_deviceid);
        et_bind_devicename = findViewById(R.id.et_bind_devicename);
        findViewById(R.id.btn_bind_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindDevice();
            }
        });
    }

    /**
     * 绑定设备
     */
    private void bindDevice() {
        String deviceId = et_bind_deviceid.getText().toString().trim();
        // Only the id is required; an empty name is still sent, as an empty string.
        if (deviceId.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请输入设备ID！");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // The user id is read from preferences when the request is sent; if none was saved, an
        // empty string goes out.
        map.put("userid", SharedPreferencesUtil.getSharedPreferencesUid(this));
        map.put("deviceid", deviceId);
        map.put("devicename", et_bind_devicename.getText().toString().trim());
        new DataAsyncTask(map, new HttpCallbackListener() {
            @Override
            public void onFinish(String data) throws JSONException {
                // The reply must be a JSON object with "message" and "code"; if it is not, a
                // JSONException leaves onFinish.
                JSONObject jsonObject = new JSONObject(data);
                MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("message"));
                if (jsonObject.getString("code").equals("0")) {
                    // On any other code the inputs stay on screen so the user can correct them and
                    // tap again.
                    finish();
                }
            }

            @Override
            public void onError(Exception e) {
                // An error is only printed to the log; no tip is shown to the user.
                e.printStackTrace();
            }
        }).execute(getResources().getString(R.string.basepath) + "bindClientDevice");
    }
}
