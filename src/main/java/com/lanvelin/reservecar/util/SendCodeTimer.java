package com.lanvelin.reservecar.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 验证码按钮倒计时：计时中按钮显示剩余秒数且不可点（每秒回调 onFinish：发送完成、计时中），
 * 结束后恢复可点（回调 onReset）
 */
public class SendCodeTimer extends CountDownTimer {

	public interface SendCodeListener {
		void onFinish();

		void onReset();
	}

	private final TextView view;
	private final SendCodeListener listener;

	public SendCodeTimer(TextView view, long millisInFuture, long countDownInterval, SendCodeListener listener) {
		super(millisInFuture, countDownInterval);
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		view.setClickable(false);
		view.setText((millisUntilFinished + 999) / 1000 + "秒后重发");
		if (listener != null) {
			listener.onFinish();
		}
	}

	@Override
	public void onFinish() {
		view.setClickable(true);
		view.setText("重新获取");
		if (listener != null) {
			listener.onReset();
		}
	}
}
