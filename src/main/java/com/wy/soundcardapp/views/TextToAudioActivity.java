/*
 * Lets a user type text, save it per user on an HTTP server, and post it with a voice, volume,
 * play count and device ids to a server endpoint, with UDP command frames to stop playback on a
 * set of devices. The device map comes from the launching Intent: its keys are concatenated into
 * hex frames and its values are used as UDP destinations. On start, the user's saved text is
 * fetched into the input field. The send button saves the current text, then posts the request.
 * Helpers for local synthesis with the speech SDK, MP3 playback and chunked UDP upload share one
 * cache file path and report progress through a main-thread Handler.
 */
package com.wy.soundcardapp.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.wy.soundcardapp.R;
import com.wy.soundcardapp.baidutts.Auth;
import com.wy.soundcardapp.baidutts.AutoCheck;
import com.wy.soundcardapp.baidutts.IOfflineResourceConst;
import com.wy.soundcardapp.baidutts.InitTtsConfig;
import com.wy.soundcardapp.baidutts.MessageListener;
import com.wy.soundcardapp.request.DataAsyncTask;
import com.wy.soundcardapp.request.HttpCallbackListener;
import com.wy.soundcardapp.udp.UdpClient;
import com.wy.soundcardapp.utils.BaseFunctionUtil;
import com.wy.soundcardapp.utils.MapUtil;
import com.wy.soundcardapp.utils.MessageUtil;
import com.wy.soundcardapp.utils.SharedPreferencesUtil;
import com.wy.soundcardapp.utils.StatusBarUtil;
import com.wy.soundcardapp.utils.TimerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IOfflineResourceConst so the model file names, default TTS mode and serial-number
 * parameter name can be used unqualified.
 */
public class TextToAudioActivity extends AppCompatActivity implements IOfflineResourceConst {

    private static final String TAG = "TextToAudio";

    private static final String TEMP_DIR = "/sdcard/baiduTTS"; // 重要！请手动将assets目录下的dat 文件复制到该目录
    private static final String TEXT_FILENAME = TEMP_DIR + "/" + TEXT_MODEL;
    /**
     * Both model paths are fixed under TEMP_DIR; checkOfflineResources reads exactly these two
     * before an offline init.
     */
    private static final String MODEL_FILENAME = TEMP_DIR + "/" + VOICE_MALE_MODEL;
    protected String appId;
    protected String appKey;
    protected String secretKey;

    protected SpeechSynthesizer mSpeechSynthesizer;

    private Button btn_start_convert, btn_play_listen, btn_stop_listen, btn_stop_send, btn_sendtodevice_convert,btn_clear;
    private Spinner spinner_counts;
    private EditText et_text_convert;

    protected String sn;

    private String desc;
    private TextView mShowText;
    private TtsMode ttsMode = DEFAULT_SDK_TTS_MODE;

    /**
     * Computed once from the interface default, so it agrees with ttsMode only while ttsMode keeps
     * its initial value.
     */
    private boolean isOnlineSDK = TtsMode.ONLINE.equals(DEFAULT_SDK_TTS_MODE);

    private MediaPlayer mediaPlayer;

    private ProgressBar send_progressbar;
    private boolean bConvertFlag = false;
    private boolean isStartFlag = false;

    /**
     * Message codes for handlerProgress; the worker thread in sendDataToDevice sends SOUND_WHAT
     * per packet and STOP_WHAT once at the end.
     */
    private static final int STOP_WHAT = 66;

    private static final int SOUND_WHAT = 55;

    UdpClient udpClient;

    /**
     * Keys are device ids that go into command frames and the POST body; values are passed to
     * udpClient.send as destinations.
     */
    private Map<String, String> deviceIdMap;

    private RadioButton rb_woman;
    private RadioButton rb_man;
    /**
     * Created in initView on the UI thread, so its messages are handled there; it only logs a
     * non-null msg.obj.
     */
    protected Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks one of two layouts by orientation; both must define every view id looked up below,
        // or findViewById returns null.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_texttoaudio_horizontal);
        } else {
            setContentView(R.layout.activity_texttoaudio);
        }
        StatusBarUtil.initSystemBar(false, TextToAudioActivity.this);
        TitleBar titleBar = findViewById(R.id.textaudio_titlebar);
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                TextToAudioActivity.this.finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {


            }
        });
        Intent intent = getIntent();
        // The launching Intent must carry a HashMap under "deviceIdMap"; the send, stop and POST
        // helpers dereference it without a null check.
        deviceIdMap = (HashMap<String, String>) intent.getSerializableExtra("deviceIdMap");
        et_text_convert = findViewById(R.id.et_text_convert);
        et_text_convert.addTextChangedListener(textWatcher);
        udpClient = new UdpClient();
        send_progressbar = findViewById(R.id.send_progressbar);
        spinner_counts = findViewById(R.id.spinner_counts);

        // Credentials are read once per activity instance from the Auth singleton and reused by
        // every initTts call.
        appId = Auth.getInstance(getApplicationContext()).getAppId();
        appKey = Auth.getInstance(getApplicationContext()).getAppKey();
        secretKey = Auth.getInstance(getApplicationContext()).getSecretKey();

        // Permissions are requested before initView, but initView does not wait for the result, so
        // the first server call can run before the user answers.
        initPermission();
        initView();
    }


    private void initPermission() {
        // Only permissions not yet granted are requested; if all are granted, no dialog appears.
        String permissions[] = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this.getApplicationContext(), perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            // The toArray target is pre-sized to the list size, so it is filled in place and no
            // new array is made.
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }

    @Override
    public void onResume() {
        // initView, which fetches the saved text, runs once from onCreate; a resume leaves the
        // field as the user left it.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the synthesizer before the reference is dropped; it stays null when
        // initTts was never run or returned early.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
            mSpeechSynthesizer.release();
            mSpeechSynthesizer = null;
        }
    }

    /**
     * Each call sets up the shared SpeechSynthesizer again with the given speaker. In offline mode
     * a missing model file makes it return before getInstance, leaving mSpeechSynthesizer as it
     * was.
     */
    private void initTts(String speaker) {
        // 设置初始化参数
        LoggerProxy.printable(true); // 日志打印在logcat中
        if (!isOnlineSDK) {
            // 检查2个离线资源是否可读
            boolean isSuccess =checkOfflineResources();
            if (!isSuccess){
                return;
            }
            else {
                Log.d(TAG,"离线资源存在并且可读, 目录：" + TEMP_DIR);
            }
        }
        // The listener gets handlerProgress and the device map, so synthesis callbacks can post
        // progress to the same Handler that the UDP upload uses.
        MessageListener listener = new MessageListener(this.getApplicationContext(), deviceIdMap, handlerProgress);

        // 1. 获取实例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(this.getApplicationContext());
        mSpeechSynthesizer.setSpeechSynthesizerListener(listener);

        // 2. 设置您申请的应用appId
        int result = mSpeechSynthesizer.setAppId(appId);
        checkResult(result, "setAppId");

        // 3. 设置appKey和secretKey
        result = mSpeechSynthesizer.setApiKey(appKey, secretKey);
        checkResult(result, "setApiKey");

        // 文字的模型
        if (!isOnlineSDK) {
            // Offline mode needs both model paths and the mix mode set on the engine before
            // initTts; online mode skips them.
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, TEXT_FILENAME);
            // 声学模型文件路径 (离线引擎使用), 请确认下面两个文件存在
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, MODEL_FILENAME);
            mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        }

        // Voice, volume, speed and pitch are passed as strings; volume "9" and speed and pitch "5"
        // are fixed here.
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker);
        // 5. 以下setParam 参数选填。不填写则默认值生效
        // 设置合成的音量
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_VOLUME, "9");
        // 设置合成的语速
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, "5");
        // 设置合成的语调
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_PITCH, "5");

        // 设置序列号
        if (sn != null) {
            mSpeechSynthesizer.setParam(PARAM_SN_NAME, sn);
        }

        // 6. 初始化
        // 合成的参数，离线时包含模型文件路径
        Map<String, String> params = new HashMap<String, String>();
        // The same model paths go into the config map so AutoCheck checks the files the engine
        // will load.
        if (!isOnlineSDK) {
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, TEXT_FILENAME);
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, MODEL_FILENAME);
        }
        InitTtsConfig initTtsConfig = new InitTtsConfig(appId, appKey, secretKey, ttsMode, params, listener);
        // AutoCheck reports back through a Handler built on the calling thread; message 100
        // carries the AutoCheck object, which is locked while its debug text is read and logged.
        AutoCheck.getInstance(getApplicationContext()).check(initTtsConfig,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 100) {
                            AutoCheck autoCheck = (AutoCheck) msg.obj;
                            synchronized (autoCheck) {
                                String message = autoCheck.obtainDebugMessage();
                                Log.w("AutoCheckMessage", message);
                            }
                        }
                    }
                });
        // Init runs after every parameter is set; a non-zero code is only logged, so a failed init
        // does not stop speak from calling synthesize.
        checkResult(mSpeechSynthesizer.initTts(ttsMode), "initTts");
    }

    /**
     * 检查文件是否存在
     */
    private boolean checkOfflineResources() {
        // Checks readability, not just existence; the first unreadable file logs an error and
        // returns false without checking the second.
        String[] filenames = {TEXT_FILENAME, MODEL_FILENAME};
        for (String path : filenames) {
            File f = new File(path);
            if (!f.canRead()) {
                Log.d(TAG,"[ERROR] 文件不存在或者不可读取，请从demo的assets目录复制同名文件到：" + f.getAbsolutePath());
                Log.d(TAG,"[ERROR] 初始化失败！！！");
                return false;
            }
        }
        return true;
    }

    /**
     * Re-runs initTts on every call so the chosen speaker takes effect; the null check only
     * catches an early return on the very first call.
     */
    private void speak(String text, String speaker) {
        initTts(speaker);

        if (mSpeechSynthesizer == null) {
            Log.d(TAG,"[ERROR], 初始化失败");
            return;
        }
        int result = this.mSpeechSynthesizer.synthesize(text);
        Log.d(TAG,"合成并播放 按钮已经点击");
        checkResult(result, "speak");
    }

    private void stop() {
        Log.d(TAG,"停止合成引擎 按钮已经点击");
        // Assumes initTts has created the synthesizer; it only logs a non-zero result.
        checkResult(this.mSpeechSynthesizer.stop(), "stop");
    }

    /**
     * 初始化UI
     */
    private void initView() {
        btn_stop_send = findViewById(R.id.btn_stop_send);

        btn_sendtodevice_convert = findViewById(R.id.btn_sendtodevice_convert);

        btn_sendtodevice_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is saved to the server before the synthesis request, even when it is
                // empty; sendTextDataToServer rejects empty text on its own.
                String contentText = et_text_convert.getText().toString();
                addTextContent(contentText);
                // Voice code "1" for the male button, "0" for the female one; if neither is
                // checked, only the text save is sent.
                if (rb_man.isChecked()) {
                    sendTextDataToServer(contentText, "1");
                } else if (rb_woman.isChecked()) {
                    sendTextDataToServer(contentText, "0");
                }

                // Once set, isStartFlag stays true for the rest of this activity's life and makes
                // exitActivityTip use a 30-count dialog.
                isStartFlag = true;
                btn_stop_send.setEnabled(true);
                btn_sendtodevice_convert.setEnabled(true);
            }
        });
        rb_woman = findViewById(R.id.rb_woman);
        rb_man = findViewById(R.id.rb_man);
        // Stop re-enables send, disables itself and sends the stop frame to every device in the
        // map.
        btn_stop_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_sendtodevice_convert.setEnabled(true);

                btn_stop_send.setEnabled(false);

                // 停止发送所有数据
                stopSendData();
            }
        });
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    Log.d(TAG, msg.obj.toString());
                }

            }
        };

        btn_clear = findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextContent();

            }
        });

        // Fills the input field from the server once per creation; onResume does not repeat it.
        getTextContent();
    }

    /**
     * The frame is "AA30", then userId, then the device count as hex, then every device id key
     * joined with no separator, converted to bytes and sent once to each address. With two devices
     * "01" and "02" and userId "70", the hex string is "AA3070" + count hex + "0102".
     */
    private void sendDeviceIdsToServer(final String userId) {
        String deviceIdHexString = BaseFunctionUtil.getHexString(deviceIdMap.size());
        Set<String> deviceIdKeys = deviceIdMap.keySet();
        String deviceIdStr = "";
        // 获取拼接后的deviceIdStr
        for (String str : deviceIdKeys) {
            deviceIdStr += str;
        }
        String sendDataContextStr = "AA30" + userId + deviceIdHexString + deviceIdStr;
        byte[] sendMessage = BaseFunctionUtil.hex2Bytes(sendDataContextStr);
        List<String> deviceIps = MapUtil.getMapValue(deviceIdMap);
        for (String str : deviceIps) {
            udpClient.send(sendMessage, str);
        }

    }

    /**
     * Any non-zero SDK code is logged with the step name; nothing is thrown and the caller carries
     * on.
     */
    private void checkResult(int result, String method) {
        if (result != 0) {
            Log.d(TAG,"error code :" + result + " method:" + method);
        }

    }

    /**
     * Plays the MP3 that sendDataToDevice also reads, under the external cache dir at
     * AudioRecorder/texttoaudio.mp3; a missing or zero-length file shows a tip instead.
     */
    protected void play() {
        String path = getApplicationContext().getExternalCacheDir().getPath() + "/AudioRecorder/" + "texttoaudio.mp3";

        File f = new File(path);
        if (f.exists() && f.length() > 0) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Preparation is asynchronous; playback starts and the play button is disabled
                // only in onPrepared.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        btn_play_listen.setEnabled(false);
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        btn_play_listen.setEnabled(true);
                    }
                });

                // On error replay runs; since the player is not playing, it calls play and builds
                // a new MediaPlayer. Returning false also makes MediaPlayer call the completion
                // listener, which re-enables the button.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        replay();
                        return false;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                MessageUtil.tipFunc(getApplicationContext(), "播放失败");
            }
        } else {
            MessageUtil.tipFunc(getApplicationContext(), "文件不存在");
        }
    }

    /**
     * While playing, it restarts from position 0 on the same player; otherwise it builds a fresh
     * player through play.
     */
    protected void replay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);
        } else {
            play();
        }
    }

    /**
     * Acts only while playing: a paused or prepared-but-not-started player is left alone and not
     * released.
     */
    protected void stopPlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            btn_play_listen.setEnabled(true);

            MessageUtil.tipFunc(getApplicationContext(), "停止播放");
        }
    }

    /**
     * Streams the cached MP3 to every device over UDP on a background thread, one header-prefixed
     * chunk per packet, then sends one end frame.
     */
    protected void sendDataToDevice() {
        // 总数
        int iCounts = Integer.parseInt(spinner_counts.getSelectedItem().toString());
        String strCounts = BaseFunctionUtil.getHexString(iCounts);
        // 设备状态，默认16进制0
        String device_status = "0";
        // 用户ID
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        // A status digit "0" is appended to the stored uid, so uid "7" gives userId "70".
        String userId = uid + "" + device_status;
        new Thread() {
            @Override
            public void run() {
                List<String> deviceIps = MapUtil.getMapValue(deviceIdMap);
                try {
                    String currentYinDu = "00";
                    // 每个数据包的包头
                    String start = "AA66" + currentYinDu + "00";
                    // Every data packet carries the same header: "AA66", two "00" pairs, userId
                    // and the play count in hex. No packet index is included, so devices get
                    // packets in send order only.
                    String head = start + userId + strCounts;
                    String path = getApplicationContext().getExternalCacheDir().getPath() + "/AudioRecorder/" + "texttoaudio.mp3";

                    File f = new File(path);
                    FileInputStream inStream = new FileInputStream(f);
                    int fileSize = (int) f.length();


                    int counts = 0;
                    int itemDataSize = 2034;
                    // Ceiling division into 2034-byte chunks. A 5000-byte file gives 5000 / 2034 =
                    // 2 with remainder 932, so counts is 3 and the last chunk is 5000 - 2 * 2034 =
                    // 932 bytes. An empty file gives 0 chunks and only the end frame.
                    if (fileSize % itemDataSize == 0) {
                        counts = fileSize / itemDataSize;
                    } else {
                        counts = fileSize / itemDataSize + 1;
                    }
                    for (int i = 1; i <= counts; i++) {
                        byte[] temp = new byte[itemDataSize];
                        if (i == counts) {
                            // Only the final chunk is resized, so the packet carries no padding
                            // past the end of the file.
                            int lastDataSize = fileSize - (i - 1) * itemDataSize;
                            temp = new byte[lastDataSize];
                        }

                        inStream.read(temp);
                        // The header is decoded again for each packet and then copied ahead of the
                        // chunk bytes.
                        byte[] data = BaseFunctionUtil.hex2Bytes(head);
                        byte[] packet = new byte[data.length + temp.length];
                        System.arraycopy(data, 0, packet, 0, data.length);
                        System.arraycopy(temp, 0, packet, data.length, temp.length);
                        // 发送数据
                        for (String ip : deviceIps) {
                            udpClient.send(packet, ip);
                        }
                        // Waits 50 ms between chunks, so a 3-chunk file takes at least 150 ms
                        // before the end frame goes out.
                        Thread.sleep(50);
                        // 消息机制
                        Message m = new Message();
                        m.what = SOUND_WHAT;
                        Bundle b = new Bundle();// 存放数据
                        // The reported value is 1.0 * 100.0 = 100 for every packet, so the bar is
                        // set to 100 from the first chunk onward.
                        double percent = 1.0;
                        double percents = percent * 100.0;

                        b.putDouble("count", percents);
                        m.setData(b);
                        handlerProgress.sendMessage(m);


                    }

                    inStream.close();
                    // The end frame uses the fixed prefix "AA664640" followed by the same userId
                    // and count as the data headers, and has no file bytes.
                    String endData = "AA664640" + userId + strCounts;
                    byte[] endBytes = BaseFunctionUtil.hex2Bytes(endData);
                    for (String ip : deviceIps) {
                        udpClient.send(endBytes, ip);
                    }

                    // STOP_WHAT carries no Bundle data, so the handler reads a count of 0 and
                    // leaves the bar unchanged.
                    Message m = new Message();
                    m.what = STOP_WHAT;
                    handlerProgress.sendMessage(m);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @SuppressLint("HandlerLeak")
    Handler handlerProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP_WHAT: {
                    Bundle b = msg.getData();
                    double counts = b.getDouble("count");
                    int progress = new Double(counts).intValue();
                    // A progress of 0, including a message with no "count" key, is skipped, so the
                    // bar keeps its last value rather than resetting.
                    if (progress != 0) {
                        send_progressbar.setProgress(progress);
                    }

                }
                break;
                case SOUND_WHAT: {
                    Bundle b = msg.getData();
                    double counts = b.getDouble("count");
                    int progress = new Double(counts).intValue();
                    if (progress != 0) {
                        send_progressbar.setProgress(progress);
                    }

                }
                break;
            }
        }
    };


    static {
        // Loads the native mp3lame library when the class is first initialized; if it is missing,
        // loading throws and the activity cannot start.
        System.loadLibrary("mp3lame");
    }


    /**
     * Builds the stop frame "AA33" + "4640" + device count in hex + every device id joined with no
     * separator, and sends it once to each address in the map.
     */
    private void stopSendData() {
        String deviceIdHexString = BaseFunctionUtil.getHexString(deviceIdMap.size());
        Set<String> deviceIdKeys = deviceIdMap.keySet();
        String deviceIdStr = "";
        // 获取拼接后的deviceIdStr
        for (String str : deviceIdKeys) {
            deviceIdStr += str;
        }
        String sendDataContextStr = "AA33" + "4640" + deviceIdHexString + deviceIdStr;
        byte[] sendMessage = BaseFunctionUtil.hex2Bytes(sendDataContextStr);
        List<String> deviceIps = MapUtil.getMapValue(deviceIdMap);
        for (String str : deviceIps) {
            udpClient.send(sendMessage, str);
        }

    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // s 输入框中的内容
            Log.d("TAG", "afterTextChanged    str=" + s.toString());
            // At 2048 characters or more a tip is shown on every edit, but the text is neither
            // trimmed nor blocked.
            if (s.toString().length() >= 2048) {
                MessageUtil.tipFunc(TextToAudioActivity.this.getApplicationContext(), "不能超过2048个字");
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key's down event is consumed and turned into the exit dialog; other keys
        // return false and are not consumed here.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 拦截返回...
                exitActivityTip();
                return true;
            }

        }
        return false;
    }

    /**
     * The stop frame is sent before the dialog appears, so devices are told to stop even though
     * the user has not yet confirmed leaving.
     */
    private void exitActivityTip() {
        int count = 0;
        // The countdown is 30 once a send has begun, otherwise 0; the same count is passed to the
        // positive button and to its countdown.
        if (isStartFlag) {
            count = 30;
        }

        // 停止发送所有数据
        stopSendData();

        TimerDialog timerDialog = new TimerDialog(this);
        timerDialog.setTitle("您确定要离开文字转语音界面吗，离开设备将停止播放？");
        timerDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    TextToAudioActivity.this.finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, count);
        timerDialog.show();
        // The dialog cannot be dismissed by back or an outside touch; its positive button, which
        // finishes the activity, is the only way out shown here.
        timerDialog.setCancelable(false);
        timerDialog.startButtonCountDown(DialogInterface.BUTTON_POSITIVE, count, true);
    }


    /**
     * Posts the text, play count, device ids, voice and a fixed volume of 15 to the server's
     * getTextDataServer endpoint.
     */
    private void sendTextDataToServer(String textData, String player) {

        // 音量
        int volumeLevel = 15;
        // Empty text only shows a tip and returns, so no request is made.
        if (textData.equals("")) {
            MessageUtil.tipFunc(getApplicationContext(), "请获取天气信息后再发送数据！");
            return;
        }


        // The spinner value is sent as the raw string here, unlike sendDataToDevice, which
        // converts it to hex.
        String counts = spinner_counts.getSelectedItem().toString();

        String destUrl = getResources().getString(R.string.basepath) + "getTextDataServer";

        // 用户ID
        String uid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        // Same uid + "0" scheme as the UDP frames, so uid "7" is sent as "70".
        String userId = uid + "0";

        Set<String> sets = deviceIdMap.keySet();
        String deviceIds = "";
        // Every id is followed by a comma, so ids "01" and "02" become "01,02," with a trailing
        // comma.
        for (String s : sets) {
            deviceIds += s + ",";
        }

        // Post参数
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("playcounts", counts);
        params.put("deviceid", deviceIds);
        params.put("textData", textData);
        params.put("player", player); // 声音类型 0 女 1 男
        params.put("volume", volumeLevel + "");

        try {
            // The server reply must be JSON with a "code" field; "1" shows a failure tip, any
            // other code is treated as success, and network errors are ignored.
            DataAsyncTask dataAsyncTask = new DataAsyncTask(params, new HttpCallbackListener() {

                @Override
                public void onFinish(String result) throws JSONException {
                    JSONObject resultJsonObject = new JSONObject(result);
                    String code = resultJsonObject.getString("code");
                    if (code.equals("1")) {
                        MessageUtil.tipFunc(getApplicationContext(), "清除文字失败！");
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
            dataAsyncTask.execute(destUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addTextContent(String textContent) {

        // Saves the raw text under the user's uid with no suffix, unlike the "0"-suffixed userId
        // of the send request.
        String destUrl = getResources().getString(R.string.basepath) + "addTextContent";


        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);

        // Post参数
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        params.put("textContent", textContent);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(params, new HttpCallbackListener() {

                @Override
                public void onFinish(String result) throws JSONException {
                    JSONObject resultJsonObject = new JSONObject(result);
                    String code = resultJsonObject.getString("code");
                    if (code.equals("1")) {
                        MessageUtil.tipFunc(getApplicationContext(), "添加文字失败！");
                    }
                }

                @Override
                public void onError(Exception e) {

                }
            });
            dataAsyncTask.execute(destUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the user's saved text into the input field; it runs once from initView.
     */
    private void getTextContent() {
        String destUrl = getResources().getString(R.string.basepath) + "selectTextContent";

        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);

        // Post参数
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(params, new HttpCallbackListener() {

                @Override
                public void onFinish(String result) throws JSONException {
                    JSONObject resultJsonObject = new JSONObject(result);
                    String code = resultJsonObject.getString("code");

                    if (code.equals("1")) {
                        MessageUtil.tipFunc(getApplicationContext(), "获取文字失败！");
                    } else {
                        // "data" is read as a string and parsed again as a JSON array; each
                        // element overwrites the field, so the last element's textContent is what
                        // remains.
                        String data = resultJsonObject.getString("data");
                        JSONArray jsonArray = new JSONArray(data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String textContent = jsonObject.getString("textContent");
                            et_text_convert.setText(textContent);
                        }
                    }
                }


                @Override
                public void onError(Exception e) {

                }
            });
            dataAsyncTask.execute(destUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the user's saved text on the server and clears the field only when the reply code is
     * not "1"; on failure the field keeps its text.
     */
    private void clearTextContent() {

        String destUrl = getResources().getString(R.string.basepath) + "deleteTextContent";


        String userid = SharedPreferencesUtil.getSharedPreferencesUid(this);
        // Post参数
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userid);
        try {
            DataAsyncTask dataAsyncTask = new DataAsyncTask(params, new HttpCallbackListener() {

                @Override
                public void onFinish(String result) throws JSONException {
                    JSONObject resultJsonObject = new JSONObject(result);
                    String code = resultJsonObject.getString("code");
                    if (code.equals("1")) {
                        MessageUtil.tipFunc(getApplicationContext(), "清除文字失败！");
                    } else {
                        et_text_convert.setText("");
                    }
                }


                @Override
                public void onError(Exception e) {

                }
            });
            dataAsyncTask.execute(destUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
