/*
 * Draws a pill-shaped on/off switch whose only state is mChecked. Clicks reach performClick, which
 * toggles through setChecked. setChecked is the single place that changes the state, redraws and
 * notifies the listener. onMeasure gives a 50 by 28 dp default, and onDraw picks the track and
 * thumb colours from the checked and enabled flags.
 */
package com.wy.soundcardapp.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;

/**
 * 描述：开关按钮
 * 点击切换状态；状态改变时（点击或 setChecked）通知 OnCheckedChangeListener，状态不变时不通知。
 * 不可用（setEnabled(false)）时点击不切换。
 */
public class SwitchButton extends View implements Checkable {

    /**
     * 打开、关闭、不可用时轨道的颜色
     */
    private static final int COLOR_ON = 0xFF1E88E5;
    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_ON_DISABLED = 0xFF90C4F2;
    private static final int COLOR_OFF_DISABLED = 0xFFE6E6E6;
    /**
     * 滑块颜色，不可用时变灰
     */
    private static final int COLOR_THUMB = 0xFFFFFFFF;
    private static final int COLOR_THUMB_DISABLED = 0xFFF2F2F2;

    /**
     * 是否打开
     */
    private boolean mChecked;
    /**
     * 状态改变监听
     */
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Shared by the track and the thumb; onDraw sets its colour before drawing each shape.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    /**
     * 状态改变监听接口
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes the view take clicks, so touches reach performClick without clickable being set in
        // a layout.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

    /**
     * 设置开关状态，状态改变时通知监听
     */
    @Override
    public void setChecked(boolean checked) {
        // Returning on an unchanged value keeps the listener quiet, so two setChecked(true) calls
        // notify only once.
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        invalidate();
        // The listener runs after mChecked is updated, so isChecked called inside it returns the
        // new value.
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * 用户点击：可用时切换状态
     */
    @Override
    public boolean performClick() {
        if (isEnabled()) {
            toggle();
        }
        // super.performClick still runs when the switch is disabled, so any OnClickListener set on
        // the view is called even though the state did not change.
        return super.performClick();
    }

    /**
     * 默认大小 50dp x 28dp
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());
        // resolveSize keeps the default where the parent allows it: an exact spec uses the given
        // size, and an at-most spec uses the smaller of the default and the limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * 画圆角轨道和圆形滑块，打开时滑块在右侧
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The track ends are half-circles of the content height. With no padding, a 50x28 px view
        // gives radius 14 and thumb radius 11.9, and the thumb centre sits at x=14 when off and
        // x=36 when on.
        float radius = (bottom - top) / 2f;

        int trackColor;
        if (isEnabled()) {
            trackColor = mChecked ? COLOR_ON : COLOR_OFF;
        } else {
            trackColor = mChecked ? COLOR_ON_DISABLED : COLOR_OFF_DISABLED;
        }
        mPaint.setColor(trackColor);
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        float thumbRadius = radius * 0.85f;
        float cx = mChecked ? right - radius : left + radius;
        mPaint.setColor(isEnabled() ? COLOR_THUMB : COLOR_THUMB_DISABLED);
        canvas.drawCircle(cx, top + radius, thumbRadius, mPaint);
    }
}
