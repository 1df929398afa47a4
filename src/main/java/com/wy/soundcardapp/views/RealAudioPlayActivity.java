/*
 * Runs a live audio broadcast to the user's bound devices in one of two modes: speech recorded
 * through Mp3Recorder, or system audio captured by MediaCaptureService. onCreate takes deviceIdMap
 * from the starting intent, builds the comma-joined deviceId string from its keys and asks for
 * screen-capture consent. It also wires four buttons whose enabled states allow only one mode at a
 * time. Starting either mode first sends each target host a UDP frame naming the user and its
 * device IDs, then starts the audio source, then asks the server to begin; stopping ends the
 * source and asks the server to stop. The recorder and sound_view are static so that the static
 * stopRecorder can reach them.
 */
package com.wy.soundcardapp.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.coolzhouy.lamedemo.mp3recorder.MediaCaptureService;
import com.coolzhouy.lamedemo.mp3recorder.Mp3Recorder;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.udp.UdpClient;
import com.wy.soundcardapp.utils.BaseFunctionUtil;
import com.wy.soundcardapp.utils.MapUtil;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.wy.soundcardapp.widgets.SoundRecordView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RealAudioPlayActivity extends AppCompatActivity {
    private  TextView btn_start;

    /**
     * Static so that the static handler and stopRecorder can update it; it holds the view from the
     * most recent onCreate.
     */
    private static SoundRecordView sound_view;

    private boolean isPlay;
    /**
     * Message code for volume updates; handler ignores every other code.
     */
    private static final int SOUND_WHAT = 0x0037;//音波动画
    private static Mp3Recorder recorder;
    /**
     * Receives the volume reports of the recorder, which is given this handler in the start-speak
     * click. The "volum" double is truncated to an int, so 42.8 becomes 42, and shown on
     * sound_view; a zero reading is not shown and schedules nothing. A non-zero reading also
     * queues an empty SOUND_WHAT 300 ms later, and since that message's bundle has no "volum" key,
     * it reads 0.0 and stops there.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SOUND_WHAT) {
                Bundle bundle = msg.getData();
                double volume = bundle.getDouble("volum");
                int progress = new Double(volume).intValue();
                if (progress != 0) {
                    sound_view.setProgress(progress);
                    handler.sendEmptyMessageDelayed(SOUND_WHAT, 300);
                }
            }
        }
    };
    /**
     * Built once in onCreate from deviceIdMap's keys with a trailing comma, so keys A and B give
     * "A,B," in the map's iteration order; it is the deviceid sent with every server start and
     * stop order.
     */
    String deviceId = "";
    private Button btn_start_speak;
    public Button btn_stop_speak;
    Button btn_start_capture;
    Button btn_stop_capture;
    UdpClient udpClient;
    private MediaProjectionManager mediaProjectionManager;
    private static final int ALL_PERMISSIONS_PERMISSION_CODE = 1000;//应用的所有权限
    /**
     * Request code for the screen-capture consent started in initAudioCapture; onActivityResult
     * acts only on this code.
     */
    private static final int CREATE_SCREEN_CAPTURE = 1001;          //屏幕采集
    //需要申请的权限集
    private String[] appPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.FOREGROUND_SERVICE
    };
    /**
     * Set to true once consent is granted and MediaCaptureService is started, and back to false
     * when device capture is stopped.
     */
    boolean bInitRecordFlag = false;
    /**
     * Supplied by the starting intent. Its keys are joined into deviceId, MapUtil.getMapValue
     * gives the list passed on as ipList, and MapUtil.getKeyAndValue gives the host:ids strings
     * read by sendDeviceIdsToServer.
     */
    private Map<String, String> deviceIdMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获得当前Activity的屏幕方向,注意这里不是APP的屏幕方向
        int ori = getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_realaudioplay_horizontal);
        } else {
            setContentView(R.layout.activity_realaudioplay);
        }
        StatusBarUtil.initSystemBar(false, this);
        TitleBar tb_realaudio = findViewById(R.id.realaudio_titlebar);
        tb_realaudio.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                if (recorder != null) {
                    exitActivityTip();
                } else {
                    finish();
                }
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {

            }
        });

        // The recorder is created before any button can be pressed, so the title-bar and back-key
        // checks see it non-null until stopRecorder or onDestroy clears it.
        recorder = new Mp3Recorder(this);
        //获取绑定当前用户名下的设备ID
        deviceIdMap = (HashMap<String, String>) getIntent().getSerializableExtra("deviceIdMap");
        Set set = deviceIdMap.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            String mykey = (String) iter.next();
            deviceId += mykey + ",";
        }
        // The UDP frames and the recorder use the stored user ID with "0" appended, so "12"
        // becomes "120", while the server orders send the stored ID unchanged.
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(RealAudioPlayActivity.this) + "0";

        udpClient = new UdpClient();
        sound_view = findViewById(R.id.sound_view);
        sound_view.setProgress(0);

        // initAudioCapture requests screen-capture consent at once; the answer arrives in
        // onActivityResult, which starts MediaCaptureService.
        initAudioCapture();
        // 用户端控制语音广播
        btn_start_speak = findViewById(R.id.btn_start_speak);
        btn_start_speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound_view.setProgress(0);
                try {
                    // Order matters here. Devices get the UDP ID frame first, then the recorder
                    // starts with ipList and handler for volume updates, and the server start
                    // order goes out last, 20 ms after recording begins.
                    sendDeviceIdsToServer(userId);//将用户ID和输入的设备ID发送到服务端
                    List<String> ipList = MapUtil.getMapValue(deviceIdMap);
                    recorder.startRecording(userId, handler, ipList);
                    Thread.sleep(20);
                    sendRealtimeAudioStartOrder(deviceId);//发送实时音频开始命令
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                // Leaves only stop-speak enabled, so capture mode cannot start while speech is
                // live.
                btn_start_speak.setEnabled(false);
                btn_stop_speak.setEnabled(true);
                btn_start_capture.setEnabled(false);
                btn_stop_capture.setEnabled(false);
            }
        });

        btn_stop_speak = findViewById(R.id.btn_stop_speak);
        btn_stop_speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound_view.setProgress(0);
                try {
                    // The sleeps total 2.7 s on the calling thread: 500 ms before stopping the
                    // recorder, 200 ms before clearing queued volume messages, and 2000 ms before
                    // the server stop order below.
                    Thread.sleep(500);
                    recorder.stopRecording();

                    Thread.sleep(200);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    Thread.sleep(2000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendRealtimeAudioStopOrder(deviceId);//发送实时音频停止命令
                // Both start buttons are re-enabled and both stop buttons disabled, which returns
                // the screen to its idle state.
                btn_start_speak.setEnabled(true);
                btn_stop_speak.setEnabled(false);
                btn_start_capture.setEnabled(true);
                btn_stop_capture.setEnabled(false);
            }
        });

        //设备端控制系统音频采集
        btn_start_capture = findViewById(R.id.btn_start_capture);
        btn_start_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the speech path, except that the audio source is started by the
                // startRecording broadcast instead of the recorder.
                sendDeviceIdsToServer(userId);//将用户ID和输入的设备ID发送到服务端
                startRecording();//启动系统音频采集
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendRealtimeAudioStartOrder(deviceId);//发送实时音频开始命令
                btn_start_capture.setEnabled(false);
                btn_stop_capture.setEnabled(true);
                btn_start_speak.setEnabled(false);
                btn_stop_speak.setEnabled(false);
            }
        });

        //停止设备端音频采集
        btn_stop_capture = findViewById(R.id.btn_stop_capture);
        btn_stop_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopRecording both broadcasts the stop and sends the server stop order, so no
                // separate order is sent here.
                stopRecording();
                bInitRecordFlag = false;
                btn_start_capture.setEnabled(true);
                btn_stop_capture.setEnabled(false);
                btn_start_speak.setEnabled(true);
                btn_stop_speak.setEnabled(false);
            }
        });
    }

    //停止语音录制
    public static void stopRecorder() {
        // Static, so it can be called without an instance; unlike the stop-speak button it also
        // sets recorder to null, after which the back key and title bar finish directly.
        sound_view.setProgress(0);
        try {
            Thread.sleep(500);
            recorder.stopRecording();
            recorder = null;
            Thread.sleep(100);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void onResume() {
        super.onResume();
    }

    //监听物理返回键
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on ACTION_DOWN in both branches, so the system never handles
        // it; while a recorder exists, leaving goes through the exitActivityTip confirmation.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {  //判断是不是返回键
                if (recorder != null) {
                    exitActivityTip();
                } else {
                    finish();
                }
                return true;
            }
        }
        return false;
    }

    public void onDestroy() {
        try {
            // Stops and drops the recorder only if stopRecorder has not already done so; queued
            // volume messages are cleared again after super.onDestroy since handler is static and
            // outlives this instance.
            if (recorder != null) {
                recorder.stopRecording();
                recorder = null;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 退出确认弹窗
     */
    private void exitActivityTip() {
        // The later setPositiveButton and setNegativeButton calls replace the earlier ones with
        // null listeners, so confirming stops any recording and leaves, while cancelling only
        // closes the dialog.
        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setIcon(R.mipmap.audioapp)
                .setTitle("提示")
                .setMessage("您确定要离开实时喊话界面吗，离开后设备将停止喊话？")
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exceptions from either stop are caught so that finish still runs.
                        try {

                            //自动进行停止采集
                            if (recorder != null) {
                                recorder.stopRecording();
                            }
                            //关闭实时音频采集
                            stopRecording();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.show();
        // getButton returns the dialog's buttons only after show, which is why the colouring
        // follows it.
        alertDialog.setCancelable(false);//设置所创建的对话框不能取消
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBlue));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBlue));
    }

    private void sendDeviceIdsToServer(final String userId) {
        try {
            // Each entry is expected as host:id,id,... For "h:A,B" this sends to h a frame of
            // "AA30", the user ID, getHexString(2) and "AB" in that order, passed through
            // hex2Bytes. An entry without a colon throws, and the catch then skips the remaining
            // hosts.
            List<String> listAll = MapUtil.getKeyAndValue(deviceIdMap);
            for (int i = 0; i < listAll.size(); i++) {
                String[] ipAndIds = listAll.get(i).split(":");
                String sendIp = ipAndIds[0];
                String[] ids = ipAndIds[1].split(",");
                String idNumbers = BaseFunctionUtil.getHexString(ids.length);
                String deviceIdAll = "";
                for (String id : ids) {
                    deviceIdAll += id;
                }
                String orderStr = "AA30" + userId + idNumbers + deviceIdAll;
                byte[] orderBytes = BaseFunctionUtil.hex2Bytes(orderStr);
                udpClient.send(orderBytes, sendIp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送音频实时采集命令
     */
    private void sendRealtimeAudioStartOrder(String deviceid) {
        // Tells the server which devices start streaming through deviceid and userid; its
        // "message" reply is shown as a tip, and errors are ignored.
        String basePath = getResources().getString(R.string.basepath);
        String cardPath = basePath + "sendRealtimeAudioStartOrder";
        //获取缓存文件中的用户ID
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        //封装请求参数
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", uid);
        param.put("deviceid", deviceid);

        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(param, new HttpCallbackListener() {
                @Override
                public void onFinish(String responseData) throws JSONException, InterruptedException {
                    JSONObject jsonObject = new JSONObject(responseData);
                    String msg = jsonObject.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(), msg);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(cardPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送音频实时采集停止命令
     */
    private void sendRealtimeAudioStopOrder(String deviceid) {
        // Same request as the start order, sent to the stop path with the same parameters.
        String basePath = getResources().getString(R.string.basepath);
        String cardPath = basePath + "sendRealtimeAudioStopOrder";
        //获取缓存文件中的用户ID
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        //封装请求参数
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", uid);
        param.put("deviceid", deviceid);

        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(param, new HttpCallbackListener() {
                @Override
                public void onFinish(String responseData) throws JSONException, InterruptedException {
                    JSONObject jsonObject = new JSONObject(responseData);
                    String msg = jsonObject.getString("message");
                    MessageUtil.tipFunc(getApplicationContext(), msg);
                }

                @Override
                public void onError(Exception e) {
                }
            });
            dataAsyncTask.execute(cardPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏幕录制与音频录制相关方法
     */
    private void initAudioCapture() {
        //获取mediaProjectionManager
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        //请求录屏授权
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), CREATE_SCREEN_CAPTURE);
    }

    /**
     * Broadcasts ACTION_STOP with the user ID under action ALL, then sends the server stop order,
     * so every caller of this method also tells the server.
     */
    private void stopRecording() {
        Intent intent = new Intent();
        intent.setAction("ALL");
        intent.putExtra("userId", SharedPreferencesUtil.getSharedPreferencesUid(this));
        intent.putExtra("ACTION_NAME", "ACTION_STOP");
        sendBroadcast(intent);
        sendRealtimeAudioStopOrder(deviceId);//发送实时音频停止命令
    }

    /**
     * Broadcasts ACTION_START under action ALL with the stored user ID, unchanged, and the IP
     * list; the stop-capture button and the exit dialog send the matching stop.
     */
    private void startRecording() {
        Intent intent = new Intent();
        intent.setAction("ALL");
        intent.putExtra("ACTION_NAME", "ACTION_START");
        intent.putExtra("userId", SharedPreferencesUtil.getSharedPreferencesUid(this));
        // putStringArrayListExtra needs an ArrayList, which MapUtil.getMapValue returns.
        intent.putStringArrayListExtra("ipList", MapUtil.getMapValue(deviceIdMap));
        sendBroadcast(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CREATE_SCREEN_CAPTURE:
                // The result code and all extras of the consent intent are passed on to
                // MediaCaptureService.
                if (Activity.RESULT_OK == resultCode) {
                    bInitRecordFlag = true;
                    //启动采集服务程序
                    Intent intent = new Intent(this, MediaCaptureService.class);
                    intent.setAction("ACTION_START");
                    intent.putExtra("EXTRA_RESULT_CODE", resultCode);
                    intent.putExtras(data);
                    startService(intent);
                } else {
                    // Without consent the service is not started and only a tip is shown.
                    MessageUtil.tipFunc(this, "");
                }
                break;
        }
    }

    /**
     * 权限检查与申请
     *
     * @return 是否已取得全部权限
     */
    public boolean checkAndRequestPermissions() {
        // Collects each permission in appPermissions that is not yet granted. It returns true only
        // when none are missing; otherwise it requests them and the outcome arrives in
        // onRequestPermissionsResult.
        List<String> listPermissionsNeeded = new ArrayList<>();
        //循环存入未取得的权限
        for (String perm : appPermissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(perm);
            }
        }

        // The request uses ALL_PERMISSIONS_PERMISSION_CODE, which onRequestPermissionsResult
        // matches on.
        if (!listPermissionsNeeded.isEmpty()) {
            //请求未取得的权限
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), ALL_PERMISSIONS_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_PERMISSION_CODE:
                Map<String, Integer> permissionMap = new HashMap<>();
                // Counts denied results, and system audio capture is started by broadcast only
                // when the count is zero. An empty result, as when the request is interrupted,
                // also leaves the count at zero.
                int countPermission = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionMap.put(permissions[i], grantResults[i]);
                        countPermission++;
                    }
                }

                if (countPermission == 0) {
                    startRecording();
                }
        }
    }

}
