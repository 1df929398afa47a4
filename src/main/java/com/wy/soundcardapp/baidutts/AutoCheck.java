/*
 * Validates a synthesis config before the engine starts and reports back through a Handler. check
 * adds one error line for each missing credential, and in MIX mode one for each unreadable model
 * file. It stores the summary under the object lock, then posts a message with what=100 and this
 * instance as obj, so the receiver can call obtainDebugMessage.
 */
package com.wy.soundcardapp.baidutts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;

import java.io.File;

/**
 * 描述：检查合成引擎的初始化参数（授权信息、离线资源文件），结果以 what=100、obj=本对象 的消息发给调用方
 */
public class AutoCheck {

    private static AutoCheck instance;

    /**
     * 最近一次检查的结果说明
     */
    private String debugMessage = "";

    private AutoCheck(Context context) {
    }

    public static synchronized AutoCheck getInstance(Context context) {
        if (instance == null) {
            instance = new AutoCheck(context);
        }
        return instance;
    }

    /**
     * 检查参数，完成后向 handler 发送 what=100 的消息
     */
    public void check(InitTtsConfig config, Handler handler) {
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            checkNotEmpty(sb, "appId", config.getAppId());
            checkNotEmpty(sb, "appKey", config.getAppKey());
            checkNotEmpty(sb, "secretKey", config.getSecretKey());
            if (config.getTtsMode() == TtsMode.MIX) {
                checkFile(sb, config.getParams().get(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE));
                checkFile(sb, config.getParams().get(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE));
            }
            // With no errors the stored text is the pass message; otherwise it is the error lines
            // in the order they were checked.
            debugMessage = sb.length() == 0 ? "检查通过" : sb.toString();
        }
        // Posted after the synchronized block, so the lock is not held while sending; the receiver
        // reads the result through the synchronized getter.
        handler.sendMessage(Message.obtain(handler, 100, this));
    }

    private void checkNotEmpty(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty()) {
            sb.append("[ERROR] ").append(name).append(" 未设置\n");
        }
    }

    private void checkFile(StringBuilder sb, String path) {
        // A null path is reported too, and appears in the text as "null".
        if (path == null || !new File(path).canRead()) {
            sb.append("[ERROR] 离线资源文件不存在或不可读：").append(path).append('\n');
        }
    }

    /**
     * 检查结果说明
     */
    public synchronized String obtainDebugMessage() {
        return debugMessage;
    }
}
