/*
 * Draws a circular sound-level meter: a ring of gray tick arcs, gradient-shaded ticks running
 * clockwise from the top in proportion to the progress, a dB label just above the centre and one
 * of ten microphone bitmaps just below it. setProgress sets all displayed state (mProgress,
 * mLevel, textValue) and asks for a redraw, and onSizeChanged rebuilds the ring geometry and
 * gradient for the smaller side of the view. The same paint draws the background ticks, the
 * progress ticks and the bitmap, so drawBackgroundScale clears its shader and drawScale sets it.
 * init runs from every constructor because it builds the paints, the oval and the bitmap list that
 * drawing needs.
 */
package com.wy.soundcardapp.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.wy.soundcardapp.R;

import java.util.ArrayList;

/**
 * 描述：声音
 */
public class SoundRecordView extends View {

    /**
     * 画扇形的画笔，画进度条文字的画笔
     */
    private Paint paint, mPaintText;
    /**
     * 圆环扫描渐变
     */
    private SweepGradient sweepGradient;
    /**
     * 控件宽度,圆环半径，圆圈中心点坐标，圆环背景颜色，圆环宽度，进度条所占角度，进度条百分比
     */
    private int circleWidth = 400, radius, circleCenter, roundBackgroundColor, roundWidth;
    /**
     * mProgress is read as a percentage of the full ring; singleAngle is overwritten in init as
     * 360 divided by the tick count, 1.8 degrees for 200 ticks.
     */
    private float mProgress = 200, singleAngle = 9.0f;
    /**
     * 圆弧的片数
     */
    private int maxColorNumber = 200;
    /**
     * 文字大小，文字颜色
     */
    private float textSize = 60;
    private int textColor;
    /**
     * 单片圆弧的长度
     */
    private float lineWidth = 2.0f;
    /**
     * 需要显示的文字
     */
    private String textValue = "50";
    /**
     * 渐变颜色
     */
    private int[] colors = {Color.GREEN, Color.YELLOW, Color.BLUE};
    /**
     * 圆环所在的矩形
     */
    private RectF oval;

    /**
     * Index into bitmapArrayList, kept between 0 and 9 by setProgress.
     */
    int mLevel = 4;


    public SoundRecordView(Context context) {
        super(context);
        init();
    }


    public SoundRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoundRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化画笔参数
     */
    private void init() {
        roundWidth = 30;
        circleCenter = circleWidth / 2;
        // The radius is inset by half the stroke width so the stroke stays inside the view: with a
        // width of 400 and a stroke of 30, the centre is 200 and the radius is 185.
        radius = circleCenter - roundWidth / 2;
        singleAngle = 360f / maxColorNumber;
        roundBackgroundColor = getResources().getColor(R.color.colorGray);
        textColor = getResources().getColor(R.color.colorBlue);
        sweepGradientInit();
        mPaintText = new Paint();
        mPaintText.setColor(textColor);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(textSize);
        mPaintText.setAntiAlias(true);
        paint = new Paint();
        paint.setColor(roundBackgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        // Bitmaps are added in the order of iconSounds, so a list index equals mLevel.
        bitmapArrayList = new ArrayList<>(10);
        for (int i = 0; i < 10; i++) {
            Drawable drawable = ContextCompat.getDrawable(getContext(), iconSounds[i]);
            BitmapDrawable bd = (BitmapDrawable) drawable;
            bitmapArrayList.add(bd.getBitmap());
        }
        //矩形
        oval = new RectF(circleCenter - radius, circleCenter - radius,
                circleCenter + radius, circleCenter + radius);

    }

    /**
     * 设置文字颜色
     *
     * @param color
     */
    public void setTextColor(int color) {
        textColor = color;
        mPaintText.setColor(color);
        postInvalidate();
    }

    /**
     * 设置文字大小
     *
     * @param textSize
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        mPaintText.setTextSize(textSize);
        postInvalidate();
    }

    /**
     * 设置进度
     *
     * @param progress
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // Integer division picks the icon: progress 75 gives level 7, and 100 gives 10, which the
        // next line clamps to the last index, 9.
        mLevel = progress / 10;
        mLevel = mLevel >= 10 ? 9 : mLevel;
        textValue = progress + "dB";
        postInvalidate();
    }

    /**
     * 设置渐变色
     *
     * @param circleColors
     */
    public void setSweepGradient(int[] circleColors) {
        colors = circleColors;
        // The rotation of -90 degrees moves the gradient's start from the three o'clock position
        // to the top, where the tick loops also start.
        sweepGradient = new SweepGradient(circleWidth / 2, circleWidth / 2, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90f, circleWidth / 2, circleWidth / 2);
        sweepGradient.setLocalMatrix(matrix);
        postInvalidate();
    }


    /**
     * 初始化渐变颜色
     */
    public void sweepGradientInit() {
        sweepGradient = new SweepGradient(circleWidth / 2, circleWidth / 2, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90f, circleWidth / 2, circleWidth / 2);
        sweepGradient.setLocalMatrix(matrix);
    }

    /**
     * 测量
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //widthMeasureSpec参数是通过父控件传递过来的 宽度的详细信息，int型包含了 数值 和 模式。
        int widthSize = measure(widthMeasureSpec);
        //heightMeasureSpec 同理，高度的详细信息
        int heightSize = measure(heightMeasureSpec);

        //将宽度和高度 设置回去
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * 通过传进来的参数 的类型 和 数值 得到设置后的宽或者高的值
     *
     * @param measureSpec
     * @return
     */
    private int measure(int measureSpec) {
        //得到参数的模式
        int mode = View.MeasureSpec.getMode(measureSpec);
        //得到参数的值
        int size = View.MeasureSpec.getSize(measureSpec);

        // Width and height share circleWidth, so the height pass sees the width result: width
        // EXACTLY 500 then height AT_MOST 300 measures as 500 by 300. With UNSPECIFIED the current
        // value is returned unchanged.
        if (mode == View.MeasureSpec.EXACTLY) {//如果是精准模式，可以直接使用
            circleWidth = size;
        } else if (mode == View.MeasureSpec.AT_MOST) {//如果是模糊模式，不能超过传进来的大小
            circleWidth = Math.min(circleWidth, size);
        }

        return circleWidth;
    }

    /**
     * 尺寸变化后按新尺寸重算圆心、半径、圆环矩形和渐变
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ring fits the smaller side, so a 600 by 400 view gets a centre of 200 and a radius
        // of 185.
        circleWidth = Math.min(w, h);
        circleCenter = circleWidth / 2;
        radius = circleCenter - roundWidth / 2;
        oval.set(circleCenter - radius, circleCenter - radius, circleCenter + radius, circleCenter + radius);
        sweepGradientInit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackgroundScale(canvas);
        drawScale(canvas);
        // Subtracting the text height puts the baseline above the centre, leaving the space below
        // it for the bitmap.
        canvas.drawText(textValue, circleCenter, circleCenter - getTextHeight(textValue, mPaintText), mPaintText);
        // The bitmap is centred horizontally and moved 50 pixels below the centre.
        canvas.drawBitmap(bitmapArrayList.get(mLevel), circleCenter - bitmapArrayList.get(mLevel).getWidth() / 2, circleCenter - bitmapArrayList.get(mLevel).getHeight() / 2 + 50, paint);
    }

    /**
     * 画背景遮盖层
     *
     * @param canvas
     */
    private void drawBackgroundScale(Canvas canvas) {

        int number = maxColorNumber;
        float startAngle = -90;
        paint.setShader(null);

        for (int i = 0; i < number; i++) {
            // Each tick is an arc lineWidth degrees wide that ends at the end of its slot: the
            // first spans -90.2 to -88.2 degrees.
            canvas.drawArc(oval, startAngle + singleAngle - lineWidth, lineWidth, false, paint);
            startAngle += singleAngle;
        }
    }

    private ArrayList<Bitmap> bitmapArrayList;
    private int[] iconSounds = {
            R.mipmap.mic_1,
            R.mipmap.mic_2,
            R.mipmap.mic_3,
            R.mipmap.mic_4,
            R.mipmap.mic_5,
            R.mipmap.mic_6,
            R.mipmap.mic_7,
            R.mipmap.mic_8,
            R.mipmap.mic_9,
            R.mipmap.mic_10,
    };

    /**
     * 画进度条
     *
     * @param canvas
     */
    private void drawScale(Canvas canvas) {
        canvas.save();
        // Progress converts to a tick count: 75 percent of 200 ticks gives 150 gradient ticks over
        // the gray ones.
        int number = (int) (mProgress / 100 * maxColorNumber);
        float startAngle = -90;

        for (int i = 0; i < number; i++) {
            // Setting the gradient shader here makes these ticks gradient-coloured where the
            // background pass drew them gray.
            paint.setShader(sweepGradient);
            canvas.drawArc(oval, startAngle + singleAngle - lineWidth, lineWidth, false, paint); //根据进度画圆弧
            startAngle += singleAngle;
        }
        canvas.restore();
    }

    /**
     * 获得文本的宽
     *
     * @param v
     * @param p
     * @return
     */
    private int getTextWidth(String v, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(v, 0, v.length(), rect);
        return rect.width();
    }

    /**
     * 获得文本的高
     *
     * @param v
     * @param p
     * @return
     */
    private int getTextHeight(String v, Paint p) {
        Rect rect = new Rect();
        p.getTextBounds(v, 0, v.length(), rect);
        return rect.height();
    }

    /**
     * 一dp转成多少px
     *
     * @param dpValue
     * @return
     */
    private int getDpValue(int dpValue) {
        //先获得像素密度，再拿设置值：1*那么多的像素密度
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }

}
