/*
 * Shows a device or user playlist, lets the user select rows, and sends play, stop, flag-update
 * and delete requests for the chosen songs. Every request is built from deviceIdMap: with more
 * than one entry it calls user-wide endpoints, otherwise device endpoints for the single device.
 * Row selection is kept in three structures: positions and selPositions here, and the adapter's
 * own selection, which getDeviceIdMap copies into deviceIdMp3Map before any request reads it. Most
 * actions end by calling loadAudioFileData, whose callback replaces the list, clears the local
 * selection and re-derives the select-all checkbox state.
 */
package com.wy.soundcardapp.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.PlayListAdapter;
import com.wy.soundcardapp.beans.DevicePlayListBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.utils.BaseFunctionUtil;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class AudioPlayActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Select-all checkbox. onClick acts on its text, not on its checked state: "全选" means the next
     * click selects every row, and "取消全选" means it clears them. Item clicks, stopPlay and each
     * reload set the text again.
     */
    private CheckBox cb_allplaymp3;
    //数据适配器
    private PlayListAdapter playListAdapter;
    //swipeRecyclerView列表View及adapter
    private SwipeRecyclerView swipeRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    //定时刷新界面
    private Handler mRefreshWidgetHandler = new Handler();
    //播放列表数据
    private List<DevicePlayListBean> devicePlayListBeanList = new ArrayList<>();

    /**
     * Filled by parseAudioFileData. Only its size is used, compared with the row count.
     */
    private List<Integer> checkCountList;

    private Button btn_audioStop;
    private ImageView img_cancle;
    private EditText et_search;
    /**
     * Maps each selected row's mp3Id to its row index, in click order. It is passed to the
     * adapter's multiplesel, and its size is compared with the row count to set the checkbox. Each
     * reload clears it, because the indexes refer to the old list.
     */
    private Map<String, Integer> positions = new LinkedHashMap<String, Integer>();
    /**
     * Devices taken from the intent extra "deviceIdMap". Every request method calls size() on it,
     * so the launching intent must carry this extra. Its keys are joined with trailing commas for
     * the device parameters.
     */
    private Map<String, String> deviceIdMap;

    /**
     * Copy of the adapter's getDeviceSelect, refreshed only by getDeviceIdMap. batchDelAudio and
     * updateMp3IsCheck drop the last character of each key before sending it. audioPlay sends each
     * full key together with its value.
     */
    private Map<String, String> deviceIdMp3Map = new LinkedHashMap<String, String>();

    private Button btn_audioPlay;
    private Spinner spinner_playcounts;

    /**
     * Holds each selected row index mapped to itself, mirroring positions by index. refreshThread
     * hands it to the adapter's setCheckBoxRefresh.
     */
    private Map<Integer, Integer> selPositions = new LinkedHashMap<Integer, Integer>();

    //是否播放标志
    private Boolean isPlaying = false;

    /**
     * Order matters: the checkbox, the recycler view and the adapter must all be assigned before
     * the first loadAudioFileData, because its callback writes to the checkbox and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplaylist);

        StatusBarUtil.initSystemBar(false, AudioPlayActivity.this);

        TitleBar titleBar = findViewById(R.id.audio_titlebar);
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
                // Opens the song list screen with request code 1; onActivityResult reloads the
                // playlist when it returns.
                toMp3PlayActivity();
            }
        });

        // getSerializableExtra returns null when the extra is absent.
        deviceIdMap = (HashMap) this.getIntent().getSerializableExtra("deviceIdMap");
        checkCountList = new ArrayList<>();

        cb_allplaymp3 = findViewById(R.id.cb_allplaymp3);
        cb_allplaymp3.setOnClickListener(this);

        spinner_playcounts = findViewById(R.id.spinner_playcounts);

        // initSwipeRecyclerView must run first, because initAdapter sets the adapter on the view
        // that it looks up.
        initSwipeRecyclerView();
        initAdapter();

        // An empty name requests the unfiltered playlist.
        loadAudioFileData("");

        btn_audioStop = findViewById(R.id.btn_audioStop);
        btn_audioPlay = findViewById(R.id.btn_audioPlay);
        btn_audioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioPlay();
            }
        });
        btn_audioStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlay();
            }
        });

        Button btn_delete_batchmp3 = findViewById(R.id.btn_delete_batchmp3);
        btn_delete_batchmp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batchDelAudio();
            }
        });

        img_cancle = findViewById(R.id.img_cancle);
        et_search = findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change, including clearing the field, sends a new load with the current
                // text, so an empty field brings back the full list. The cancel icon shows only
                // while there is text.
                if (charSequence.toString().length() > 0 && !charSequence.toString().equals("")) {
                    img_cancle.setVisibility(View.VISIBLE);
                } else {
                    img_cancle.setVisibility(View.GONE);
                }
                String search = charSequence.toString();
                loadAudioFileData(search);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        img_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires onTextChanged, which hides the icon and reloads the full list.
                // The lines after it only reset the selection and start the refresh.
                et_search.setText("");
                positions.clear();
                // Posting starts a reload that reposts itself every 5000 ms until onDestroy
                // removes it.
                mRefreshWidgetHandler.post(refreshThread);
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });
    }

    /**
     * If playback is still on, for example after the title bar's back arrow finishes without
     * asking, stopPlay sends the stop command. After the exit dialog, stopPlay has already set
     * isPlaying to false, so the else branch runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isPlaying) {
            stopPlay();
        } else {
            finish();
        }
        //在activity销毁的时候，清楚消息
        mRefreshWidgetHandler.removeCallbacks(refreshThread);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and replaced by the confirmation dialog, so this path leaves
        // only through its positive button. Other keys return false without calling super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivityTip();
            return true;
        }
        return false;
    }

    private void exitActivityTip() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.audioapp)
                .setTitle("提示")
                .setMessage("您确定要离开音乐播放界面吗，离开后设备将停止播放音乐？")
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stopping before finish() sends the stop command and clears isPlaying
                        // before onDestroy runs.
                        if (isPlaying) stopPlay();
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        alertDialog.show();
        alertDialog.setCancelable(false);  //点击空白和返回键不消失
        // AlertDialog creates its buttons in show(), so getButton can only colour them after that
        // call.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBlue));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlue));
    }

    private void initAdapter() {
        playListAdapter = new PlayListAdapter(getApplicationContext());
        swipeRecyclerView.setAdapter(playListAdapter);
    }

    /**
     * 功能:初始化SwipeRecyclerView
     */
    private void initSwipeRecyclerView() {
        swipeRecyclerView = findViewById(R.id.srv_audioplaylist);
        //创建LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        swipeRecyclerView.setLayoutManager(layoutManager);
        swipeRecyclerView.loadMoreFinish(false, true);
        // The three listeners are field initializers, so they are already assigned when onCreate
        // runs.
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);
    }

    /**
     * Requests the playlist filtered by musicName. With several devices it asks the user-wide
     * endpoint; otherwise it sends the single device id from getFirstKey. Start-up, search,
     * delete, play, stop, the activity result and the refresh timer all call it.
     */
    private void loadAudioFileData(final String musicName) {
        String url = "";

        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> params = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "selectUserPlayListByUserId";
            params.put("userid", userid);
            params.put("musicName", musicName);
        } else {
            url = getResources().getString(R.string.basepath) + "selectDevicePlayListByDeviceId";
            params.put("userid", userid);
            params.put("deviceId", BaseFunctionUtil.getFirstKey(deviceIdMap));
            params.put("musicName", musicName);
        }

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The same list object goes to the adapter, so a position from the adapter
                    // indexes devicePlayListBeanList directly.
                    devicePlayListBeanList = parseAudioFileData(response);
                    playListAdapter.setData(devicePlayListBeanList);
                    playListAdapter.notifyDataSetChanged();
                    // 行号随新列表而变，旧的选中行号作废
                    positions.clear();
                    selPositions.clear();

                    // parseAudioFileData sets checkCountList just above. For example, flags
                    // 1,1,1,1 give size 4 for 4 rows, so the checkbox shows "取消全选". Flags 1,0,1,1
                    // give size 2, so it shows "全选". An empty list gives 0 and 0, which also
                    // checks it.
                    if (checkCountList != null && devicePlayListBeanList != null) {
                        if (checkCountList.size() == devicePlayListBeanList.size()) {
                            cb_allplaymp3.setChecked(true);
                            cb_allplaymp3.setText("取消全选");
                            cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlue));
                        } else {
                            cb_allplaymp3.setChecked(false);
                            cb_allplaymp3.setText("全选");
                            cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlack));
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
     * Expects an object whose "data" holds the row array. Each row must have all seven keys, or
     * getString throws and the whole result is empty.
     */
    private List<DevicePlayListBean> parseAudioFileData(String msg) {
        try {
            // Reset before parsing starts. On JSONException the method returns an empty list.
            checkCountList = new ArrayList<>();
            List<DevicePlayListBean> audioFileBeanList = new ArrayList();
            JSONObject jsonObject = new JSONObject(msg);
            // Android's getString turns a nested array into its JSON text, so "data" may be an
            // array or a string holding one. Either way it is parsed again below.
            String data = jsonObject.getString("data");

            JSONArray jsonarray = new JSONArray(data);
            int mp3IsCheckCount = 0;
            for (int i = 0; i < jsonarray.length(); i++) {
                DevicePlayListBean playListBean = new DevicePlayListBean();
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                playListBean.setMp3Id(jsonobject.getString("mp3Id"));
                playListBean.setMp3Name(jsonobject.getString("mp3Name"));
                playListBean.setMp3Url(jsonobject.getString("mp3Url"));
                playListBean.setMp3Size(jsonobject.getString("mp3Size"));
                playListBean.setMp3TimeLen(jsonobject.getString("mp3TimeLen"));
                playListBean.setMp3PlayStatus(jsonobject.getString("mp3PlayStatus"));
                String mp3IsChecked = jsonobject.getString("mp3IsCheck");

                // mp3IsCheckCount is never reset, but only the list's size is read later.
                if (mp3IsChecked.equals("1")) {
                    mp3IsCheckCount++;
                    checkCountList.add(mp3IsCheckCount);
                }else{
                    // Each row not flagged "1" replaces the list, so its final size is the number
                    // of consecutive "1" rows at the end of the array.
                    checkCountList = new ArrayList<>();
                }
                playListBean.setMp3IsCheck(mp3IsChecked);
                audioFileBeanList.add(playListBean);
            }
            return audioFileBeanList;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Deletes the rows in deviceIdMp3Map as last synced by getDeviceIdMap, not the adapter's live
     * selection. When it is empty, a tip is shown and no request is sent.
     */
    private void batchDelAudio() {
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        String mp3Ids = "";
        if (deviceIdMp3Map.size() == 0) {
            MessageUtil.tipFunc(AudioPlayActivity.this, "请选择要删除的音乐");
            return;
        } else {
            for (Map.Entry<String, String> entry : deviceIdMp3Map.entrySet()) {
                //去掉键的最后一个字符
                String strId = entry.getKey();
                // Drops the key's last character and ends each id with a comma. For example, keys
                // "ab" and "cd" give "a,c,".
                strId = strId.substring(0, entry.getKey().length() - 1);
                mp3Ids = mp3Ids + strId + ",";
            }
        }
        String url = "";
        HashMap<String, String> params = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "deleteBatchUserPlayListByUserId";
            params.put("userid", userid);
            params.put("mp3Id", mp3Ids);
        } else {
            url = getResources().getString(R.string.basepath) + "deleteBatchDevicePlayListByDeviceId";
            params.put("userid", userid);
            params.put("deviceId", BaseFunctionUtil.getFirstKey(deviceIdMap));
            params.put("mp3Id", mp3Ids);
        }

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject jsonobject = new JSONObject(response);
                    String message = jsonobject.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(), message);
                    // The server's message is shown first, then the list is reloaded, which also
                    // clears the selection.
                    loadAudioFileData("");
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
     * Sends one id with no trailing comma, unlike batchDelAudio, to the per-row delete endpoint
     * chosen by device count. It reloads after the response.
     */
    private void delAudioById(final String mp3Id) {
        String url = "";
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> params = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "deleteUserPlayListByUserId";
            params.put("userid", userid);
            params.put("mp3Id", mp3Id);
        } else {
            url = getResources().getString(R.string.basepath) + "deleteDevicePlayListById";
            params.put("userid", userid);
            params.put("deviceId", BaseFunctionUtil.getFirstKey(deviceIdMap));
            params.put("mp3Id", mp3Id);
        }

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    JSONObject jsonobject = new JSONObject(response);
                    String message = jsonobject.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(), message);
                    loadAudioFileData("");
                }

                @Override
                public void onError(Exception e) {

                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //功能:侧滑菜单创建者,添加到SwipeRecyclerView上
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Creates a single right-side item, so menu position 0 is always the delete action.
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext())
                    .setImage(R.drawable.ic_delete)
                    .setBackground(R.color.colorRed)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };
    //功能:列表item rightMenu 删除点击监听
    private OnItemMenuClickListener mMenuItemDelClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            // The menu is closed before the delete request, so the row is not left open when the
            // reload arrives.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();// 菜单在RecyclerView的方向
            int menuPosition = menuBridge.getPosition();      // 菜单位置
            //用户点击删除
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {
                // position indexes devicePlayListBeanList, which is the list the adapter shows.
                String mp3Id = devicePlayListBeanList.get(position).getMp3Id();
                delAudioById(mp3Id);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the one toMp3PlayActivity uses. Any result code reloads the list.
        switch (requestCode) {
            case 1:
                loadAudioFileData("");
                break;
        }

    }

    private void toMp3PlayActivity() {
        Intent intent = new Intent(this, AudioListActivity.class);
        // REORDER_TO_FRONT brings an existing AudioListActivity forward instead of stacking a new
        // one. The same deviceIdMap is passed on, so that screen targets the same devices.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceIdMap", (Serializable) deviceIdMap);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cb_allplaymp3:
                // Spaces are stripped before comparing "全选". For "取消全选" only the ends are trimmed.
                if (cb_allplaymp3.getText().toString().replace(" ", "").equals("全选")) {
                    playListAdapter.All();
                    // Called after All(), so deviceIdMp3Map receives the adapter's full selection.
                    getDeviceIdMap();
                    // Every row goes into positions and selPositions, so a later item click on any
                    // row deselects it.
                    for (int i = 0; i < devicePlayListBeanList.size(); i++) {
                        String mp3Id = devicePlayListBeanList.get(i).getMp3Id();
                        positions.put(mp3Id, i);
                        selPositions.put(i, i);
                    }
                    cb_allplaymp3.setText("取消全选");
                    cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlue));
                } else if (cb_allplaymp3.getText().toString().trim().equals("取消全选")) {
                    playListAdapter.neverall();
                    positions.clear();
                    selPositions.clear();
                    checkCountList.clear();
                    // Called after neverall, so deviceIdMp3Map takes the adapter's now-cleared
                    // selection.
                    getDeviceIdMap();
                    cb_allplaymp3.setText("全选");
                    cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                break;
        }
    }

    /**
     * Replaces deviceIdMp3Map with an entry-by-entry copy of the adapter's selection. Later
     * adapter changes are not seen until this runs again.
     */
    private void getDeviceIdMap() {
        Map<String, String> deviceSelect = playListAdapter.getDeviceSelect();
        if (deviceIdMp3Map.size() > 0) {
            deviceIdMp3Map.clear();
        }
        for (Map.Entry<String, String> entry : deviceSelect.entrySet()) {
            deviceIdMp3Map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Starts its requests one after another without waiting for any response. It first clears the
     * stop status and the "1" flags on all loaded rows, then sends the play command, then flags
     * the selected rows "1". The local maps are cleared, but the adapter keeps its selection, and
     * getDeviceIdMap reads it back.
     */
    private void audioPlay() {
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        updatePlayStatusStop();
        updateMp3IsCheck("0", true);
        selPositions.clear();
        positions.clear();
        deviceIdMp3Map.clear();
        getDeviceIdMap();
        String deviceidStr = "";
        for (String deviceid : deviceIdMap.keySet()) {
            deviceidStr = deviceidStr + deviceid + ",";
        }
        String mp3IdStr = "";

        // With nothing selected it returns here, but the stop-status and flag-reset requests have
        // already been sent and the local selection is cleared.
        if (deviceIdMp3Map.size() == 0) {
            MessageUtil.tipFunc(this, "请选择要播放的歌曲！");
            return;
        } else {
            for (Map.Entry<String, String> entry : deviceIdMp3Map.entrySet()) {
                // Each entry is sent as key;value, comma-terminated. For example,
                // {"ab":"1","cd":"2"} gives "ab;1,cd;2,".
                mp3IdStr = mp3IdStr + entry.getKey() + ";" + entry.getValue() + ",";
            }
        }

        // The play count is the text of the spinner's selected item.
        String playCounts = spinner_playcounts.getSelectedItem().toString();
        String url = getResources().getString(R.string.basepath) + "sendMp3StartToDevice";
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        params.put("deviceid", deviceidStr);
        params.put("musicnum", mp3IdStr);
        params.put("downflag", "31");
        params.put("playcounts", playCounts);

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // This reload clears positions and selPositions again once the play response
                    // arrives.
                    loadAudioFileData("");
                }

                @Override
                public void onError(Exception e) {
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs right after the play request is queued, not after its response. It sends the ids
        // synced at getDeviceIdMap above, each with its last character dropped.
        updateMp3IsCheck("1", false);
        // isPlaying decides whether onDestroy and the exit dialog send the stop command.
        isPlaying = true;
        btn_audioPlay.setEnabled(false);
        btn_audioStop.setEnabled(true);
    }

    private Runnable refreshThread = new Runnable() {
        @Override
        public void run() {
            loadAudioFileData("");
            // Runs right after the load is queued, so it applies selPositions to the rows shown
            // before the response arrives.
            playListAdapter.setCheckBoxRefresh(selPositions);
            // Reposts itself, so the list reloads every 5000 ms from the first post until
            // onDestroy calls removeCallbacks.
            mRefreshWidgetHandler.postDelayed(refreshThread, 5000);
        }
    };

    /**
     * Resets the checkbox and the adapter's marks, then sends the stop command to every device as
     * a comma-terminated id list. Without waiting for the response, it resets the play status and
     * flags and clears the local selection. When the response arrives, the list is reloaded and
     * the adapter's clearMp3Map runs.
     */
    private void stopPlay() {
        getDeviceIdMap();
        playListAdapter.neverall();
        cb_allplaymp3.setText("全选");
        cb_allplaymp3.setChecked(false);
        cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlack));
        String deviceidStr = "";
        for (String deviceid : deviceIdMap.keySet()) {
            deviceidStr = deviceidStr + deviceid + ",";
        }
        String url = getResources().getString(R.string.basepath) + "sendMp3StopToDevice";
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        params.put("deviceid", deviceidStr);
        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    loadAudioFileData("");
                    playListAdapter.clearMp3Map();

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These are the same two reset requests audioPlay sends first. With allRows true, they
        // cover every row loaded at this moment.
        updatePlayStatusStop();
        updateMp3IsCheck("0", true);
        selPositions.clear();
        positions.clear();
        deviceIdMp3Map.clear();
        // Clearing isPlaying here lets a following onDestroy skip a second stop.
        isPlaying = false;
        btn_audioPlay.setEnabled(true);
        btn_audioStop.setEnabled(false);
    }

    /**
     * Asks the server to mark playback stopped and ignores the response body. With several devices
     * only userid is sent. Otherwise deviceId is the joined key with a trailing comma, so "d1" is
     * sent as "d1,".
     */
    private void updatePlayStatusStop() {
        String url = "";
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);

        String deviceidStr = "";
        for (String deviceid : deviceIdMap.keySet()) {
            deviceidStr = deviceidStr + deviceid + ",";
        }

        HashMap<String, String> params = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "updateUserPlayStatusStop";
            params.put("userid", userid);
        } else {
            url = getResources().getString(R.string.basepath) + "updateDevicePlayStatusStop";
            params.put("userid", userid);
            params.put("deviceId", deviceidStr);
        }

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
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
     * deviceId is sent in the joined, comma-terminated form, as in updatePlayStatusStop. The
     * response is ignored. With allRows false and nothing selected, mp3Id is an empty string.
     */
    private void updateMp3IsCheck(final String mp3IsCheck, final boolean allRows) {
        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);

        String deviceidStr = "";
        for (String deviceid : deviceIdMap.keySet()) {
            deviceidStr = deviceidStr + deviceid + ",";
        }

        String mp3IdStr = "";
        // With allRows true every loaded row is sent, so devicePlayListBeanList must already be
        // loaded. With false only the selected ids are sent.
        if (allRows) {
            // Row ids "a" and "b" give "a,b,".
            for (int i = 0; i < devicePlayListBeanList.size(); i++) {
                String mp3Id = devicePlayListBeanList.get(i).getMp3Id();
                mp3IdStr = mp3IdStr + mp3Id + ",";
            }
        } else {
            for (Map.Entry<String, String> entry : deviceIdMp3Map.entrySet()) {
                String strId = entry.getKey();
                // The last character is dropped as in batchDelAudio, so key "ab" is sent as "a".
                strId = strId.substring(0, entry.getKey().length() - 1);

                mp3IdStr = mp3IdStr + strId + ",";
            }
        }

        String url = "";
        HashMap<String, String> params = new HashMap<>();
        if (deviceIdMap.size() > 1) {
            url = getResources().getString(R.string.basepath) + "updateUserMp3IsCheck";
            params.put("userid", userid);
        } else {
            url = getResources().getString(R.string.basepath) + "updateDeviceMp3IsCheck";
            params.put("userid", userid);
            params.put("deviceId", deviceidStr);
        }
        params.put("mp3Id", mp3IdStr);
        params.put("mp3IsCheck", mp3IsCheck);

        try {
            new DataAsyncTask(params, new HttpCallbackListener() {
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

    //功能:列表item点击监听
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int adapterPosition) {
            // On an empty list a click only shows a tip. No selection state changes.
            if (devicePlayListBeanList != null && devicePlayListBeanList.size() > 0) {
                // Any click leaves the select-all state. The count check below sets it again if
                // every row ends up selected.
                if (cb_allplaymp3.getText().toString().trim().equals("取消全选")) {
                    cb_allplaymp3.setText("全选");
                    cb_allplaymp3.setChecked(false);
                    cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlack));
                }

                // 系统不会自动帮忙选择选中，所以模拟状态选择，遍历Map，如果存在select item，否则，put select item
                if (positions.size() > 0) {
                    String mp3Id = devicePlayListBeanList.get(adapterPosition).getMp3Id();
                    // A row is unselected only if its id is stored with this same index. An id
                    // stored under another index is moved to the clicked row instead.
                    if (positions.get(mp3Id) != null && positions.get(mp3Id) == adapterPosition) {
                        // 已经选择过该item
                        mp3Id = devicePlayListBeanList.get(adapterPosition).getMp3Id();
                        positions.remove(mp3Id);
                        //移除选中的选框号
                        selPositions.remove(adapterPosition);
                    } else {
                        // 否则
                        mp3Id = devicePlayListBeanList.get(adapterPosition).getMp3Id();
                        positions.put(mp3Id, adapterPosition);
                        selPositions.put(adapterPosition, adapterPosition);
                    }
                } else {
                    String mp3Id = devicePlayListBeanList.get(adapterPosition).getMp3Id();
                    positions.put(mp3Id, adapterPosition);
                    selPositions.put(adapterPosition, adapterPosition);
                }

                // The adapter redraws its row marks from positions.
                playListAdapter.multiplesel(positions);

                // With 3 rows, selecting rows 0 and 2 leaves size 2, so the checkbox shows "全选".
                // Adding row 1 makes size 3, so it shows "取消全选".
                if (positions.size() == devicePlayListBeanList.size()) {
                    cb_allplaymp3.setChecked(true);
                    cb_allplaymp3.setText("取消全选");
                    cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlue));
                }

                if (positions.size() < devicePlayListBeanList.size()) {
                    cb_allplaymp3.setChecked(false);
                    cb_allplaymp3.setText("全选");
                    cb_allplaymp3.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                // Syncs deviceIdMp3Map, so batch delete and play see this click without another
                // step.
                getDeviceIdMap();
            } else {
                MessageUtil.tipFunc(getApplicationContext(), "播放列表中没有音乐，请添加后再选择！");
            }
        }
    };
}
