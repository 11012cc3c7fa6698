/*
 * Turns an order-status broadcast into a dialog on the activity currently on top. register
 * installs one receiver for ACTION. onReceive checks the message code, splits it into an order
 * type and a step, and hands both to that activity's showStatusDialog.
 */
package com.lanvelin.reservecar.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanvelin.reservecar.ActivityStack;
import com.lanvelin.reservecar.ui.BaseActivity;

/**
 * 订单状态推送（DataService 发出的 com.lanvelin.reservecar.Action.Notice）：在当前界面弹出状态对话框。
 * 1-4 为专车订单（status "1"），5x 代驾、6x、7x 对应 status "5"、"6"、"7"；个位 1 接单、2 开始、3 到达、4 完成
 */
public class NoticeReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.lanvelin.reservecar.Action.Notice";

	private static final String[] TICKERS = {"您有一个订单已经被接单", "您有一个订单开始运行",
			"您有一个订单已经到达目的地", "您有一个订单已经完成"};

	/** 由应用（AppContext）注册 */
	public static void register(Context context) {
		IntentFilter filter = new IntentFilter(ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 on, the receiver is registered as not exported, so broadcasts from other
			// apps do not reach it.
			context.registerReceiver(new NoticeReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(new NoticeReceiver(), filter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String code = intent.getStringExtra("message");
		if (code == null || !code.matches("[1-4]|[567][1-4]")) {
			return;
		}
		// Trace: "53" gives status "5" and ticker index '3' - '1' = 2, the arrival text; "2" gives
		// status "1" and index 1. The regex above keeps the index within 0..3.
		String status = code.length() == 1 ? "1" : code.substring(0, 1);
		String ticker = TICKERS[code.charAt(code.length() - 1) - '1'];
		Activity current;
		try {
			current = ActivityStack.getInstance().currentActivity();
		} catch (RuntimeException e) {
			return; // 没有打开的界面
		}
		if (current instanceof BaseActivity && !current.isFinishing()) {
			((BaseActivity) current).showStatusDialog(current, ticker, status);
		}
	}
}
