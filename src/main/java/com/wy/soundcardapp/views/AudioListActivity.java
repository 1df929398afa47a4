/*
 * Shows the user's audio list from the server, with search, pull-to-refresh, numbered
 * multi-selection, swipe-to-delete, local mp3 upload, and adding the picks to a play list.
 * onCreate must call initSwipeRecyclerView, then initAdapter, then loadAudioFileData, because the
 * adapter is attached to the list found first and the load callback writes into the adapter. Every
 * reload goes through loadAudioFileData, which replaces mp3FileBeanList and clears positions and
 * selectMap. Item clicks and the select-all box keep positions, selectMap, selectMp3Beans and
 * selectnum in step. Uploads go through OkHttp and report back through two Handlers, which reload
 * the list.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.wy.soundcardapp.widgets.DefineLoadMoreView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The deviceIdMap passed in decides two things: which device ids go with delete and upload
 * requests, and which play-list endpoint addAudioToPlayList uses.
 */
public class AudioListActivity  extends AppCompatActivity implements View.OnClickListener{
    private SwipeRefreshLayout mRefreshLayout;// 下拉刷新布局
    private SwipeRecyclerView swipeRecyclerView;// 存储列表
    private Mp3FileAdapter mp3FileAdapter;// 适配器
    /**
     * Each successful load replaces this list rather than changing it, so bean fields such as
     * selectNum start fresh with it.
     */
    private List<Mp3FileBean> mp3FileBeanList = new ArrayList<>();// 上传的数据
    /**
     * Running selection number: it goes up by one per pick and down by one per unpick, and is
     * zeroed by cancelling select-all or by the clear button. A list reload does not reset it.
     */
    private int selectnum = 0;// 选中的item数量
    private CheckBox cb_allselectmp3_local;
    /**
     * Ties the picker opened by openFileManager to the branch in onActivityResult.
     */
    public static final int IMPORT_REQUEST_CODE = 10005;
    /**
     * Only the keys are used. They are joined into a comma list for delete and upload, and the
     * map's size picks the play-list endpoint.
     */
    private Map<String, String> deviceIdMap; // 要添加到设备列表中的设备Id
    private EditText et_search;
    private ImageView img_cancle;
    /**
     * Maps each selected bean id to that bean's position in the current list. Its size is compared
     * with the list size to set the select-all box, and the same map object is handed to the
     * adapter for highlighting.
     */
    private Map<String, Integer> positions = new LinkedHashMap<>();
    /**
     * Maps each position to the selection number shown on that row. It is used to shift later
     * numbers down when a pick is removed.
     */
    private Map<Integer, Integer> selectMap = new LinkedHashMap<>();
    private RecyclerView.ItemDecoration itemDecorationAt;
    /**
     * Copy of the adapter's device selection, rebuilt by getDeviceIdMap.
     */
    private Map<String, String> deviceIdMp3Map = new LinkedHashMap<>();
    /**
     * Maps each picked bean id to its bean, in pick order. This is what addAudioToPlayList sends,
     * and unlike positions it is not cleared by a list reload.
     */
    private Map<String, Mp3FileBean> selectMp3Beans = new LinkedHashMap<>();
    private ProgressBar upload_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiolist);

        //设置状态栏颜色
        StatusBarUtil.initSystemBar(false,this);
        // 接收传递过来的数据
        Intent intent = getIntent();
        // The caller must pass a HashMap under this key, or the cast fails. Delete, upload and add
        // all iterate its keys.
        deviceIdMap = (HashMap<String, String>) intent.getSerializableExtra("deviceIdMap");

        TitleBar titleBar = findViewById(R.id.audiolist_titlebar);
        // Only the left button acts, and it closes this screen.
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                // 返回
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        // Order matters: initAdapter attaches to the list view found here.
        initSwipeRecyclerView();// 音乐存储列表

        initAdapter();// 初始化适配器

        // An empty filter asks the server for the full list.
        loadAudioFileData("");

        upload_progress = findViewById(R.id.upload_progressbar);

        cb_allselectmp3_local = findViewById(R.id.cb_allselectmp3_local);
        cb_allselectmp3_local.setOnClickListener(this);

        // 本地上传
        findViewById(R.id.btn_uploadfile_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开手机文件
                openFileManager();
            }
        });

        // 添加到播放列表
        findViewById(R.id.btn_addplaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 添加数据
                addAudioToPlayList();
            }
        });

        img_cancle = findViewById(R.id.img_cancle);
        et_search = findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The second test is already implied by the first. The clear icon is visible only
                // while the box holds text.
                if(s.toString().length()>0 && !s.toString().equals("")){
                    img_cancle.setVisibility(View.VISIBLE);
                }
                else {
                    img_cancle.setVisibility(View.GONE);
                }

                //每当编辑框的文字发生变化该方法就会被调用
                String src_name = s.toString();
                // Every change starts a new server query, including each keystroke and the clear
                // button's setText(""). Each reply replaces the shown list.
                loadAudioFileData(src_name);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        img_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //清空输入框内容
                et_search.setText("");
                // setText("") already fires onTextChanged, which reloads the full list; clearing
                // the selection makes the next click start a fresh one.
                positions.clear();
                selectMap.clear();
                selectMp3Beans.clear();
                selectnum = 0;
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
            }
        });
    }

    // 下拉刷新与上拉加载更多
    private void initSwipeRecyclerView() {
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);

        // 存储歌曲的列表
        swipeRecyclerView = findViewById(R.id.srv_audiofilelist_local);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        swipeRecyclerView.setLayoutManager(layoutManager);

        // Starts in the "not empty, more to load" state so the footer can fire mLoadMoreListener.
        swipeRecyclerView.loadMoreFinish(false, true);

        // Passed as the divider height in pixels, with width 0, so rows are separated by a 5 px
        // gray line.
        int size = 5;
        DefaultItemDecoration decoration = new DefaultItemDecoration(
                    getResources().getColor(R.color.colorGray), 0, size);
        // itemDecorationAt is null on the first call, so the divider is added once. The first
        // decoration is then remembered so a repeat call does not stack dividers.
        if (itemDecorationAt == null)
            swipeRecyclerView.addItemDecoration(decoration);
        if (swipeRecyclerView.getItemDecorationCount() > 0)
            itemDecorationAt = swipeRecyclerView.getItemDecorationAt(0);

        // 添加单击事件
        swipeRecyclerView.setOnItemClickListener(mItemClickListener);
        // 添加滑动类型/item高度等属性
        swipeRecyclerView.setSwipeMenuCreator(swipeMenuCreator);

        // 添加删除事件
        swipeRecyclerView.setOnItemMenuClickListener(mMenuItemDelClickListener);

        // One custom view serves as both the footer and the indicator that loadMoreFinish updates.
        DefineLoadMoreView defaultLoadMoreView = new DefineLoadMoreView(this);
        swipeRecyclerView.addFooterView(defaultLoadMoreView);
        swipeRecyclerView.setLoadMoreView(defaultLoadMoreView);
        // 第二页:上拉加载更多
        swipeRecyclerView.setLoadMoreListener(mLoadMoreListener);
    }

    /**
     * Rebuilds deviceIdMp3Map from the adapter's current device selection.
     */
    private void getDeviceIdMap(){
        Map<String, String> deviceSelect = mp3FileAdapter.getDeviceSelect();

        // Clearing first means entries dropped from the adapter's map do not linger after the
        // copy.
        if(deviceIdMp3Map.size()>0){
            deviceIdMp3Map.clear();
        }

        for(Map.Entry<String,String> entry:deviceSelect.entrySet()){
            deviceIdMp3Map.put(entry.getKey(), entry.getValue());
        }
    }
    /**
     * 初始化适配器
     */
    private void initAdapter() {
        mp3FileAdapter = new Mp3FileAdapter(getApplicationContext(), 0);

        // 把适配器关联到 RecyclerView 中
        swipeRecyclerView.setAdapter(mp3FileAdapter);
    }

    // 初始化音乐列表
    private  void loadAudioFileData(String src_name){
        // The URL is the resource base path plus the endpoint name. The request sends the stored
        // user id and tenant code, an empty is_del, and the search text as src_name.
        final String audioListUrl = getResources().getString(R.string.basepath) + "getAudioInfoList";

        final String tenant =SharedPreferencesUtil.getSharedPreferencesTenantCode(AudioListActivity.this);
        final String uid = SharedPreferencesUtil.getSharedPreferencesUid(AudioListActivity.this);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", uid);
        map.put("is_del", "");
        map.put("src_name", src_name);
        map.put("tenant_code", tenant);
        try {
            HttpCallbackListener listener = new HttpCallbackListener() {
                @Override
                public void onFinish(final String response) throws JSONException, InterruptedException {
                    // Each load replaces the list with new bean objects, so selection numbers set
                    // on earlier beans do not carry over; malformed JSON gives an empty list.
                    mp3FileBeanList = parseAudioFileData(response);

                    // The selection maps are cleared after the redraw because their positions
                    // index the old list. selectMp3Beans and selectnum are left as they were.
                    mp3FileAdapter.setData(mp3FileBeanList);
                    mp3FileAdapter.notifyDataSetChanged();
                    // 位置随新列表而变，旧的位置作废
                    positions.clear();
                    selectMap.clear();
                }

                @Override
                public void onError(Exception e) {

                }
            };

            // The try only catches errors raised while starting the task. Failures reported to
            // onError change nothing here, so the previous list stays on screen.
            new DataAsyncTask(map, listener).execute(audioListUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 解析服务器数据
    private List<Mp3FileBean> parseAudioFileData(String data) {
        List<Mp3FileBean> musicFileList = null;
        JSONObject jsonObject;
        try {
            musicFileList = new ArrayList<Mp3FileBean>();
            // The reply must be an object with a "data" field. Its string form is parsed again as
            // an array, which works whether the server sends an array or a string that holds one.
            jsonObject = new JSONObject(data);
            String detail = jsonObject.getString("data");
            JSONArray jsonArray = new JSONArray(detail);
            // Every field is read with getString, so one missing key in any element throws and the
            // whole list becomes empty, not a partial list.
            for (int i = 0; i < jsonArray.length(); i++) {
                Mp3FileBean file = new Mp3FileBean();
                JSONObject fileObject = jsonArray.getJSONObject(i);
                file.setId(fileObject.getString("id"));
                file.setSrc_name(fileObject.getString("src_name"));
                file.setSrc_address(fileObject.getString("src_address"));
                file.setSrc_size(fileObject.getString("src_size"));
                file.setPlay_timelength(fileObject.getString("play_timelength"));
                file.setIsDel(fileObject.getString("is_del"));
                file.setIsSysMusic(fileObject.getString("is_SysMusic"));
                musicFileList.add(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse failure yields an empty list, never null, so onFinish can hand the result
            // straight to the adapter.
            return new ArrayList<Mp3FileBean>();
        }
        return musicFileList;
    }

    /**
     * 删除菜单：
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // 80dp converted to whole pixels for the button width.
            int width = getResources().getDimensionPixelSize(R.dimen.dp80);

            // viewType is used as the index into mp3FileBeanList. Only a bean whose is_SysMusic is
            // "0" gets the red delete button; other rows get no right menu and cannot be swiped to
            // delete.
            if (mp3FileBeanList.get(viewType).getIsSysMusic().equals("0")) {
                // 3.添加右侧的，如果不添加，则右侧不会出现菜单
                {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext()).setImage(R.drawable.ic_delete)
                            .setBackground(R.color.colorRed)
                            .setWidth(width)
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    swipeRightMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧侧菜单。

                }
            }
        }
    };

    /**
     * Counts load-more triggers: the first one only marks the list as finished, and later ones
     * reload.
     */
    int loadMoreCount = 1;

    /**
     * 上拉加载更多。
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // 自动上拉加载的时候会回调这里。
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: on the first pull-up the count is 1, so the footer shows "no more"
                    // and the count becomes 2. From then on every pull-up keeps the footer
                    // loadable and reloads the full, unfiltered list.
                    if(loadMoreCount == 1){
                        swipeRecyclerView.loadMoreFinish(false, false); // 表示数据完了
                        loadMoreCount++;
                    }
                    else {
                        swipeRecyclerView.loadMoreFinish(false, true); // 还有更多数据，点击可以加载。
                        loadAudioFileData("");
                    }
                }
            }, 1000);
        }
    };

    /**
     * 下拉刷新。
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // After one second the spinner stops and the list reloads with an empty filter,
            // whatever the search box holds.
            swipeRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);// 关闭刷新动画
                    loadAudioFileData("");
                }
            }, 1000);
        }
    };

    // RecyclerView的Item的Menu点击监听，menu：点击的按钮
    private OnItemMenuClickListener mMenuItemDelClickListener = new OnItemMenuClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            // 任何操作必须先关闭菜单，否则可能出现Item菜单错位
            menuBridge.closeMenu();

            int direction = menuBridge.getDirection();// 左侧还是右侧菜单。
            String isSysMusic = mp3FileBeanList.get(position).getIsSysMusic();

            // Deletion needs both a right-side menu and is_SysMusic "0", the same rule
            // swipeMenuCreator uses to build the button.
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION && isSysMusic.equals("0")) {
                String id = mp3FileBeanList.get(position).getId();
                // 从服务器上删除音乐文件
                delAudioById(id);
            }
        }
    };

    /**
     * 根据Id删除服务器上的音乐文件
     * @param id
     */
    private void delAudioById(String id){
        // Ids are joined with a trailing comma in the map's iteration order. For example, keys
        // "d1" and "d2" give "d1,d2,", and an empty map gives "".
        String devices = "";
        for (String deviceId : deviceIdMap.keySet()
        ) {
            devices += deviceId+",";
        }
        final String delAudioFileUrl = getResources().getString(R.string.basepath) + "delAudioById";

        final String uid = SharedPreferencesUtil.getSharedPreferencesUid(AudioListActivity.this);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        map.put("userid", uid);
        map.put("deviceid",devices);

        try {
            HttpCallbackListener listener = new HttpCallbackListener() {
                @Override
                public void onFinish(final String response) throws JSONException, InterruptedException {
                    // The reply's "message" text is shown as it is, whatever the outcome, and then
                    // the list reloads so the removed row disappears.
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.getString("message");

                    MessageUtil.tipFunc(getApplicationContext(), code);

                    loadAudioFileData("");
                }

                @Override
                public void onError(Exception e) {

                }
            };

            new DataAsyncTask(map, listener).execute(delAudioFileUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RecyclerView的Item的点击监听：多选
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Any click first leaves "select all" mode. The box is set again at the end only if
            // every row ends up picked.
            if (cb_allselectmp3_local.getText().toString().trim().equals("取消全选")) {
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setChecked(false);
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));
            }
            int num;
            // 多选
            if (positions.size() > 0) {
                // 获取到Id
                String key = mp3FileBeanList.get(position).getId();
                // -1 means "not picked", since no valid position equals it. A stored position must
                // also match the clicked one to count as a deselect.
                num = positions.get(key)==null?-1:positions.get(key);

                if (num == position) {
                    // 点击被选中的Item，应该移除
                    // 根据key移除，不是position
                    int cancelNum = selectMap.get(position);
                    String id = mp3FileBeanList.get(position).getId();
                    positions.remove(id);
                    mp3FileBeanList.get(position).setSelectNum("");
                    selectMp3Beans.remove(mp3FileBeanList.get(position).getId());
                    selectMap.remove(position);

                    selectnum--;

                    for (Integer selectedPosition : selectMap.keySet()
                    ) {
                        // Only picks numbered above the removed one move down, and only when
                        // getMpId() is non-null. The shown number is parsed from selectNum, so it
                        // must hold digits. Calling put on an existing key does not change the
                        // map's structure, so updating while iterating keySet is allowed.
                        if(selectMap.get(selectedPosition)>cancelNum && mp3FileBeanList.get(selectedPosition).getMpId() != null){
                            Integer shownNum = Integer.parseInt(mp3FileBeanList.get(selectedPosition).getSelectNum());
                            mp3FileBeanList.get(selectedPosition).setSelectNum(String.valueOf(shownNum - 1));
                            selectMap.put(selectedPosition, selectMap.get(selectedPosition) - 1);
                        }
                    }
                }
                else {
                    // 点击没有被选中的Item，应该添加
                    selectnum += 1;

                    String id = mp3FileBeanList.get(position).getId();
                    positions.put(id, position);
                    selectMap.put(position, selectnum);
                    mp3FileBeanList.get(position).setSelectNum(String.valueOf(selectnum));

                    selectMp3Beans.put(mp3FileBeanList.get(position).getId(), mp3FileBeanList.get(position));
                }
            }
            else {
                // 尚无选中项，添加第一个
                selectnum += 1;

                // 选中状态
                String id = mp3FileBeanList.get(position).getId();
                positions.put(id, position);
                selectMap.put(position, selectnum);

                mp3FileBeanList.get(position).setSelectNum(String.valueOf(selectnum));

                selectMp3Beans.put(mp3FileBeanList.get(position).getId(), mp3FileBeanList.get(position));
            }

            // The adapter receives the shared positions map itself, so its highlights follow these
            // updates.
            mp3FileAdapter.multiplesel(positions);

            // 选择状况
            if(positions.size() == mp3FileBeanList.size()){
                cb_allselectmp3_local.setChecked(true);
                cb_allselectmp3_local.setText("取消全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            if(positions.size() < mp3FileBeanList.size()){
                cb_allselectmp3_local.setChecked(false);
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));

            }

            // 设备信息
            getDeviceIdMap();
        }
    };

    /**
     * 手机文件管理
     */
    public void openFileManager() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any file type can be picked here; the mp3 check happens in onActivityResult.
        // CATEGORY_OPENABLE limits the results to URIs that can be opened as streams.
        intent.setType("*/*");//无类型限制
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, IMPORT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (requestCode == IMPORT_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri returnUri = data.getData();
            if (returnUri != null) {
                // 获取到路径以后的操作
                String path = GetAndroidPathUtil.getPath(getApplicationContext(), returnUri);
                Log.i("filepath", " = " + path);

                // A case-sensitive substring test on the resolved path: "x.mp3" passes, while
                // "x.MP3" is refused with a toast.
                if (!path.contains(".mp3")) {
                    MessageUtil.tipFunc(getApplicationContext(), "请选择mp3文件格式！");
                    return;
                }

                // 上传 mp3 文件
                upLoadLocalMp3(path);
            }
        }
    }

    /**
     * 上传选择的本地 mp3 文件
     * @param path
     */
    private void upLoadLocalMp3(final String path){
        // Runs on the main thread. uploadFile only builds the request and enqueues it, so the
        // transfer itself runs on OkHttp's threads.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              try {
                                  // 上传本地mp3
                                  String uploadUrl = getResources().getString(R.string.basepath_manager) + "wxsk/sys/oss/uploadToCustom ";

                                  uploadFile(uploadUrl, path, new ProgressListener() {
                                              @Override
                                              public void onProgress(long currentBytes, long contentLength, boolean done) {
                                                  // The percentage is computed in long math before the
                                                  // cast. For example, 512 of 2048 bytes gives 51200 /
                                                  // 2048 = 25. contentLength must be above 0.
                                                  int count = (int) ((currentBytes * 100) / contentLength);
                                                  Message message = new Message();
                                                  Bundle data = new Bundle();
                                                  // Stored as a double and read back with intValue in
                                                  // handlerProgress. A fresh Message is built per call
                                                  // because a sent Message cannot be reused.
                                                  data.putDouble("count",count);
                                                  message.setData(data);
                                                  handlerProgress.sendMessage(message);
                                              }
                                          }, new okhttp3.Callback() {
                                              @Override
                                              public void onFailure(Call call, IOException e) {
                                                  MessageUtil.tipFunc(getApplicationContext(), e.getMessage());
                                              }

                                              @Override
                                              public void onResponse(Call call, Response response) throws IOException {
                                                  Message message = new Message();
                                                  Bundle data = new Bundle();
                                                  data.putString("msg", response.body().string());
                                                  message.setData(data);
                                                  handler.sendMessage(message);
                                              }
                                          }
                                  );
                              } catch (Exception ex) {
                                  ex.printStackTrace();
                              }
                          }
                      }
        );
    }

    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main thread's looper. Each message sets the bar to the percentage it carries.
     */
    Handler handlerProgress = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Double aDouble = data.getDouble("count");
            int progress = aDouble.intValue();
            upload_progress.setProgress(progress);

            // At 100 the bar resets to 0, this thread pauses 200 ms, and then the list reloads.
            if(progress ==  100){
                upload_progress.setProgress(0);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadAudioFileData("");
            }
        }
    };

    /**
     * 设备中注册新音乐：回调到主线程进行数据刷新
     * 更新数据
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 更新后的数据加载
            loadAudioFileData("");
            swipeRecyclerView.setAdapter(mp3FileAdapter);

            try {
                JSONObject jsonObject = new JSONObject(msg.getData().getString("msg"));
                String code = jsonObject.getString("code");

                // A "code" of "0" shows success and any other value shows failure. If the text
                // cannot be parsed, only the stack trace is printed.
                if (code.equals("0")) {
                    MessageUtil.tipFunc(getApplicationContext(), "音乐上传成功！");
                }
                else {
                    MessageUtil.tipFunc(getApplicationContext(), "音乐上传失败！");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 上传音件
     * @param url
     * @param path
     * @param callback
     */
    public void uploadFile(String url, String path, final ProgressListener listener, okhttp3.Callback callback) {
        // Timeouts are in milliseconds: 1,000,000 is 1000 s to connect, 5,000,000 is 5000 s to
        // read, and 100,000 is 100 s to write. A new client is built for each upload.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1000000, TimeUnit.MILLISECONDS)
                .readTimeout(5000000, TimeUnit.MILLISECONDS)
                .writeTimeout(100000, TimeUnit.MILLISECONDS)
                .build();

        File file = new File(path);

        String devices = "";

        for (String deviceId : deviceIdMap.keySet()
        ) {
            devices += deviceId+",";
        }

        String uid = SharedPreferencesUtil.getSharedPreferencesUid(AudioListActivity.this);
        // The device list and user id travel in one field separated by "|". For example, "d1,d2,"
        // and user "u7" give "d1,d2,|u7".
        String ids = devices + "|" + uid;

        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data;boundary=---------7d4a6d158c9"), file);
        // Form fields: the file under "file" with its own name, the folder "musicDb", a fixed
        // crcCode, and the ids string.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("fileDir","musicDb")
                .addFormDataPart("crcCode", "ssss")
                .addFormDataPart("ids",ids)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(new ProgressRequestBody(multipartBody, listener))
                .build();

        // Asynchronous: this returns at once, and callback later runs on an OkHttp thread.
        client.newCall(request).enqueue(callback);
    }


    @Override
    public void onClick(View v) {
        // The label text chooses the action, not the checked state. Spaces are removed before
        // comparing.
        if (v.getId()==R.id.cb_allselectmp3_local){
            if (cb_allselectmp3_local.getText().toString().replace(" ","").equals("全选")) {
                // Every row is marked and numbered in list order. For example, 3 rows show "1",
                // "2" and "3", and selectnum becomes 3.
                mp3FileAdapter.All();

                getDeviceIdMap();
                for (int i = 0; i < mp3FileBeanList.size(); i++) {
                    String id = mp3FileBeanList.get(i).getId();
                    positions.put(id, i);
                    selectMap.put(i, i);
                    mp3FileBeanList.get(i).setSelectNum(String.valueOf(i+1));
                    selectMp3Beans.put(mp3FileBeanList.get(i).getId(), mp3FileBeanList.get(i));
                }
                selectnum = mp3FileBeanList.size();
                cb_allselectmp3_local.setText("取消全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlue));
            }
            else if (cb_allselectmp3_local.getText().toString().trim().equals("取消全选")) {
                // Clears the adapter marks, the position maps, the counter, and each current row's
                // number and entry in selectMp3Beans.
                mp3FileAdapter.neverall();

                positions.clear();
                selectMap.clear();
                selectnum=0;

                for (int i = 0; i < mp3FileBeanList.size(); i++) {
                    mp3FileBeanList.get(i).setSelectNum("");
                    selectMp3Beans.remove(mp3FileBeanList.get(i).getId());
                }

                // 全部设备ID
                getDeviceIdMap();
                selectMap.clear();
                cb_allselectmp3_local.setText("全选");
                cb_allselectmp3_local.setTextColor(getResources().getColor(R.color.colorBlack));
            }
        }
    }

    /**
     * With more than one device, one addUserPlayList request is sent per picked bean, without a
     * device id. Otherwise one addDevicePlayList request is sent per device and bean: 1 device and
     * 3 beans gives 3 requests, and 0 devices sends none.
     */
    private void addAudioToPlayList() {
        // A one-element array, so the anonymous callbacks can write to it.
        final boolean[] added = {false};
        if (deviceIdMap.size() > 1) {
            final String uid = SharedPreferencesUtil.getSharedPreferencesUid(AudioListActivity.this);
            String addUserAudioUrl = getResources().getString(R.string.basepath) + "addUserPlayList";

            for (Mp3FileBean mp3FileBean: selectMp3Beans.values()
            ) {
                HashMap<String, String> map = new HashMap<>();
                map.put("userid", uid);
                map.put("mp3Id",mp3FileBean.getId());
                map.put("mp3Name", mp3FileBean.getSrc_name());
                map.put("mp3Size",mp3FileBean.getSrc_size());
                map.put("mp3Url", mp3FileBean.getSrc_address());
                map.put("mp3TimeLen", mp3FileBean.getPlay_timelength());

                try {
                    new DataAsyncTask(map, new HttpCallbackListener() {
                        @Override
                        public void onFinish(final String response) throws JSONException, InterruptedException {
                            // 回调：更新数据
                            added[0] = true;
                            // Any successful reply closes this screen.
                            finish();
                        }

                        @Override
                        public void onError(Exception e) {
                            added[0] = false;
                        }
                    }).execute(addUserAudioUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            final String addDeviceAudioUrl = getResources().getString(R.string.basepath) + "addDevicePlayList";
            final String uid = SharedPreferencesUtil.getSharedPreferencesUid(AudioListActivity.this);

            for (String deviceId : deviceIdMap.keySet()
            ) {
                for (Mp3FileBean mp3FileBean: selectMp3Beans.values()
                ) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("userid", uid);
                    map.put("deviceId", deviceId);
                    map.put("mp3Id",mp3FileBean.getId());
                    map.put("mp3Name", mp3FileBean.getSrc_name());
                    map.put("mp3Size",mp3FileBean.getSrc_size());
                    map.put("mp3Url", mp3FileBean.getSrc_address());
                    map.put("mp3TimeLen", mp3FileBean.getPlay_timelength());

                    try {
                        new DataAsyncTask(map, new HttpCallbackListener() {
                            @Override
                            public void onFinish(final String response) throws JSONException, InterruptedException {
                                // 回调：更新数据
                                added[0] = true;
                                finish();
                            }

                            @Override
                            public void onError(Exception e) {
                                added[0] =false;
                            }
                        }).execute(addDeviceAudioUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 添加成功提示
        if(added[0]){
            MessageUtil.tipFunc(getApplicationContext(), "数据添加成功");
        }
    }
}
