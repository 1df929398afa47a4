/*
 * 替身的一部分：com.coolzhouy.lamedemo.mp3recorder 录音库（没有在可用的软件仓库中发布）的
 * 替身 SoundRecorder、Mp3Recorder、MediaCaptureService 共用的录音线程，与应用源码一起编译。
 * 用 android.media.AudioRecord 录音（16 kHz、单声道、16 位），用 de.sciss:jump3r 编码为 MP3
 * （32 kbit/s），编码结果写入文件或以 UDP 发给设备服务器。
 */
package com.coolzhouy.lamedemo.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：录音、计算音量、编码为 MP3 并输出的线程
 */
class Mp3RecordThread extends Thread {

    static final int SAMPLE_RATE = 16000;
    /**
     * 音量消息，Bundle 中 double "volum" 为音量（分贝）
     */
    static final int VOLUME_WHAT = 0x37;
    /**
     * 设备服务器的 UDP 端口
     */
    static final int UDP_PORT = 18081;
    /**
     * 每次读取 0.1 秒的 PCM 数据
     */
    private static final int READ_BYTES = SAMPLE_RATE / 10 * 2;

    /**
     * 编码结果的去向
     */
    interface Output {
        void write(byte[] mp3, int length) throws IOException;

        void close();
    }

    private final AudioRecord audioRecord;
    private final Handler handler;
    private final Output output;
    private volatile boolean running = true;

    /**
     * @param audioRecord 已初始化的录音对象，线程结束时释放
     * @param handler     接收音量消息，可为 null
     * @param output      编码结果的去向，线程结束时关闭
     */
    Mp3RecordThread(AudioRecord audioRecord, Handler handler, Output output) throws IOException {
        super("Mp3RecordThread");
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            output.close();
            throw new IOException("录音设备初始化失败");
        }
        this.audioRecord = audioRecord;
        this.handler = handler;
        this.output = output;
    }

    /**
     * 麦克风录音对象
     */
    static AudioRecord microphone() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, READ_BYTES * 2));
    }

    /**
     * 录音使用的音频格式
     */
    static AudioFormat audioFormat() {
        return new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    /**
     * 写入文件（先建好目录，已有的文件被覆盖）
     */
    static Output toFile(File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录 " + dir);
        }
        final FileOutputStream out = new FileOutputStream(file);
        return new Output() {
            @Override
            public void write(byte[] mp3, int length) throws IOException {
                out.write(mp3, 0, length);
            }

            @Override
            public void close() {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * 以 UDP 发给每个地址的 UDP_PORT 端口，每个数据包为包头 "AA31" + userId（十六进制文本转字节）+ MP3 数据
     */
    static Output toUdp(String userId, List<String> ipList) throws IOException {
        final byte[] head = hexBytes("AA31" + (userId.length() % 2 == 0 ? userId : "0" + userId));
        final List<InetAddress> addresses = new ArrayList<>();
        for (String ip : ipList) {
            addresses.add(InetAddress.getByName(ip));
        }
        final DatagramSocket socket = new DatagramSocket();
        return new Output() {
            @Override
            public void write(byte[] mp3, int length) throws IOException {
                byte[] packet = new byte[head.length + length];
                System.arraycopy(head, 0, packet, 0, head.length);
                System.arraycopy(mp3, 0, packet, head.length, length);
                for (InetAddress address : addresses) {
                    socket.send(new DatagramPacket(packet, packet.length, address, UDP_PORT));
                }
            }

            @Override
            public void close() {
                socket.close();
            }
        };
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    @Override
    public void run() {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
        byte[] pcm = new byte[READ_BYTES];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try {
            audioRecord.startRecording();
            while (running) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    break;
                }
                postVolume(pcm, read);
                int length = encoder.encodeBuffer(pcm, 0, read, mp3);
                if (length > 0) {
                    output.write(mp3, length);
                }
            }
            int length = encoder.encodeFinish(mp3);
            if (length > 0) {
                output.write(mp3, length);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            audioRecord.stop();
            audioRecord.release();
            encoder.close();
            output.close();
        }
    }

    /**
     * 计算音量（10·log10 均方值，静音为 0）并发给 handler
     */
    private void postVolume(byte[] pcm, int length) {
        if (handler == null || length < 2) {
            return;
        }
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += sample * sample;
        }
        double mean = sum / samples;
        double volume = mean > 1 ? 10 * Math.log10(mean) : 0;
        Message msg = handler.obtainMessage(VOLUME_WHAT);
        Bundle bundle = new Bundle();
        bundle.putDouble("volum", volume);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 停止录音并等到编码结果全部输出
     */
    void finish() throws IOException {
        running = false;
        try {
            join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
