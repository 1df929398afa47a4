/*
 * Lets the user pick alarm audio files from a list fetched from the server, then send start or
 * stop play commands for them to the devices chosen on the previous screen. onCreate reads the
 * device id map from the intent, builds the views and fetches the audio list; loadAudioFileData
 * fills mp3FileBeanList and the adapter. Item clicks toggle selections in positions, selPositions
 * and the adapter, and getDeviceIdMap copies the adapter's selection into deviceIdMp3Map.
 * audioPlay and stopPlay each post several asynchronous DataAsyncTask requests without waiting for
 * one another, and both reload the list once their main request finishes.
 */
package com.wy.soundcardapp.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.Mp3FileAdapter;
import com.wy.soundcardapp.beans.DevicePlayListBean;
import com.wy.soundcardapp.beans.Mp3FileBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends AppCompatActivity {

    //控件
    private SwipeRecyclerView swipeRecyclerView;

    /**
     * Last list parsed from the server; null until the first response arrives, or after a response
     * that failed to parse. Click handling indexes it by adapter position.
     */
    private List<Mp3FileBean> mp3FileBeanList;
    private Mp3FileAdapter mp3FileAdapter;

    /**
     * The selected item's text is sent unchanged as the playcounts parameter.
     */
    private Spinner spinner_alarmplaycounts;

    private List<DevicePlayListBean> devicePlayListBeanList;
    /**
     * Maps a file's getMpId value to the position where it was selected, so a second click on the
     * same row can deselect it; the whole map is handed to the adapter's multiplesel.
     */
    private Map<String, Integer> positions = new LinkedHashMap<String, Integer>();
    /**
     * Copy of the adapter's getDeviceSelect map, refreshed by getDeviceIdMap; its entries become
     * the musicnum parameter, and its size decides whether the send button toggles.
     */
    private Map<String, String> deviceIdMp3Map = new LinkedHashMap<String, String>();
    /**
     * Maps each selected position to itself; always cleared together with positions.
     */
    private Map<Integer, Integer> selPositions = new LinkedHashMap<Integer, Integer>();

    //上一页面选中的设备ID
    private Map<String, String> deviceIdMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen once per onCreate from the orientation at that moment.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            setContentView(R.layout.activity_alarm_horizontal);
        } else {
            //竖屏
            setContentView(R.layout.activity_alarm);
        }
        //设置状态栏是暗色还是亮色
        StatusBarUtil.initSystemBar(false, this);

        //获取上次停留页面设备列表传过来的设备数据
        deviceIdMap = (Map<String, String>)getIntent().getSerializableExtra("deviceIdMap");

        //构造上一页面选择的设备信息
        String deviceIds = "";
        // deviceIdMap must be present in the intent, or this iteration throws. Ids are joined with
        // a trailing comma, e.g. keys "A" and "B" give "A,B,".
        Iterator iter = deviceIdMap.keySet().iterator();
        while (iter.hasNext()) {
            deviceIds = deviceIds + (String) iter.next() + ",";
        }
        if (!deviceIds.equals("")) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            deviceIds.split(",");
        }

        //初始化控件
        initControls();
        //初始化控件及数据加载
        initSwipeRecyclerView();
        // Needs swipeRecyclerView set by the calls above, and must precede loadAudioFileData
        // because that request's callback writes into mp3FileAdapter.
        initAdapter();
        // An empty src_name is sent in the request.
        loadAudioFileData("");

        //标题栏
        TitleBar titleBar = this.findViewById(R.id.alarm_titlebar);
        // Only the left title button acts, closing the activity; title and right clicks do
        // nothing.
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

    //返回键调用
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; every key event returns true, so none reaches the superclass
        // handler.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //初始化控件事件
    private void initControls() {
        spinner_alarmplaycounts = this.findViewById(R.id.spinner_alarmplaycounts);

        swipeRecyclerView = this.findViewById(R.id.srv_alarmaudiolist);

        Button btn_sendalarmaudio = this.findViewById(R.id.btn_sendalarmaudio);
        Button btn_stopalarmaudio = this.findViewById(R.id.btn_stopalarmaudio);

        // The two buttons are effectively final locals, so each listener can switch the enabled
        // state of both.
        btn_sendalarmaudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioPlay();
                // Button states switch as soon as the call returns, whatever the server answers,
                // unless no alarm music was selected.
                if (deviceIdMp3Map.size() > 0) {
                    btn_sendalarmaudio.setEnabled(false);
                    btn_stopalarmaudio.setEnabled(true);
                }
            }
        });

        btn_stopalarmaudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop re-enables send and disables itself right away, whatever the server
                // replies.
                stopPlay();
                btn_sendalarmaudio.setEnabled(true);
                btn_stopalarmaudio.setEnabled(false);
            }
        });
    }

    //初始化adapter
    private void initAdapter() {
        mp3FileAdapter = new Mp3FileAdapter(this.getApplicationContext(), 0);
        swipeRecyclerView.setAdapter(mp3FileAdapter);
    }

    //初始化SwipeRecyclerView
    private void initSwipeRecyclerView() {
        swipeRecyclerView = findViewById(R.id.srv_alarmaudiolist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        swipeRecyclerView.setLayoutManager(layoutManager); // 布局管理器。// 横向还是纵向。
        swipeRecyclerView.loadMoreFinish(false, true);  // 隐藏LoadMoreView。
        // mItemClickListener is a field initializer, so it is already set when onCreate runs.
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);   // Item的点击监听。
    }

    private void loadAudioFileData(String srcName) {
        String url = getResources().getString(R.string.basepath) + "getWarningAudioList";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String tenantCode = SharedPreferencesUtil.getSharedPreferencesTenantCode(this);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userid", userId);
        hashMap.put("is_del", "");
        hashMap.put("src_name", srcName);
        hashMap.put("tenant_code", tenantCode);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The list and the adapter data are replaced wholesale; the selection maps are
                    // left as they are.
                    mp3FileBeanList = parseAudioFileData(response);
                    mp3FileAdapter.setData(mp3FileBeanList);
                    mp3FileAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析音频文件数据
    private List<Mp3FileBean> parseAudioFileData(String response) {
        try {
            List<Mp3FileBean> mp3FileBeanList = new ArrayList<>();
            // Expects an object whose "data" holds the array of files; its text is read and parsed
            // again as a JSONArray.
            JSONObject jsonObject = new JSONObject(response);
            String mp3FileListData = jsonObject.getString("data");

            JSONArray jsonArray = new JSONArray(mp3FileListData);
            Mp3FileBean mp3FileBean;
            for (int i = 0; i < jsonArray.length(); i++) {
                mp3FileBean = new Mp3FileBean();
                JSONObject deviceJson = jsonArray.getJSONObject(i);

                // All seven keys are read with getString, so one missing key throws, the catch
                // below runs and the whole list is discarded.
                mp3FileBean.setId(deviceJson.getString("id"));
                mp3FileBean.setSrc_name(deviceJson.getString("src_name"));
                mp3FileBean.setSrc_address(deviceJson.getString("src_address"));
                mp3FileBean.setSrc_size(deviceJson.getString("src_size"));
                mp3FileBean.setPlay_timelength(deviceJson.getString("play_timelength"));
                mp3FileBean.setIsDel(deviceJson.getString("is_del"));
                mp3FileBean.setIsSysMusic(deviceJson.getString("is_SysMusic"));
                mp3FileBeanList.add(mp3FileBean);
            }

            return mp3FileBeanList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; the caller then passes null to the adapter.
        return null;
    }

    /**
     * item点击了。
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(mp3FileBeanList.size()>0&&mp3FileBeanList!=null){
                // Toggle rule, traced: clicking row 2 with mpId "x" on an empty map stores x→2;
                // clicking row 2 again finds x→2 and removes it. Clicking row 5 with the same mpId
                // while x→2 is stored overwrites it to x→5, while selPositions keeps 2 and adds 5.
                if(positions.size()>0) {
                    String mpId = mp3FileBeanList.get(position).getMpId();
                    // The stored Integer is unboxed here, because position is an int.
                    if (positions.get(mpId) != null && positions.get(mpId) == position) {
                        String mpIdStr = mp3FileBeanList.get(position).getMpId();
                        positions.remove(mpIdStr);
                        selPositions.remove(position);
                    } else {
                        //多选
                        String mpIdStr = mp3FileBeanList.get(position).getMpId();
                        positions.put(mpIdStr, position);
                        selPositions.put(position,position);
                    }
                }else{
                    String mpIdStr = mp3FileBeanList.get(position).getMpId();
                    positions.put(mpIdStr, position);
                    selPositions.put(position,position);
                }

                // The adapter marks the rows from positions, then its own selection is read back
                // into deviceIdMp3Map.
                mp3FileAdapter.multiplesel(positions);
                getDeviceIdMap();
            }else{
                // Shown when the loaded list has no files.
                MessageUtil.tipFunc(getApplicationContext(),"请联系管理员添加报警音乐！");
            }
        }
    };

    //开始播放
    private void audioPlay() {
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);

        // Play status is reset and every loaded file is unchecked on the server before anything
        // else, then the local selection maps are emptied; the adapter's own selection is
        // untouched, so getDeviceIdMap below still recovers it.
        updatePlayStatusStop();
        updateMp3IsCheck("0", true);
        selPositions.clear();
        positions.clear();
        deviceIdMp3Map.clear();

        getDeviceIdMap();
        String deviceId = "";
        Iterator iter = deviceIdMap.keySet().iterator();
        while (iter.hasNext()) {
            deviceId = deviceId + (String) iter.next() + ",";
        }
        String musicId = "";
        // Leaving here with a prompt does not undo the reset and uncheck requests already sent.
        if(deviceIdMp3Map == null || deviceIdMp3Map.size() == 0){
            MessageUtil.tipFunc( this, "请选择报警音乐！");
            return;
        }
        Iterator it = deviceIdMp3Map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Each entry becomes "key;value,", e.g. entries k1→v1 and k2→v2 give "k1;v1,k2;v2,".
            musicId += entry.getKey() + ";" + entry.getValue() + ",";
        }

        // The spinner must have a selected item, or getSelectedItem returns null and toString
        // throws.
        String playCounts = spinner_alarmplaycounts.getSelectedItem().toString();

        String url = getResources().getString(R.string.basepath) + "sendMp3StartToDevice";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userid", userId);
        hashMap.put("deviceid", deviceId);
        hashMap.put("musicnum", musicId);
        hashMap.put("downflag", "31");
        hashMap.put("playcounts", playCounts);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // Reloads the list after the server answers, so the adapter shows the server's
                    // state.
                    loadAudioFileData("");
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs as soon as the start request is queued, not after it completes, marking only the
        // files in deviceIdMp3Map as "1".
        updateMp3IsCheck("1", false);
    }

    /**
     * 批量更新多媒体文件播放状态
     *
     * @param mp3IsCheck 播放状态标志
     * @param allFiles   true:取全部音频ID   false:取已选音频ID
     */
    private void updateMp3IsCheck(final String mp3IsCheck, final boolean allFiles) {
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String mp3Id = "";

        String deviceId = "";
        Iterator iter = deviceIdMap.keySet().iterator();
        while (iter.hasNext()) {
            deviceId = deviceId + (String) iter.next() + ",";
        }
        // With no list loaded mp3Id stays empty, and the request is still sent.
        if (mp3FileBeanList != null) {
            if (allFiles) {
                for (int i = 0; i < mp3FileBeanList.size(); i++) {
                    // Every loaded file's id is collected, each followed by a comma.
                    mp3Id += mp3FileBeanList.get(i).getMpId() + ",";
                }
            } else {
                for (Map.Entry<String, String> item : deviceIdMp3Map.entrySet()) {
                    // Each key loses its last character, so a key of length n contributes its
                    // first n-1 characters.
                    mp3Id = mp3Id + item.getKey().substring(0, item.getKey().length() - 1) + ",";
                }
            }
        }
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        // With more than one device the user-wide endpoint is used without a deviceId; with one or
        // none, the device endpoint gets the joined id string, e.g. "D1,".
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "updateUserMp3IsCheck";
            hashMap.put("userid", userId);
        } else {
            url = getResources().getString(R.string.basepath) + "updateDeviceMp3IsCheck";
            hashMap.put("userid", userId);
            hashMap.put("deviceId", deviceId);
        }
        hashMap.put("mp3Id", mp3Id);
        hashMap.put("mp3IsCheck", mp3IsCheck);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将设备播放状态更新为停止状态
     */
    private void updatePlayStatusStop() {
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String deviceId = "";
        Iterator iter = deviceIdMap.keySet().iterator();
        while (iter.hasNext()) {
            deviceId = deviceId + (String) iter.next() + ",";
        }
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        // Same branching as in updateMp3IsCheck: several devices use the user endpoint, otherwise
        // the device endpoint with the joined ids.
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "updateUserPlayStatusStop";
            hashMap.put("userid", userId);
        } else {
            url = getResources().getString(R.string.basepath) + "updateDevicePlayStatusStop";
            hashMap.put("userid", userId);
            hashMap.put("deviceId", deviceId);
        }
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从adpater中获取选择的音视频
     */
    private void getDeviceIdMap(){
        // The field's contents are replaced rather than the field reassigned, so the map object
        // stays the same for every reader.
        Map<String, String> selectDeviceIdMap = mp3FileAdapter.getDeviceSelect();
        if (deviceIdMp3Map.size() > 0) {
            deviceIdMp3Map.clear();
        }

        for (Map.Entry<String, String> item : selectDeviceIdMap.entrySet()) {
            deviceIdMp3Map.put(item.getKey(), item.getValue());
        }
    }

    //停止音频播放
    private void stopPlay() {
        // The selection is copied before neverall is called on the adapter.
        getDeviceIdMap();
        mp3FileAdapter.neverall();
        //向后台发送数据。
        String deviceIds = "";
        Iterator iter = deviceIdMap.keySet().iterator();
        while (iter.hasNext()) {
            deviceIds = deviceIds + (String) iter.next() + ",";
        }

        String url = getResources().getString(R.string.basepath) + "sendMp3StopToDevice";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userid", userId);
        hashMap.put("deviceid", deviceIds);
        try {
            new DataAsyncTask(hashMap, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The list is reloaded only after the stop request succeeds.
                    loadAudioFileData("");
                }
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These requests run right after the stop command is queued, without waiting for its
        // reply.
        updatePlayStatusStop();

        updateMp3IsCheck("0", true);
        // Local selection is cleared last, so the next send starts from the adapter's selection
        // alone.
        selPositions.clear();
        positions.clear();
        deviceIdMp3Map.clear();
    }
}
