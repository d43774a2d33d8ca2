/*
 * Wraps a CountDownTimer that reports whole seconds left once a second and then reports finish,
 * all to one listener. startTimer restarts from the full count, and closeTimer stops early and
 * still reports finish.
 */
package com.sydelix.lcm.store.dena.cn.util;

import android.os.CountDownTimer;

/**
 * 重新发送验证码的倒计时
 */
public class DenaStoreCnTimerManager {

    /**
     * 倒计时监听类
     */
    public interface OnTimerListener {
        /** 剩余的秒数 */
        void onTick(int remainSeconds);

        /** 倒计时结束或被关闭，可以重新发送 */
        void onFinish();
    }

    private final int mSeconds;

    private final OnTimerListener mListener;

    private CountDownTimer mTimer;

    public DenaStoreCnTimerManager(int seconds, OnTimerListener listener) {
        mSeconds = seconds;
        mListener = listener;
    }

    /**
     * 开始倒计时（正在倒计时时重新开始）
     */
    public void startTimer() {
        if (mTimer != null) {
            // A cancelled CountDownTimer delivers no further callbacks, so a restart sends no
            // onFinish for the old count.
            mTimer.cancel();
        }
        // Multiplying by 1000L keeps the millisecond total in long arithmetic.
        mTimer = new CountDownTimer(mSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59,400 ms left is reported as 60 seconds rather than 59.
                mListener.onTick((int) ((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                mTimer = null;
                mListener.onFinish();
            }
        };
        mTimer.start();
    }

    /**
     * 关闭倒计时
     */
    public void closeTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mListener.onFinish();
        }
    }
}
