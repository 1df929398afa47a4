/*
 * Avatar image helpers. One crops a bitmap to a centred circle on a new square ARGB bitmap. The
 * other decodes a file at a power-of-two down-sampling chosen from its bounds, so the decoded
 * bitmap stays near the requested size.
 */
package com.wy.soundcardapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

/**
 * 描述：头像图片处理（圆形裁剪、按尺寸缩小读取）
 */
public class CutPhotoUtils {

    /**
     * 把图片裁剪成圆形：以短边为直径，圆心在图片中心
     *
     * @param bitmap 原图
     * @param uri    原图的地址（只作说明，不读取）
     * @return 圆形图片
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, Uri uri) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);

        // The output square takes the shorter side, so a 300x200 source gives a 200x200 bitmap.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 先画圆，再只在圆内画原图
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle has already laid down alpha, and that
        // is what removes the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the source: for 300x200 the bitmap is drawn at x = -50, trimming
        // 50 pixels from each side.
        canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
        return output;
    }

    /**
     * 按给定宽高缩小读取图片（采样率取 2 的幂，读出的图不小于给定宽高）
     *
     * @param path 图片文件路径
     * @param w    需要的宽度
     * @param h    需要的高度
     * @return 缩小后的图片，读不到时为 null
     */
    public static Bitmap getSmallBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 先只读尺寸
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // The sample size doubles only while the next step would keep both sides at or above the
        // target. For 4000x3000 with a 1000x1000 target, 2000x1500 passes and 1000x750 fails on
        // height, so inSampleSize stays 2.
        while (options.outWidth / (inSampleSize * 2) >= w && options.outHeight / (inSampleSize * 2) >= h) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        // Bounds-only mode must be switched off before the second decode, or that decode would
        // again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
