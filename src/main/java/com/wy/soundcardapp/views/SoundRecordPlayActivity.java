/*
 * Records audio through SoundRecorder into an MP3 in the external cache directory, shows the live
 * recording volume, plays the file back, and sends it to the devices listed in the deviceIdMap
 * intent extra. Sending works in two ways: as a Base64 form upload to a server, or as hex-headed
 * UDP packets sent to each address that MapUtil.getMapValue returns for the map. Two main-thread
 * Handlers carry results back to the views: one takes volume messages from the recorder, the other
 * takes per-packet progress from the UDP worker thread. The send and stop-send buttons toggle each
 * other. The back key sends the stop command first, then asks for confirmation in a countdown
 * dialog.
 */
package com.wy.soundcardapp.views;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.coolzhouy.lamedemo.mp3recorder.SoundRecorder;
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
import com.wy.soundcardapp.utils.TimerDialog;
import com.wy.soundcardapp.widgets.SoundRecordView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
* @Description 录音-播放页面
*/
public class SoundRecordPlayActivity extends AppCompatActivity{
    private Handler mRefreshWidgetHandler = new Handler();
    private SoundRecordView soundrecord_view;
    private Button btn_play_record,btn_stop_record,btn_start_record,btn_sendtodevice,btn_sendstoptodevice;
    private Spinner spinner_counts;
    private MediaPlayer mediaPlayer;
    private AlertDialog.Builder mDialog;
    UdpClient udpClient;
    private Map<String,String> deviceIdMap;
    private ProgressBar send_progressbar;
    private SoundRecorder soundRecorder;

    /**
     * Starts true and is cleared by the first denied permission, so a request is made only when at
     * least one is missing.
     */
    private boolean hasAllPermission = true;
    /**
     * A compile-time constant, which lets it serve as the case label in
     * onRequestPermissionsResult.
     */
    private final int mRequestCode = 123;
    /**
     * Order matters: onRequestPermissionsResult reads grantResults[0] and [1] as these two entries
     * in this order.
     */
    private String[] mPermission=new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.MODIFY_AUDIO_SETTINGS};
    private boolean bStopFlag = false;
    private boolean isStartFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the layout by the current orientation, so both layouts must define every view id
        // looked up below.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_soundplay_horizontal);
        }else{
            setContentView(R.layout.activity_soundplay);
        }
        // LOLLIPOP_MR1 is API 22, so this runs only from API 23, where these permissions must be
        // granted at runtime.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            for(int i=0;i<mPermission.length;i++){
                // Logs each permission's rationale flag before its grant state is checked.
                Log.e("权限",mPermission[i] + ":" + ActivityCompat.shouldShowRequestPermissionRationale(this,mPermission[i]));
                int permissionState= ActivityCompat.checkSelfPermission(this,mPermission[i]);//判断权限
                if(permissionState== PackageManager.PERMISSION_DENIED){
                    hasAllPermission = false;
                    break;
                }
            }
            if (!hasAllPermission){
                // Requests both permissions even when only one was denied.
                ActivityCompat.requestPermissions(this,mPermission,mRequestCode);
            }
        }
        //设置透明状态栏
        StatusBarUtil.initSystemBar(false,this);
        TitleBar barview = findViewById(R.id.soundaudio_titlebar);
        barview.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View view) {
                finish();
            }
            @Override
            public void onTitleClick(View view) {
            }
            @Override
            public void onRightClick(View view) {
            }
        });
        // Keys of this map are joined into device id fields. Its values, through
        // MapUtil.getMapValue, become the UDP destinations.
        deviceIdMap = (HashMap<String, String>) getIntent().getSerializableExtra("deviceIdMap");
        //1.录音线路
        soundrecord_view=findViewById(R.id.soundrecord_view);
        // The view starts at zero and is reset to zero on each start and stop of recording.
        soundrecord_view.setProgress(0);
        soundRecorder = new SoundRecorder(getApplicationContext());
        SharedPreferencesUtil.getSharedPreferencesUid(SoundRecordPlayActivity.this);
        udpClient = new UdpClient();
        //进度条
        send_progressbar = findViewById(R.id.send_progressbar);

        //录音
        btn_start_record=findViewById(R.id.btn_start_record);//录音
        btn_start_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundrecord_view.setProgress(0);
                try {
                    try {//延时后开始录音
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Passes the volume Handler so the recorder can post SOUND_WHAT messages while
                    // recording. Sending stays disabled until the stop button re-enables it.
                    soundRecorder.startRecording(handler);
                    btn_sendtodevice.setEnabled(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        btn_stop_record=findViewById(R.id.btn_stop_record);//停止录音
        btn_stop_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundrecord_view.setProgress(0);
                try {
                    soundRecorder.stopRecording();
                    Thread.sleep(100);
                    //停止录音后清除音量刷新消息
                    if (handler!=null){
                        // Clears queued volume messages so none can move the view after it was
                        // reset to 0 above.
                        handler.removeCallbacksAndMessages(null);
                    }
                    btn_sendtodevice.setEnabled(true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        spinner_counts=findViewById(R.id.spinner_counts);

        //播放
        btn_play_record=findViewById(R.id.btn_play_record);
        btn_play_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });
        //上传服务器 通过服务器将音频数据发送给对应设备
        btn_sendtodevice=findViewById(R.id.btn_sendtodevice);
        btn_sendtodevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Throws IOException (FileNotFoundException included) when no recording file
                    // exists. In that case the flags and button states below are skipped and only
                    // the tip appears.
                    sendRecordAudioDataToServer();//发送录音数据给服务器
                    // Set once the upload is started, whatever the server answers. exitActivityTip
                    // then uses a 15-second countdown.
                    isStartFlag = true;
                    btn_sendtodevice.setEnabled(false);
                    btn_sendstoptodevice.setEnabled(true);
                } catch (IOException e) {
                    //没有录音文件时提示，不发送
                    e.printStackTrace();
                    MessageUtil.tipFunc(getApplicationContext(),"文件不存在");
                }
            }
        });
        btn_sendstoptodevice = findViewById(R.id.btn_sendstoptodevice);
        btn_sendstoptodevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the stop command to the devices and swaps the two send buttons back.
                stopSendData();
                bStopFlag = false;
                btn_sendtodevice.setEnabled(true);
                btn_sendstoptodevice.setEnabled(false);
            }
        });
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //离开界面时停止录音
        try {
            // Stops the recorder, clears pending volume messages, and releases the player, so no
            // callback touches views after the activity is gone.
            soundRecorder.stopRecording();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the back key press and shows the exit dialog instead of finishing
        // directly. Every other key returns false without calling super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivityTip();
            return true;
        } else
            return false;
    }
    //将录音文件转码
    private String getRecordDataToBase64() throws IOException {
        // Same path that play() and sendDataToDevice() read. The recorder is expected to write
        // here.
        String recordedFilePath = getApplicationContext().getExternalCacheDir().getPath()+"/AudioRecorder/recording.mp3";//录音文件存储位置
        File recordedFile = new File(recordedFilePath);
        FileInputStream recordedInputStream = new FileInputStream(recordedFile);
        // Sizes the buffer from the file length cast to int, and a single read fills it.
        int length = (int)recordedFile.length();
        byte[] recordedBytes=new byte[length];
        recordedInputStream.read(recordedBytes);
        String sound_value = Base64.encodeToString(recordedBytes, Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks. URL-encoding then escapes those and
        // the '+', '/' and '=' characters for the form body.
        return URLEncoder.encode(sound_value,"UTF-8");
    }
    /**
     * @Description 获取到设备参数map，将录音数据上传到服务器
     */
    private void sendRecordAudioDataToServer() throws IOException {
        // The selected spinner text is sent unchanged as the play count.
        String play_counts = spinner_counts.getSelectedItem().toString();
        String url = this.getResources().getString(R.string.basepath)+"getRealDataServer";   // 网络连接地址
        // Appends the character "0" to the stored user id, as sendDataToDevice does.
        String userId = SharedPreferencesUtil.getSharedPreferencesUid(SoundRecordPlayActivity.this) + "0";
        String deviceids = "";
        // Joins keys with a trailing comma. For keys A and B this gives "A,B,". HashMap iteration
        // order is unspecified, so the order can vary.
        for (String key: deviceIdMap.keySet()) {
            deviceids = deviceids + key + ",";
        }
        final String soundData = getRecordDataToBase64();
        HashMap<String,String> data = new HashMap<>();
        data.put("userid",userId);
        data.put("playcounts",play_counts);
        data.put("deviceid",deviceids);
        data.put("soundData",soundData);
        try {
            new DataAsyncTask(data, new HttpCallbackListener() {
                @Override
                public void onFinish(String response) throws JSONException {
                    // A non-JSON response or a missing "code" throws JSONException out of
                    // onFinish. Only code "1" produces a tip, and other codes are silent.
                    JSONObject jsonObject = new JSONObject(response);
                    String code = jsonObject.getString("code");
                    if (code.equals("1")){
                        MessageUtil.tipFunc(getApplicationContext(),"音频数据已发送！");
                    }
                }
                // Network errors are ignored, so the user gets no message for them.
                @Override
                public void onError(Exception e) {
                }
            }).execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //录音音量刷新
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages whose bundle holds a non-zero "volum" update the view. The value is
            // truncated, so 0.9 becomes 0 and is skipped.
            if (msg.what==SOUND_WHAT){
                Bundle bundle = msg.getData();
                double volume = bundle.getDouble("volum");
                int soundVolume = new Double(volume).intValue();
                if(soundVolume!=0){
                    soundrecord_view.setProgress(soundVolume);
                    // The delayed empty message carries no bundle, so getData returns an empty one
                    // and "volum" reads as 0.0. That message updates nothing and posts nothing
                    // more.
                    handler.sendEmptyMessageDelayed(SOUND_WHAT,300);
                }
            }
        }
    };
    /**
     * Created on the main thread, so messages posted from the sending thread are handled there,
     * where the progress bar can be changed.
     */
    Handler handlerProgress = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SOUND_WHAT: {
                    Bundle bundle = msg.getData();
                    double count = bundle.getDouble("count");
                    int sentCount = new Double(count).intValue();
                    // Counts start at 1 in sendDataToDevice, so a zero value is never posted from
                    // there.
                    if(sentCount!=0){
                        send_progressbar.setProgress(sentCount);
                    }
                    break;
                }
                case STOP_WHAT: {
                    // Sent once after the finish packet, resetting the bar for the next send.
                    send_progressbar.setProgress(0);
                    break;
                }
            }
        }
    };
    /**
     * 开始播放录音
     */
    protected void play() {
        String recordedFilePath = getApplicationContext().getExternalCacheDir().getPath()+"/AudioRecorder/recording.mp3";//录音文件存储位置
        File file = new File(recordedFilePath);
        // A missing or empty file shows a tip and returns before any player is created or
        // released.
        if(!file.exists()||file.length()<=0){
            MessageUtil.tipFunc(getApplicationContext(),"文件不存在");
            return;
        }
        try {
            //先释放上一个播放器
            if (mediaPlayer!=null){
                // Releases the previous player before the field is replaced, so only one player
                // holds the file at a time.
                mediaPlayer.release();
            }
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setDataSource(recordedFilePath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous, and start happens in onPrepared. The play button stays
            // disabled from then until completion.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    btn_play_record.setEnabled(false);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    btn_play_record.setEnabled(true);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    //发生错误时提示，不再重新播放
                    MessageUtil.tipFunc(getApplicationContext(),"播放失败");
                    // Returning false makes MediaPlayer call the completion listener, which
                    // re-enables the play button after an error.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.tipFunc(getApplicationContext(),"播放失败");
        }
    }
    /**
     * 重新播放
     */
    protected void replay() {
        // While playing, rewinds the current player instead of building a new one. Otherwise it
        // falls back to a full play().
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.seekTo(0);
            return;
        }
        play();
    }
    /**
     * 停止播放
     */
    protected void stop() {
        // Acts only while playing. Releasing the player and setting it to null makes the next
        // play() create a new one.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
            btn_play_record.setEnabled(true);
            MessageUtil.tipFunc(getApplicationContext(),"停止播放");
        }
    }
    /**
     * SOUND_WHAT is used by both handlers, for volume in one and packet progress in the other.
     * STOP_WHAT is used only by handlerProgress.
     */
    private static final int SOUND_WHAT = 55;
    private static final int STOP_WHAT = 66;
    private void sendDeviceIdsToServer(String userId) {
        int deviceSize = deviceIdMap.size();
        // The device count goes in as hex, followed by all keys joined with no separator. The same
        // bytes go to every device address.
        String strDeviceSize = BaseFunctionUtil.getHexString(deviceSize);
        String deviceKeys = "";
        for (String key: deviceIdMap.keySet()) {
            deviceKeys = deviceKeys + key;
        }
        byte[] byteCommand = BaseFunctionUtil.hex2Bytes("AA30" + userId + strDeviceSize + deviceKeys);
        List<String> deviceIps = MapUtil.getMapValue(deviceIdMap);
        for (String item : deviceIps) {
            udpClient.send(byteCommand,item);
        }
    }
    /**
 * @Description 发送音频到设备端
 */
protected void sendDataToDevice() {
    //发送上传指令
    String hexCounts = BaseFunctionUtil.getHexString(Integer.parseInt(spinner_counts.getSelectedItem().toString()));
    //获取到用户名
    final String strUserID = SharedPreferencesUtil.getSharedPreferencesUid(SoundRecordPlayActivity.this) + "0";
    // Reading the file and sending the packets run off the main thread, and progress goes back
    // through handlerProgress.
    new Thread(){
        @Override
        public void run() {
            try {
                List<String> deviceList = MapUtil.getMapValue(deviceIdMap);
                //向设备发送上传命令
                String preData = "AA350000" + strUserID + hexCounts;//追加录音数据包
                String recordedFilePath = getApplicationContext().getExternalCacheDir().getPath()+"/AudioRecorder/recording.mp3";//录音文件存储位置
                //将音频文件转换成byte数组
                File recordedFile = new File(recordedFilePath);
                FileInputStream recordedInputStream = new FileInputStream(recordedFile);
                int recordedLength = (int)recordedFile.length();
                // Works out the number of 2034-byte packets and the size of the last one. For 5000
                // bytes: 5000 % 2034 = 932, so packetNum = 2 + 1 = 3 and the last packet is 5000 −
                // 2034×2 = 932. For exactly 4068 bytes: packetNum = 2, and the last packet is a
                // full 2034.
                int packetLength = 2034;//包长度
                int packetNum;   //发送的包数
                int lastPackageLength;
                if (recordedLength%packetLength == 0) {
                    packetNum = recordedLength / packetLength;
                    lastPackageLength = packetLength;
                } else {
                    packetNum = recordedLength / packetLength + 1;
                    lastPackageLength = recordedLength - packetLength*(packetNum-1);
                }
                send_progressbar.setMax(packetNum);
                for (int i = 1; i <= packetNum; i++){
                    byte[] audioChunk = new byte[packetLength];
                    // The last packet gets a buffer of only its remaining length, so no padding
                    // bytes follow the audio.
                    if (i == packetNum) {
                        audioChunk = new byte[lastPackageLength];
                    }
                    recordedInputStream.read(audioChunk);
                    byte[] player_data = BaseFunctionUtil.hex2Bytes(preData);
                    byte[] send_data = new byte[player_data.length + audioChunk.length];
                    System.arraycopy(player_data,0,send_data,0,player_data.length);//数组拷贝
                    System.arraycopy(audioChunk,0,send_data,player_data.length,audioChunk.length);
                    // Each packet is sent to every device before the 50 ms pause and the progress
                    // update.
                    for (String item:deviceList){//按设备获取的ip值发送数据
                        udpClient.send(send_data,item);
                    }
                    Thread.sleep(50);
                    //修改进度
                    Message msg = new Message();
                    msg.what = SOUND_WHAT;
                    Bundle data = new Bundle();
                    // The 1-based packet index is reported, so the bar reaches its max of
                    // packetNum on the last packet.
                    data.putDouble("count",i);
                    msg.setData(data);
                    handlerProgress.sendMessage(msg);
                }
                recordedInputStream.close();
                Thread.sleep(100);    //最后发送延时
                // The finish packet reuses the user id and count, with a different fixed hex field
                // after "AA35".
                String finish_player_data_hex = "AA354640" + strUserID + hexCounts;//结束包 停止上传数据
                byte[] finish_player_data = BaseFunctionUtil.hex2Bytes(finish_player_data_hex);
                for (String item:deviceList){
                    udpClient.send(finish_player_data,item);
                }
                //修改进度
                Message msg = new Message();
                msg.what = STOP_WHAT;
                handlerProgress.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }.start();
}
    private void stopSendData() {
        int deviceSize = deviceIdMap.size();
        String strDeviceSize = BaseFunctionUtil.getHexString(deviceSize);
        String deviceKeys = "";
        for (String key: deviceIdMap.keySet()) {
            deviceKeys = deviceKeys + key;
        }
        // Same layout as sendDeviceIdsToServer's command, but with a fixed hex field in place of
        // the user id. It is called from the stop button and before the exit dialog.
        byte[] byteCommand = BaseFunctionUtil.hex2Bytes("AA324640" + strDeviceSize + deviceKeys);
        List<String> deviceIps = MapUtil.getMapValue(deviceIdMap);
        for (String item : deviceIps) {
            udpClient.send(byteCommand,item);
        }
    }
    private void exitActivityTip(){
        // A countdown of 0 when nothing was sent and 15 once any send has started. Because
        // isStartFlag is never cleared, every later exit uses 15.
        int interval = 0;
        if (isStartFlag){
            interval = 15;
        }
        // The stop command goes out as soon as back is pressed, before the user confirms.
        // Cancelling the dialog does not resume sending.
        stopSendData();
        TimerDialog dialog = new TimerDialog(SoundRecordPlayActivity.this);
        dialog.setTitle("您确定要离开录音播放界面吗，离开设备将停止播放？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    bStopFlag = true;
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },interval);
        dialog.show();
        dialog.setCancelable(false);//不可以点击外面
        // Passes the same interval as in setPositiveButton to the positive button's countdown.
        dialog.startButtonCountDown(DialogInterface.BUTTON_POSITIVE, interval, true);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String [] permissions,int[]grantResults){
        // Requires at least two results, read in mPermission's order. The recorder is created
        // again only when both permissions were granted, and the case falls through to a harmless
        // break.
        if(permissions!=null&&grantResults!=null&&grantResults.length>=2){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED){
                switch (requestCode){
                    case mRequestCode:
                        soundRecorder = new SoundRecorder(getApplicationContext());
                    default:
                        break;
                }
            }
        }
    }
}
