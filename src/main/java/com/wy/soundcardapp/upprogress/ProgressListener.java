package com.wy.soundcardapp.upprogress;

/**
 * 描述：上传进度监听
 */
public interface ProgressListener {

    /**
     * 已写出的字节数变化时回调（在上传线程中，不在主线程）
     * @param currentBytes  已写出的字节数
     * @param contentLength 总字节数
     * @param done          是否已全部写出
     */
    void onProgress(long currentBytes, long contentLength, boolean done);
}
