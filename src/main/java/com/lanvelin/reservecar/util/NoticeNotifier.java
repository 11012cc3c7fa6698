/*
 * Posts order notices as a single status-bar notification. The constructor creates the channel on
 * API 26 and later. show builds a notification that opens the app's launch activity and remembers
 * it. refresh reposts that remembered notification under the same id and does nothing before the
 * first show.
 */
package com.lanvelin.reservecar.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvelin.reservecar.R;

/**
 * 订单推送的状态栏通知：show 显示，refresh 重新发出同一条通知；点击打开应用
 */
public class NoticeNotifier {

	private static final String CHANNEL_ID = "notice";
	/**
	 * Every notify uses this id, so a new notice replaces the previous one rather than stacking.
	 */
	private static final int NOTICE_ID = 1;

	private final Context context;
	private final NotificationManager manager;
	private Notification notice;

	public NoticeNotifier(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	@SuppressWarnings("deprecation")
	public void show(String title, String ticker) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(ticker)
				.setTicker(ticker).setAutoCancel(true).setOnlyAlertOnce(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notice = builder.build();
		manager.notify(NOTICE_ID, notice);
	}

	/**
	 * Posts the shown notice again as it was built; count is the refresh's tick, not a number of
	 * pushes, so it is not shown.
	 */
	public void refresh(int count) {
		if (notice != null) {
			manager.notify(NOTICE_ID, notice);
		}
	}
}
