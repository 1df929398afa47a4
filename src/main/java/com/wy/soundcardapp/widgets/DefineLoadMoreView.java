/*
 * A centred one-line footer that SwipeRecyclerView drives through the LoadMoreView callbacks, each
 * of which sets its visibility and message. onWaitToLoadMore stores the list's listener. A tap on
 * the view then switches to the loading message and calls onLoadMore on that listener.
 */
package com.wy.soundcardapp.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yanzhenjie.recyclerview.SwipeRecyclerView;

/**
 * 描述：列表底部的加载更多视图（同时作为 Footer 和 LoadMoreView 使用）
 */
public class DefineLoadMoreView extends LinearLayout implements SwipeRecyclerView.LoadMoreView, View.OnClickListener {

    /**
     * 提示文字
     */
    private TextView mTvMessage;
    /**
     * 点击加载更多时回调
     */
    private SwipeRecyclerView.LoadMoreListener mLoadMoreListener;

    public DefineLoadMoreView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        // 12dp is converted to pixels for the current density, giving 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        mTvMessage = new TextView(context);
        mTvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTvMessage.setTextColor(Color.GRAY);
        addView(mTvMessage);

        // The view starts invisible rather than gone, so it keeps its height in the list until a
        // callback shows it.
        setVisibility(INVISIBLE);
        setOnClickListener(this);
    }

    /**
     * 正在加载
     */
    @Override
    public void onLoading() {
        setVisibility(VISIBLE);
        mTvMessage.setText("正在加载，请稍后…");
    }

    /**
     * 加载结束
     * @param dataEmpty 是否没有数据
     * @param hasMore   是否还有更多数据，有更多时隐藏
     */
    @Override
    public void onLoadFinish(boolean dataEmpty, boolean hasMore) {
        // When more pages remain the footer hides. Otherwise it stays visible, and the text tells
        // an empty list (dataEmpty) apart from a list that has simply ended.
        if (hasMore) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            if (dataEmpty) {
                mTvMessage.setText("暂时没有数据");
            } else {
                mTvMessage.setText("没有更多数据啦");
            }
        }
    }

    /**
     * 非自动加载模式下等待用户点击加载更多
     */
    @Override
    public void onWaitToLoadMore(SwipeRecyclerView.LoadMoreListener loadMoreListener) {
        this.mLoadMoreListener = loadMoreListener;
        setVisibility(VISIBLE);
        mTvMessage.setText("点我加载更多");
    }

    /**
     * 加载出错
     */
    @Override
    public void onLoadError(int errorCode, String errorMessage) {
        setVisibility(VISIBLE);
        mTvMessage.setText(errorMessage);
    }

    /**
     * 点击时加载更多
     */
    @Override
    public void onClick(View v) {
        // Taps before onWaitToLoadMore has run do nothing. Once stored, the listener is kept, so a
        // tap in any later state starts another load.
        if (mLoadMoreListener != null) {
            onLoading();
            mLoadMoreListener.onLoadMore();
        }
    }
}
