/*
 * 替身：本文件代替 com.hjq.bar 标题栏库中的 TitleBar（该库在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 * 布局属性（app 命名空间，声明在 res/values/attrs.xml 的 TitleBar 中）：
 *   app:title       标题
 *   app:leftTitle   左边文字，不设置时为返回箭头 "‹"，设为空字符串时不显示
 *   app:rightTitle  右边文字，不设置时不显示
 * 未设置 android:background 时使用蓝色背景（@color/colorBlue），文字为白色。
 */
package com.hjq.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 描述：标题栏，左边返回、中间标题、右边文字
 */
public class TitleBar extends FrameLayout implements View.OnClickListener {

    private final TextView mLeftView;
    private final TextView mTitleView;
    private final TextView mRightView;
    private OnTitleBarListener mListener;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, com.wy.soundcardapp.R.styleable.TitleBar);
        String title = array.getString(com.wy.soundcardapp.R.styleable.TitleBar_title);
        String leftTitle = array.hasValue(com.wy.soundcardapp.R.styleable.TitleBar_leftTitle)
                ? array.getString(com.wy.soundcardapp.R.styleable.TitleBar_leftTitle) : "‹";
        String rightTitle = array.getString(com.wy.soundcardapp.R.styleable.TitleBar_rightTitle);
        array.recycle();

        if (getBackground() == null) {
            setBackgroundResource(com.wy.soundcardapp.R.color.colorBlue);
        }
        setMinimumHeight(dp(48));

        mLeftView = newTextView(context, leftTitle, Gravity.START | Gravity.CENTER_VERTICAL);
        mLeftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, "‹".equals(leftTitle) ? 30 : 16);
        mTitleView = newTextView(context, title, Gravity.CENTER);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mRightView = newTextView(context, rightTitle, Gravity.END | Gravity.CENTER_VERTICAL);
        mRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * 新建一个文字控件，文字为空时不显示
     */
    private TextView newTextView(Context context, String text, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(15), 0, dp(15), 0);
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        textView.setOnClickListener(this);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return textView;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * 设置标题
     */
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(title == null || title.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * 设置点击监听
     */
    public void setOnTitleBarListener(OnTitleBarListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        if (v == mLeftView) {
            mListener.onLeftClick(v);
        } else if (v == mTitleView) {
            mListener.onTitleClick(v);
        } else if (v == mRightView) {
            mListener.onRightClick(v);
        }
    }
}
