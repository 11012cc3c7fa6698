/*
 * Keeps an XMPP session alive in the background and turns order-status chat messages into
 * broadcasts and status-bar notices. onCreate prepares the notice sound, then logs in on a worker
 * thread and, only after login succeeds, runs OrderQueryTask to attach chat listeners. Each
 * recognised message body resets the notice state, broadcasts the body as the "message" extra, and
 * usually calls showNotice. showNotice starts a Handler loop that refreshes the notifier every 100
 * ms with a rising counter until resetNotice or onDestroy removes the pending message.
 */
package com.lanvelin.reservecar.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.XmppManager;
import com.lanvelin.reservecar.util.NoticeNotifier;

import java.io.IOException;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;

/**
 * Started service only: the fields below are shared between the listener thread that receives chat
 * messages and the Handler loop that drives notice refreshes.
 */
public class DataService extends Service {

	// 播放通知声音的MediaPlayer
	MediaPlayer mediaPlayer;
	int bufferSize = 12 * 1024;

	// 程序公用的对象
	AppContext appContext;

	// 推送通知用的管理类
	NoticeNotifier notifier;

	// 通知计数，初始为1，之后递增
	int noticeCounter = 1;

	// 通知声音播放完成的监听器
	private final OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// 重置播放器，让下次可以重新播放
			mp.seekTo(0);
		}

	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only driven through
		// startService and stopService.
		return null;
	}

	@Override
	public void onCreate() {
		// The cast needs the application's manifest class to be AppContext, or onCreate throws
		// ClassCastException.
		appContext = (AppContext) this.getApplicationContext();
		Log.i("云途约车", "DataService启动" + System.currentTimeMillis());

		super.onCreate();

		prepareNoticePlayer();
		// Login is a blocking network call, so it runs on its own thread; Android rejects network
		// work on the main thread.
		new Thread() {
			@Override
			public void run() {

				try {
					XmppManager.getConnection().login(appContext.getLoginName(),
							appContext.getLoginPassword());
					// The chat listener is registered and the connected flag set only after login
					// returns; if login throws XMPPException, neither step runs and the flag keeps
					// its previous value.
					new OrderQueryTask().execute();
					appContext.setConnected(true);
				} catch (XMPPException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The refresh loop re-posts itself, so its pending message must be removed here or it
		// keeps firing after the service is gone.
		handler.removeMessages(1);
		XmppManager.disconnect();
		Log.i("DataService", "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DataService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("DataService", "DataService->startService");
		super.onStart(intent, startId);
	}

	// 停止上一条通知的刷新，计数从头开始
	private void resetNotice() {
		// Removing the pending what=1 message breaks the self-rescheduling loop in handler, so the
		// next showNotice starts counting from 1 again.
		handler.removeMessages(1);
		noticeCounter = 1;
	}

	// 初始化播放器
	private void prepareNoticePlayer() {

		// 已创建则不重新构建
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = this.getResources().openRawResourceFd(
					R.raw.notice_sound);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// Volume is a 0.0 to 1.0 scale per channel, so both channels play at one tenth of
				// full level.
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// Clearing the field on failure lets a later prepareNoticePlayer call pass the
				// null check and try again.
				mediaPlayer = null;
			}
		}
	}

	private void showNotice(String cTicker, String extra) {
		// A fresh notifier replaces the previous one, and handleMessage refreshes whichever
		// instance this field holds when it fires.
		notifier = new NoticeNotifier(this);
		notifier.show("您有一个新的消息", cTicker);
		// The first refresh comes 100 ms after the notice is shown, and handleMessage keeps the
		// loop going from there.
		handler.sendEmptyMessageDelayed(1, 100);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Post-increment feeds the counter before raising it: ticks at 100, 200 and 300 ms
			// pass 1, 2 and 3.
			notifier.refresh(noticeCounter++);
			handler.sendEmptyMessageDelayed(1, 100);
		}
	};

	/**
	 * doInBackground fetches the ChatManager from the logged-in connection, and onPostExecute adds
	 * the listener once that fetch returns.
	 */
	class OrderQueryTask extends AsyncTask<String, Object, ChatManager> {

		@Override
		protected ChatManager doInBackground(String... params) {

			return XmppManager.getConnection().getChatManager();
		}

		@Override
		protected void onPostExecute(ChatManager manager) {

			// The listener is added to every chat the manager creates, so each conversation gets
			// its own message listener.
			manager.addChatListener(new ChatManagerListener() {
				@Override
				public void chatCreated(Chat chat, boolean arg1) {
					chat.addMessageListener(new MessageListener() {
						@Override
						public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message arg1) {
							// The participant has the form "name@host/resource", so splitting at
							// '@' and taking index 0 keeps only the sender name. For example,
							// "abc@server/res" gives "abc".
							String topic = chat.getParticipant().split("@")[0];
							String content = arg1.getBody();

							// Messages from any other sender are ignored entirely.
							if ("demo_sender".equals(topic)) {

								// Each matching branch follows the same order: it stops the
								// running refresh loop, broadcasts the matched code, and then
								// shows a new notice, which starts a fresh loop.
								if (XmppManager.code1.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code1);
									sendBroadcast(intent);
									showNotice("您有一个订单已经被接单", "");
								} else if (XmppManager.code2.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code2);
									sendBroadcast(intent);
									showNotice("您有一个订单开始运行", "");

								} else if (XmppManager.code3.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code3);
									sendBroadcast(intent);
									showNotice("您有一个订单已经到达目的地", "");
								} else if (XmppManager.code4.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code4);
									sendBroadcast(intent);
									showNotice("您有一个订单已经完成", "");
								} else if (XmppManager.code51.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code51);
									sendBroadcast(intent);
									showNotice("您有一个订单已经被接单", "");

								} else if (XmppManager.code52.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code52);
									sendBroadcast(intent);
								} else if (XmppManager.code53.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code53);
									sendBroadcast(intent);
									showNotice("您有一个订单已经到达目的地", "");

								} else if (XmppManager.code54.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code54);
									sendBroadcast(intent);
									showNotice("您有一个订单已经完成", "");

								} else if (XmppManager.code61.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code61);
									sendBroadcast(intent);
									// The 6x branches pass "1" and the 7x branches pass "2" as the
									// second argument, while the 5x and 1 to 4 branches pass an
									// empty string.
									showNotice("您有一个订单已经被接单", "1");

								} else if (XmppManager.code62.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code62);
									sendBroadcast(intent);
								} else if (XmppManager.code63.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code63);
									sendBroadcast(intent);
									showNotice("您有一个订单已经到达目的地", "1");

								} else if (XmppManager.code64.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code64);
									sendBroadcast(intent);
									showNotice("您有一个订单已经完成", "1");

								} else if (XmppManager.code71.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code71);
									sendBroadcast(intent);
									showNotice("您有一个订单已经被接单", "2");

								} else if (XmppManager.code72.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code72);
									sendBroadcast(intent);
								} else if (XmppManager.code73.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code73);
									sendBroadcast(intent);
									showNotice("您有一个订单已经到达目的地", "2");

								} else if (XmppManager.code74.equals(content)) {
									resetNotice();
									Intent intent = new Intent(
											"com.lanvelin.reservecar.Action.Notice");
									intent.putExtra("message", XmppManager.code74);
									sendBroadcast(intent);
									showNotice("您有一个订单已经完成", "2");

								} else if (XmppManager.newChat.equals(content)) {
									Intent intent = new Intent(
											"com.lanvelin.driver.Action.Notice");
									intent.putExtra("message", content);
									sendBroadcast(intent);
								}
							}
						}
					});
				}
			});
		}
	}

}
