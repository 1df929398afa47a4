/*
 * Collects a new schedule: a name, a 24-hour start time, seven weekday check boxes, and an ordered
 * music list picked on AudioScheduleActivity. The device map received in the intent is only passed
 * on to the picker. Saving checks the fields and joins the music fields into parallel
 * comma-separated strings. It posts them with the saved user id to the addSchedule endpoint, and
 * on code "0" it returns RESULT_OK and closes.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.beans.Mp3FileBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：添加定时：名称、开始时间、星期，以及通过 AudioScheduleActivity 按顺序选择的音乐，
 * 保存后新定时为未发送（status "0"），返回调用页。
 */
public class AddTimingActivity extends AppCompatActivity {

    private EditText et_timingname;
    private TimePicker tp_starttime;
    /**
     * Seven boxes in the order cb_week1 to cb_week7; saveTiming turns them into a seven-character
     * 0/1 string in the same order.
     */
    private CheckBox[] cb_weeks;
    private TextView tv_selectmusic;
    /**
     * 调用页传入的设备（设备ID -> 服务器IP），转交给选择音乐页；从定时任务页进入时为空
     */
    private HashMap<String, String> deviceIdMap;
    /**
     * 选择的音乐，按选择顺序
     */
    private List<Mp3FileBean> selectMp3Beans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_timing);
        StatusBarUtil.initSystemBar(false, this);
        TitleBar titleBar = findViewById(R.id.addtiming_titlebar);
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
        // The extra is absent when the caller sends none; an empty map is put in its place so the
        // picker always receives a non-null map.
        deviceIdMap = (HashMap<String, String>) getIntent().getSerializableExtra("deviceIdMap");
        if (deviceIdMap == null) {
            deviceIdMap = new HashMap<>();
        }
        et_timingname = findViewById(R.id.et_timingname);
        tp_starttime = findViewById(R.id.tp_starttime);
        // The 24-hour view matches the "HH:mm" text that is built on save.
        tp_starttime.setIs24HourView(true);
        cb_weeks = new CheckBox[]{findViewById(R.id.cb_week1), findViewById(R.id.cb_week2), findViewById(R.id.cb_week3),
                findViewById(R.id.cb_week4), findViewById(R.id.cb_week5), findViewById(R.id.cb_week6), findViewById(R.id.cb_week7)};
        tv_selectmusic = findViewById(R.id.tv_selectmusic);
        findViewById(R.id.btn_selectmusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAudioScheduleActivity();
            }
        });
        findViewById(R.id.btn_savetiming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTiming();
            }
        });
    }

    //选择音乐
    private void toAudioScheduleActivity() {
        Intent intent = new Intent(this, AudioScheduleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", deviceIdMap);
        intent.putExtras(bundle);
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code, such as backing out of the picker, leaves the earlier
        // selection and its text unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // 选择音乐页以结果码 2 返回 "data"：音乐id -> 音乐，按选择顺序
        if (requestCode == 1 && resultCode == 2) {
            Map<String, Mp3FileBean> mp3Beans = (Map<String, Mp3FileBean>) data.getSerializableExtra("data");
            // A new pick replaces the whole list rather than adding to it. The list takes the
            // returned map's iteration order, which becomes both the numbering shown here and the
            // play order sent on save.
            selectMp3Beans = new ArrayList<>(mp3Beans.values());
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < selectMp3Beans.size(); i++) {
                // Builds text such as "1.a 2.b 3.c": numbering starts at 1 and a space goes only
                // between entries.
                names.append(i > 0 ? " " : "").append(i + 1).append(".").append(selectMp3Beans.get(i).getSrc_name());
            }
            tv_selectmusic.setText(names.toString());
        }
    }

    //保存定时
    private void saveTiming() {
        String name = et_timingname.getText().toString().trim();
        StringBuilder weeks = new StringBuilder();
        // Checking only the first and third boxes gives "1010000".
        for (CheckBox cb_week : cb_weeks) {
            weeks.append(cb_week.isChecked() ? "1" : "0");
        }
        // The checks run in this order and stop at the first failure, so each tap shows at most
        // one tip.
        if (name.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请输入定时名称！");
            return;
        }
        if (!weeks.toString().contains("1")) {
            MessageUtil.tipFunc(getApplicationContext(), "请选择星期！");
            return;
        }
        if (selectMp3Beans.size() == 0) {
            MessageUtil.tipFunc(getApplicationContext(), "请选择音乐！");
            return;
        }
        // 多首音乐的各项以 "," 连接，顺序即播放顺序
        String mp3Id = "", mp3Name = "", fileSize = "", musicUrl = "";
        for (int i = 0; i < selectMp3Beans.size(); i++) {
            // No separator goes before the first item, so two songs with ids 11 and 12 give mp3Id
            // "11,12". Item i sits at the same position in all four strings.
            String sep = i > 0 ? "," : "";
            Mp3FileBean mp3FileBean = selectMp3Beans.get(i);
            mp3Id += sep + mp3FileBean.getId();
            mp3Name += sep + mp3FileBean.getSrc_name();
            fileSize += sep + mp3FileBean.getSrc_size();
            musicUrl += sep + mp3FileBean.getSrc_address();
        }
        String url = getResources().getString(R.string.basepath) + "addSchedule";
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", SharedPreferencesUtil.getSharedPreferencesUid(this));
        params.put("scheduleName", name);
        // The hour is 0-23 and the minute 0-59; %02d pads both, so 7:05 is sent as "07:05".
        params.put("startTime", String.format(Locale.US, "%02d:%02d", tp_starttime.getCurrentHour(), tp_starttime.getCurrentMinute()));
        params.put("weeks", weeks.toString());
        params.put("mp3Id", mp3Id);
        params.put("mp3Name", mp3Name);
        params.put("fileSize", fileSize);
        params.put("musicUrl", musicUrl);
        new DataAsyncTask(params, new HttpCallbackListener() {
            @Override
            public void onFinish(String response) throws JSONException {
                // The response must be a JSON object with "message" and "code". If either is
                // missing, getString throws a JSONException, which onFinish declares.
                JSONObject jsonObject = new JSONObject(response);
                // The server message is shown on every reply, whether or not the save succeeded.
                MessageUtil.tipFunc(getApplicationContext(), jsonObject.getString("message"));
                if (jsonObject.getString("code").equals("0")) {
                    // On any code other than "0" the page stays open with the entered values so
                    // the user can change them and try again.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }).execute(url);
    }
}
