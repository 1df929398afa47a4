/*
 * Wraps an AlertDialog whose positive button can be held behind a countdown. The constructor
 * creates the dialog with a cancel button that just closes it. setPositiveButton stores the label
 * that all later button text is built from. After show, startButtonCountDown rewrites the label
 * every second and enables the button at the end. Dismissing the dialog cancels any running timer
 * so no tick touches the button afterwards.
 */
package com.wy.soundcardapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * 描述：带倒计时按钮的确认对话框（离开录音、文字转语音页面时询问）
 * 确定按钮可倒计时若干秒，倒计时结束前不能点击，按钮文字显示剩余秒数；取消按钮关闭对话框。
 */
public class TimerDialog {

    private final AlertDialog dialog;
    /**
     * 确定按钮的文字
     */
    private String positiveText = "";
    /**
     * The countdown started last, kept so the dismiss listener can cancel it; null until a
     * countdown starts.
     */
    private CountDownTimer timer;

    public TimerDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after a
        // click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * 设置确定按钮
     * @param text     按钮文字
     * @param listener 点击监听
     * @param count    倒计时秒数，大于 0 时文字后显示秒数
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener, int count) {
        positiveText = text;
        // The label is stored before the text is built because buttonText appends the seconds to
        // positiveText: "OK" with a count of 5 gives "OK(5s)".
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText(count), listener);
    }

    /**
     * 显示对话框
     */
    public void show() {
        dialog.show();
    }

    /**
     * 设置能否点击对话框外部或返回键取消
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /**
     * 开始按钮倒计时（须在 show 之后调用）
     * @param which   按钮，如 DialogInterface.BUTTON_POSITIVE
     * @param count   倒计时秒数，0 时按钮立即可用
     * @param disable 倒计时期间是否不能点击
     */
    public void startButtonCountDown(int which, int count, boolean disable) {
        final Button button = dialog.getButton(which);
        // A zero or negative count enables the button at once and starts no timer.
        if (count <= 0) {
            button.setEnabled(true);
            return;
        }
        button.setEnabled(!disable);
        // The timer ticks every 1000 ms over count seconds. The total is computed as a long so
        // that large counts cannot overflow int milliseconds.
        timer = new CountDownTimer(count * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounding up keeps the label from showing one second too few: 14200 ms left shows
                // 15s, not 14s.
                button.setText(buttonText((int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                // The final text is the bare label, and the button is enabled whether or not it
                // was disabled during the countdown.
                button.setText(positiveText);
                button.setEnabled(true);
            }
        };
        timer.start();
    }

    /**
     * 按钮文字，如 "确定(15s)"
     */
    private String buttonText(int count) {
        return count > 0 ? positiveText + "(" + count + "s)" : positiveText;
    }
}
