/*
 * Shows the user's server-side audio files in a swipe list, lets the user search them, pick them
 * in numbered order, delete some by swiping, and upload a local file with a progress bar, then
 * hands the picks back to the calling screen. Every list load goes through loadAudioFileData,
 * which replaces mp3FileBeanList. Search, delete and upload all finish by calling
 * loadAudioFileData again. Four pieces of state are kept in step by the item click, the select-all
 * checkbox and the clear-search icon: positions, selectMap, selectMp3Beans and selectnum.
 * returnData sends selectMp3Beans back with result code 2 and closes the screen.
 */
package com.wy.soundcardapp.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.adapter.Mp3FileAdapter;
import com.wy.soundcardapp.beans.Mp3FileBean;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.upprogress.ProgressListener;
import com.wy.soundcardapp.upprogress.ProgressRequestBody;
import com.wy.soundcardapp.utils.GetAndroidPathUtil;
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
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioScheduleActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Request code for the system file picker; onActivityResult acts only when it sees this code
     * with RESULT_OK.
     */
    public static final int IMPORT_REQUEST_CODE = 10005;

    private SwipeRecyclerView swipeRecyclerView;

    /**
     * Rows currently shown. Each load replaces the whole list, so any position stored in positions
     * or selectMap indexes into whichever list was loaded last.
     */
    private List<Mp3FileBean> mp3FileBeanList = new ArrayList<>();

    private Mp3FileAdapter mp3FileAdapter;

    private CheckBox cb_allselectmp3_local;

    private ProgressBar upload_progress;
    /**
     * Devices passed in by the caller under the extra "deviceIdMap". Only its keys are used:
     * delAudioById and uploadFile join them into a comma list.
     */
    private Map<String, String> deviceIdMap;
    /**
     * Remembers the first decoration on the list so that initSwipeRecyclerView adds the divider
     * only while this is still null.
     */
    private RecyclerView.ItemDecoration itemDecorationAt;
    private ImageView img_cancle;
    /**
     * Running count of picks. The next pick is shown with this number after it is incremented, and
     * a cancelled pick lowers it.
     */
    private int selectnum=0;
    private EditText et_search;

    //记录点击的position
    private Map<String,Integer> positions = new LinkedHashMap<>();
    //存放页面显示的位置
    private Map<Integer,Integer> selectMap = new LinkedHashMap<>();
    /**
     * Copy of the adapter's device selection, refilled by getDeviceIdMap after each pick or
     * select-all change.
     */
    private Map<String, String> deviceIdMp3Map = new LinkedHashMap<>();
    /**
     * Picked beans keyed by id. Being a LinkedHashMap, it keeps pick order, and that order is what
     * the caller receives from returnData.
     */
    private Map<String, Mp3FileBean> selectMp3Beans = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioschedule);
        StatusBarUtil.initSystemBar(false, AudioScheduleActivity.this);
        // The caller must put a HashMap here, because delAudioById and uploadFile iterate its keys
        // without a null check.
        deviceIdMap = (HashMap) getIntent().getSerializableExtra("deviceIdMap");
        TitleBar titleBar = findViewById(R.id.audioschedule_titlebar);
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

        // The list view and adapter must exist before the first load, since the load's callback
        // calls mp3FileAdapter.setData.
        initSwipeRecyclerView();
        initAdapter();
        loadAudioFileData("");

        upload_progress = findViewById(R.id.upload_progressbarschedule);

        cb_allselectmp3_local = findViewById(R.id.cb_allselectmp3_localschedule);
        cb_allselectmp3_local.setOnClickListener(this);

        findViewById(R.id.btn_uploadfile_localschedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileManager();
            }
        });

        findViewById(R.id.btn_addschedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAudioToPlayList();
            }
        });

        img_cancle = findViewById(R.id.scheduleimg_cancle);
        et_search = findViewById(R.id.et_searchschedule);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both conditions reduce to a non-empty check: the clear icon is shown only while
                // there is text.
                if (s.toString().length()>0 && !s.toString().equals("")){
                    img_cancle.setVisibility(View.VISIBLE);
                }else {
                    img_cancle.setVisibility(View.GONE);
                }
                //文本框文字变化后，调用接口，刷新数据
                String condition = s.toString();
                // Each edit, including clearing the box, sends a new server query with the text as
                // src_name. An empty text lists everything, the same as the first load in
                // onCreate.
                loadAudioFileData(condition);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        img_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the TextWatcher right away, which hides this icon and starts a
                // full reload. The lines after it then drop all local selection state.
                et_search.setText("");
                positions.clear();
                selectMap.clear();
                selectMp3Beans.clear();
                selectnum = 0;
                //隐藏软键盘
                InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard using the window's decor view token, so it works no matter
                // which view has focus.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        });
    }

    //本地音乐相关代码
    private void initSwipeRecyclerView() {
        swipeRecyclerView = this.findViewById(R.id.srv_audiofilelist_localschedule);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        swipeRecyclerView.setLayoutManager(layoutManager);// 布局管理器
        // 添加分割线，只添加一次
        DefaultItemDecoration decoration=new DefaultItemDecoration(getResources().getColor(R.color.colorGray),0,5);
        if (itemDecorationAt == null) {
            swipeRecyclerView.addItemDecoration(decoration);
        }
        if(swipeRecyclerView.getItemDecorationCount() > 0) {
            itemDecorationAt = swipeRecyclerView.getItemDecorationAt(0);
        }
        // The three listeners are field initializers, so they are already set by the time onCreate
        // calls this method.
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);//点击事件
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator); //侧滑菜单
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);// 侧滑菜单点击事件
    }

    /**
     * Replaces deviceIdMp3Map with the adapter's current device selection. Clearing it first stops
     * keys from an earlier selection staying behind.
     */
    private void getDeviceIdMap() {
        Map<String, String> deviceSelect = mp3FileAdapter.getDeviceSelect();
        if(deviceIdMp3Map.size()>0){
            deviceIdMp3Map.clear();
        }
        for (Map.Entry<String, String> entry : deviceSelect.entrySet()) {
            deviceIdMp3Map.put(entry.getKey(),entry.getValue());
        }
    }

    private void initAdapter() {
        mp3FileAdapter = new Mp3FileAdapter(this.getApplicationContext(),0);
        swipeRecyclerView.setAdapter(mp3FileAdapter);
    }

    /**
     * 查询词
     * @param condition
     */
    private void loadAudioFileData(String condition) {
        // The endpoint is the basepath string resource plus the operation name. The user id and
        // tenant code come from saved preferences.
        String path = getResources().getString(R.string.basepath) + "getAudioInfoList";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(AudioScheduleActivity.this);
        String tenant_code = SharedPreferencesUtil.getSharedPreferencesTenantCode(AudioScheduleActivity.this);
        HashMap<String, String> httpArg = new HashMap<>();
        httpArg.put("userid", userId);
        httpArg.put("is_del", "");
        httpArg.put("src_name",condition);
        httpArg.put("tenant_code", tenant_code);
        try {
            // DataAsyncTask runs the request and calls onFinish with the raw body. Errors reach
            // onError, which does nothing, so the list keeps its old contents.
            DataAsyncTask dataAsyncTask = new DataAsyncTask(httpArg, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // On malformed JSON this assigns an empty list.
                    mp3FileBeanList = parseAudioFileData(response);
                    // The adapter gets the new list before notifyDataSetChanged, so the redraw
                    // uses the fresh rows.
                    mp3FileAdapter.setData(mp3FileBeanList);
                    mp3FileAdapter.notifyDataSetChanged();
                    // 位置随新列表而变，旧的位置作废
                    positions.clear();
                    // selectMp3Beans and selectnum are not reset here. Beans picked before a
                    // search stay in the returned map, and the next pick continues numbering from
                    // selectnum.
                    selectMap.clear();
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析服务端返回的音频数据
     * @param data
     */
    private List<Mp3FileBean> parseAudioFileData(String data) {
        // Expects an object whose "data" value holds the row array. It is read with getString and
        // parsed again, which accepts either a real array or a string containing one.
        try {
            List<Mp3FileBean> mp3FileBeanList = new ArrayList<>();
            JSONObject rtnJsonData = new JSONObject(data);
            String rtnTextData = rtnJsonData.getString("data");
            JSONArray jsonArray = new JSONArray(rtnTextData);
            for (int index = 0; index < jsonArray.length(); index++) {
                Mp3FileBean mp3FileBean = new Mp3FileBean();
                JSONObject dataObject = jsonArray.getJSONObject(index);
                // Every listed key must be present, or getString throws and the method returns
                // an empty list instead of a partial list.
                mp3FileBean.setId(dataObject.getString("id"));
                mp3FileBean.setSrc_name(dataObject.getString("src_name"));
                mp3FileBean.setSrc_address(dataObject.getString("src_address"));
                mp3FileBean.setSrc_size(dataObject.getString("src_size"));
                mp3FileBean.setPlay_timelength(dataObject.getString("play_timelength"));
                mp3FileBean.setIsDel(dataObject.getString("is_del"));
                mp3FileBean.setIsSysMusic(dataObject.getString("is_SysMusic"));
                mp3FileBeanList.add(mp3FileBean);
            }
            return mp3FileBeanList;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * 侧滑显示删除菜单项
     */
    private SwipeMenuCreator swipeMenuCreator=new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
            // 1.MATCH_PARENT 自适应高度，保持和Item一样高；
            // 2.指定具体的高，比如80;
            // 3.WRAP_CONTENT，自身高度，不推荐;
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            // Only rows whose is_del value is "2" get a right-side delete button. Other rows have
            // no swipe menu at all.
            if (mp3FileBeanList.get(position).getIsDel().equals("2")) { // 添加右侧的，如果不添加，则右侧不会出现菜单。
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext())
                        .setImage(R.drawable.ic_delete)
                        .setBackground(R.color.colorRed) // 背景颜色，可以去掉
                        .setWidth(width)
                        .setHeight(height);
                swipeRightMenu.addMenuItem(deleteItem); // 在Item右侧添加一个菜单。
            }
        }
    };

    /**
     * 添加侧滑菜单点击事件（用于删除操作）
     */
    private OnItemMenuClickListener mMenuItemDelClickListener=new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            // 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
            int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。
            // The right menu holds at most one item, so index 0 on the right side is always the
            // delete button.
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && menuPosition == 0) {
                // position is the row index in mp3FileBeanList, so the id sent for deletion
                // belongs to the row that was swiped.
                String id = mp3FileBeanList.get(position).getId();
                delAudioById(id);
            }
        }
    };
    /**
     * 列表项目的点击事件
     */
    private  OnItemClickListener mItemClickListener=new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The checkbox label doubles as the select-all state. Any single tap leaves the "all
            // selected" state, so the label goes back to "全选".
            if (cb_allselectmp3_local.getText().toString().trim().equals("取消全选")){
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setChecked(false);
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            // A tap is a cancel only if this row's id is recorded at this same position. Otherwise
            // it is a new pick, even if the id exists at some other position.
            if (positions.size()>0){
                String selectPlayListId = mp3FileBeanList.get(position).getId();
                if (positions.get(selectPlayListId)!=null && positions.get(selectPlayListId)==position){
                    // 取消选择
                    // 先记录被取消的num值
                    int cancelNum = selectMap.get(position);
                    // 去掉Map中的位置
                    String id = mp3FileBeanList.get(position).getId();
                    // Removing the id from positions, the bean from selectMp3Beans and the
                    // position from selectMap keeps the three maps in step for this row.
                    positions.remove(id);
                    mp3FileBeanList.get(position).setSelectNum("");
                    selectMp3Beans.remove(mp3FileBeanList.get(position).getId());
                    selectMap.remove(position);
                    // Renumbering happens after the decrement, so the highest remaining number
                    // ends up equal to selectnum again.
                    selectnum--;
                    // 根据被取消的值，重新编号
                    for (Integer selectedPosition : selectMap.keySet()){
                        // Only entries whose number is above the cancelled one and whose bean has
                        // a non-null MpId are shifted down. For example, with A, B, C picked as 1,
                        // 2, 3, cancelling B (cancelNum 2) turns C's shown number from 3 into 2,
                        // and selectnum drops from 3 to 2. C's value in selectMap drops with it.
                        if (selectMap.get(selectedPosition) > cancelNum && mp3FileBeanList.get(selectedPosition).getMpId()!=null){
                            Integer shownNum = Integer.parseInt(mp3FileBeanList.get(selectedPosition).getSelectNum());
                            mp3FileBeanList.get(selectedPosition).setSelectNum(String.valueOf(shownNum - 1));
                            selectMap.put(selectedPosition, selectMap.get(selectedPosition) - 1);
                        }
                    }

                }else {
                    //选择
                    selectnum++;
                    // 记录选择的position
                    String id = mp3FileBeanList.get(position).getId();
                    positions.put(id,position);
                    selectMap.put(position,selectnum);

                    mp3FileBeanList.get(position).setSelectNum(String.valueOf(selectnum));
                    selectMp3Beans.put(mp3FileBeanList.get(position).getId(),mp3FileBeanList.get(position));
                }
            }else {
                // First pick, or the first after all picks were cleared. It records the row the
                // same way the pick branch above does.
                selectnum++;
                // 记录第一次选择的position
                String id = mp3FileBeanList.get(position).getId();
                positions.put(id,position);
                selectMap.put(position,selectnum);
                // 存入bean的圆点
                mp3FileBeanList.get(position).setSelectNum(String.valueOf(selectnum));

                selectMp3Beans.put(mp3FileBeanList.get(position).getId(),mp3FileBeanList.get(position));

            }
            //adapter中刷新数据
            mp3FileAdapter.multiplesel(positions);

            // 如果选择的数量等于列表的长度，设置为全选
            if (positions.size() == mp3FileBeanList.size()){
                // Once every row is picked, the checkbox switches to its "取消全选" state. A later tap
                // on the checkbox then clears everything.
                cb_allselectmp3_local.setChecked(true);
                cb_allselectmp3_local.setText("取消全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            // 如果不等于列表的长度，取消全选
            if (positions.size() < mp3FileBeanList.size()){
                cb_allselectmp3_local.setChecked(false);
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            // The device selection copy is refreshed after the adapter has been given the new
            // positions.
            getDeviceIdMap();
        }
    };

    /**
     * 根据ID删除服务端的音频文件
     * @param id
     */
    private void delAudioById(String id){
        // 循环拼接选中音箱的id
        String selectedIds = "";
        // Joins every device id with a trailing comma. For example, keys d1 and d2 give "d1,d2,".
        for(String key : deviceIdMap.keySet()){
            selectedIds += key + ",";
        }
        String url = getResources().getString(R.string.basepath) + "delAudioById";
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(AudioScheduleActivity.this);
        HashMap<String, String> httpArg = new HashMap<>();
        httpArg.put("id", id);
        httpArg.put("userid", userId);
        httpArg.put("deviceid", selectedIds);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(httpArg, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException, InterruptedException {
                    // The response must carry a "message" field, which is shown as a tip. The list
                    // is then reloaded with an empty condition, so any text still in the search
                    // box is not applied.
                    JSONObject returnData = new JSONObject(response);
                    String msg = returnData.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(),msg);
                    loadAudioFileData("");
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开本机文件
     */
    public void openFileManager() {
        //创建一个Action为ACTION_GET_CONTENT的intent
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        //设置数据和类型
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, IMPORT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled picker, falls through without an upload.
        if (requestCode == IMPORT_REQUEST_CODE && resultCode == RESULT_OK) {
            // 得到本机文件的Uri
            Uri uri = data.getData();
            if (uri != null) {
                // 得到文件路径
                String path = GetAndroidPathUtil.getPath(getApplicationContext(), uri);
                Log.i("filepath"," = " + path);
                // 上传音频文件到服务器
                upLoadLocalMp3(path);
            }
        }
    }

    /**
     * 上传音频文件到服务器
     * @param filePath
     */
    private void upLoadLocalMp3(final  String filePath) {
        // Builds the request on the main thread. The network work runs through enqueue, so OkHttp
        // calls the callbacks on its own threads, and they reach the UI only through the two
        // Handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uploadUrl = getResources().getString(R.string.basepath_manager) + "wxsk/sys/oss/uploadToCustom ";
                    uploadFile(uploadUrl, filePath, new ProgressListener() {
                        @Override
                        public void onProgress(long currentBytes, long contentLength, boolean done) {
                            // Long integer division, truncated before it becomes a double. For
                            // example, 512 of 2048 bytes gives 51200/2048 = 25, so the bar shows
                            // 25.
                            double percent = currentBytes*100/contentLength;
                            int count = (int) percent;
                            // 新建消息
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // Stored as a double and cast back to int in handlerProgress, so whole
                            // percentages pass through unchanged.
                            bundle.putDouble("count", count);//这里要注意了 count 这个名字必须要和handleMessge 里面的名字对应
                            message.setData(bundle);
                            handlerProgress.sendMessage(message); //发送

                        }
                    },  new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MessageUtil.tipFunc(getApplicationContext(),e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // An empty message is enough, because handler only needs to know the
                            // upload has answered.
                            Message message = new Message();
                            handler.sendMessage(message);
                        }
                    });
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and can
     * touch the ProgressBar.
     */
    Handler handlerProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
           // 拿到传过来的消息数据
            int count = (int) data.getDouble("count");
            //实时显示数据
            upload_progress.setProgress(count);
            // At 100 the bar is reset, the main thread sleeps for 200 ms, and the list is
            // reloaded. Together with handler's reload on response, one finished upload can
            // trigger two loads.
            if (count == 100){
                // 最后置为0
                upload_progress.setProgress(0);
                // 等待一段时间再刷新列表
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 进度完

                //重现加载列表
                loadAudioFileData("");
            }
        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //刷新列表
            loadAudioFileData("");
            // Setting the same adapter again makes the list rebind all of its rows.
            swipeRecyclerView.setAdapter(mp3FileAdapter);

        }

    };

    /**
     * 文件上传
     * @param url
     * @param filePath
     * @param listener
     * @param callback
     */
    public void uploadFile(String url, String filePath, ProgressListener listener, Callback callback) {
        // The timeouts are 1,000,000 ms to connect, 5,000,000 ms to read and 100,000 ms to write,
        // so large files are not cut off early.
        OkHttpClient client = new OkHttpClient.Builder() .connectTimeout(1000000, TimeUnit.MILLISECONDS) .readTimeout(5000000, TimeUnit.MILLISECONDS) .writeTimeout(100000, TimeUnit.MILLISECONDS) .build();
        String selectedIds = "";
        // Device ids with trailing commas, then "|" and the user id. For example, keys d1 and d2
        // with user u7 give "d1,d2,|u7".
        for(String key : deviceIdMap.keySet()){
            selectedIds += key + ",";
        }
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(AudioScheduleActivity.this);
        File sourceFile = new File(filePath);
        MediaType fileMediaType = MediaType.parse("multipart/form-data;boundary=---------7d4a6d158c9");
        // The file part streams the contents of sourceFile. The other form parts are the fixed
        // fileDir and crcCode values and the ids string.
        final RequestBody requestFile = RequestBody.create(fileMediaType, sourceFile);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", sourceFile.getName(), requestFile)
                .addFormDataPart("fileDir","musicDb")
                .addFormDataPart("crcCode","ssss")
                .addFormDataPart("ids", selectedIds + "|" + userId)
                .build();
        // The multipart body is wrapped together with the listener, whose onProgress receives the
        // bytes sent so far and the total.
        Request request = new Request.Builder().url(url).post(new ProgressRequestBody(requestBody, listener)).build();
        client.newCall(request).enqueue(callback);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // 全选框的操作
        if (viewId == R.id.cb_allselectmp3_localschedule){
            // The label is compared with spaces removed, and the branch below compares the trimmed
            // label. Whichever label is showing decides select all or clear all.
            if (cb_allselectmp3_local.getText().toString().replace(" ","").equals("全选")){
                // allSel
                mp3FileAdapter.All();
                getDeviceIdMap();
                // Row i gets display number i+1. For three rows, the numbers are 1, 2 and 3, and
                // selectnum becomes 3.
                for (int i = 0; i < mp3FileBeanList.size(); i++) {
                    String id = mp3FileBeanList.get(i).getId();
                    positions.put(id,i);
                    selectMap.put(i,i);
                    mp3FileBeanList.get(i).setSelectNum(String.valueOf(i+1));
                    selectMp3Beans.put(mp3FileBeanList.get(i).getId(),mp3FileBeanList.get(i));
                }
                selectnum = mp3FileBeanList.size();
                cb_allselectmp3_local.setText("取消全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlue));


            }else if(cb_allselectmp3_local.getText().toString().trim().equals("取消全选")){
                // NeverAll
                mp3FileAdapter.neverall();
                // Clearing positions, selectMap and selectnum together resets numbering, so the
                // next tap starts again at 1.
                positions.clear();
                selectMap.clear();
                selectnum=0;
                for (int i = 0; i < mp3FileBeanList.size(); i++) {
                    mp3FileBeanList.get(i).setSelectNum("");
                    // Only beans for rows in the current list are removed. Picks made under an
                    // earlier search stay in selectMp3Beans.
                    selectMp3Beans.remove(mp3FileBeanList.get(i).getId());
                }
                getDeviceIdMap();
                selectMap.clear();
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
        }

    private void addAudioToPlayList() {
        returnData();
    }

    /**
     * Reuses the intent that launched this screen, so the caller gets back its own extras plus
     * "data".
     */
    public void returnData() {
        Intent intent = getIntent(); //获取Intent
        Bundle bundle = intent.getExtras(); //获取Bundle
        // The map from bean id to bean goes back in pick order, because it is a LinkedHashMap.
        bundle.putSerializable("data", (Serializable) selectMp3Beans); //设置数据
        intent.putExtras(bundle); //值设置进去
        // The result code is 2, not RESULT_OK, so the caller has to test for 2.
        setResult(2, intent); //设置回传的值
        finish(); //关闭Activity
  }

}
