/*
 * 替身：本文件代替 com.coolzhouy.lamedemo.mp3recorder 录音库中的 Mp3Recorder（该库没有在可用的
 * 软件仓库中发布），只含本应用用到的部分，与应用源码一起编译。
 * 用 AudioRecord 录麦克风，以 de.sciss:jump3r 编码，把编码结果以 UDP 发到每个地址的 18081 端口
 * （包头 "AA31" + userId，见 Mp3RecordThread.toUdp）；录音期间向 handler 发送 what 0x37 的音量消息。
 */
package com.coolzhouy.lamedemo.mp3recorder;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.List;

/**
 * 描述：实时喊话，录音并发送给设备
 */
public class Mp3Recorder {

    private Mp3RecordThread thread;

    public Mp3Recorder(Context context) {
    }

    /**
     * 开始录音并发送；已在录音时不做任何事
     * @param userId  用户ID（十六进制文本）
     * @param handler 接收音量消息
     * @param ipList  设备服务器地址
     */
    public void startRecording(String userId, Handler handler, List<String> ipList) throws IOException {
        if (thread != null) {
            return;
        }
        thread = new Mp3RecordThread(Mp3RecordThread.microphone(), handler, Mp3RecordThread.toUdp(userId, ipList));
        thread.start();
    }

    /**
     * 停止录音，返回时剩余数据已发出；未在录音时不做任何事
     */
    public void stopRecording() throws IOException {
        if (thread != null) {
            Mp3RecordThread recording = thread;
            thread = null;
            recording.finish();
        }
    }
}
