/*
 * Receives synthesis callbacks and logs each stage with its utterance id. On finish or error it
 * posts an empty message with what 66 to the given handler, so the waiting side is told to stop in
 * both outcomes. The device map is used here only for its size in the start log.
 */
package com.wy.soundcardapp.baidutts;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;

import java.util.Map;

/**
 * 描述：合成过程回调，记录日志；合成结束或出错时通知发送进度 Handler
 */
public class MessageListener implements SpeechSynthesizerListener {

    private static final String TAG = "MessageListener";
    /**
     * 发送进度 Handler 的结束消息（与 TextToAudioActivity 的 STOP_WHAT 相同）
     */
    private static final int STOP_WHAT = 66;

    private final Context context;
    /**
     * 设备集合（设备ID -> 服务器IP）
     */
    private final Map<String, String> deviceIdMap;
    private final Handler handler;

    public MessageListener(Context context, Map<String, String> deviceIdMap, Handler handler) {
        this.context = context;
        this.deviceIdMap = deviceIdMap;
        this.handler = handler;
    }

    @Override
    public void onSynthesizeStart(String utteranceId) {
        // deviceIdMap must be non-null, since its size is read here.
        Log.d(TAG, "开始合成 " + utteranceId + "，设备数 " + deviceIdMap.size());
    }

    @Override
    public void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress) {
        // Logs only the byte count and progress; the audio bytes are not kept.
        Log.d(TAG, "合成数据 " + utteranceId + "：" + audioData.length + " 字节，进度 " + progress);
    }

    @Override
    public void onSynthesizeFinish(String utteranceId) {
        Log.d(TAG, "合成结束 " + utteranceId);
        // The code 66 has to match what the receiving handler checks for, or the stop signal goes
        // unnoticed.
        handler.sendEmptyMessage(STOP_WHAT);
    }

    @Override
    public void onError(String utteranceId, SpeechError error) {
        Log.e(TAG, "合成出错 " + utteranceId + "：" + error.code + " " + error.description);
        // Sends the same code as a normal finish, so the handler cannot tell success from failure
        // by what alone.
        handler.sendEmptyMessage(STOP_WHAT);
    }
}
