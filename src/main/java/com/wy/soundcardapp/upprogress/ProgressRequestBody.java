/*
 * Wraps an OkHttp request body so the listener learns how many bytes have been written so far.
 * writeTo puts a counting sink in front of the real one, lets the wrapped body write through it,
 * and reports every write on the uploading thread.
 */
package com.wy.soundcardapp.upprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 描述：带上传进度的请求体，包装另一个请求体，写出时把已写出的字节数报告给监听
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final ProgressListener progressListener;

    /**
     * @param requestBody      被包装的请求体
     * @param progressListener 进度监听
     */
    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long contentLength = contentLength();
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            //已写出的字节数
            private long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // A 10,000-byte body written as 8,192 and then 1,808 bytes reports (8192, 10000,
                // false) and then (10000, 10000, true). If contentLength is -1, done is never
                // true.
                progressListener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        requestBody.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink. Without it, the final
        // data and its progress report could stay in the buffer.
        bufferedSink.flush();
    }
}
