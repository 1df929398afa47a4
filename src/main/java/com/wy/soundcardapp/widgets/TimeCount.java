/*
 * Counts down on a TextView, showing whole seconds left and disabling both the text view's clicks
 * and the SwitchButton while ticking, then clears the text and enables both when the time runs
 * out.
 */
package com.wy.soundcardapp.widgets;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 描述：倒计时类
 */
public class TimeCount extends CountDownTimer {

    private TextView btn;
    private SwitchButton switchButton;
    public TimeCount(long millisInFuture, long countDownInterval,TextView btn,SwitchButton switchButton) {
        super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        this.btn = btn;
        this.switchButton = switchButton;
    }

    @Override
    public void onFinish() {// 计时完毕时触发
        btn.setText("");
        btn.setClickable(true);
        switchButton.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {// 计时过程显示
        btn.setClickable(false);
        switchButton.setEnabled(false);
        // Integer division drops the remainder, so 5999 milliseconds left shows as "5s".
        btn.setText(millisUntilFinished / 1000 +"s");
    }
}
