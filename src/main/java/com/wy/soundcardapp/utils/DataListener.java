package com.wy.soundcardapp.utils;

/**
 * 描述：数据刷新监听（定时已发送、未发送片段向 TimingAllActivity 注册，切换回该标签时回调）
 */
public interface DataListener {

    /**
     * 重新加载数据
     */
    void reloadData();
}
