/*
 * 替身：本文件代替 com.coolzhouy.lamedemo.mp3recorder 录音库中的 SoundRecorder（该库没有在可用的
 * 软件仓库中发布），只含本应用用到的部分，与应用源码一起编译。
 * 用 AudioRecord 录麦克风，以 de.sciss:jump3r 编码，写入 <externalCacheDir>/AudioRecorder/recording.mp3；
 * 录音期间向 handler 发送 what 0x37 的音量消息（Bundle 中 double "volum"）。
 */
package com.coolzhouy.lamedemo.mp3recorder;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * 描述：录音到 MP3 文件
 */
public class SoundRecorder {

    private final Context context;
    private Mp3RecordThread thread;

    public SoundRecorder(Context context) {
        this.context = context;
    }

    /**
     * 开始录音（覆盖上次的录音文件）；已在录音时不做任何事
     */
    public void startRecording(Handler handler) throws IOException {
        if (thread != null) {
            return;
        }
        File file = new File(context.getExternalCacheDir(), "AudioRecorder/recording.mp3");
        thread = new Mp3RecordThread(Mp3RecordThread.microphone(), handler, Mp3RecordThread.toFile(file));
        thread.start();
    }

    /**
     * 停止录音，返回时文件已写完；未在录音时不做任何事
     */
    public void stopRecording() throws IOException {
        if (thread != null) {
            Mp3RecordThread recording = thread;
            thread = null;
            recording.finish();
        }
    }
}
