/*
 * Builds and drives the voice-recording prompt. showRecordingDialog creates a fresh dialog with a
 * level bar and label and starts in the recording state. The caller then switches between
 * showRecording, showWantToCancel and showTooShort and feeds updateVoiceLevel until dismissDialog.
 * Every update does nothing unless the dialog is currently showing.
 */
package com.lanvelin.reservecar.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 录音时的提示框：录音中（音量等级）、上滑取消、时间过短
 */
public class AudioDialog {

	private static final int MAX_LEVEL = 7;

	private final Context context;
	private Dialog dialog;
	private ProgressBar levelBar;
	private TextView label;

	public AudioDialog(Context context) {
		this.context = context;
	}

	public void showRecordingDialog() {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		int padding = DeviceUtils.dp2px(context, 20);
		layout.setPadding(padding, padding, padding, padding);
		levelBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The range matches levels 1..MAX_LEVEL, so level 7 fills the bar and level 1 shows one
		// seventh of it.
		levelBar.setMax(MAX_LEVEL);
		levelBar.setProgress(1);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		layout.addView(levelBar, new LinearLayout.LayoutParams(DeviceUtils.dp2px(context, 120),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(label);
		dialog.setContentView(layout);
		dialog.show();
		showRecording();
	}

	public void showRecording() {
		if (isShowing()) {
			levelBar.setVisibility(ProgressBar.VISIBLE);
			label.setText("手指上滑，取消发送");
		}
	}

	public void showWantToCancel() {
		if (isShowing()) {
			levelBar.setVisibility(ProgressBar.GONE);
			label.setText("松开手指，取消发送");
		}
	}

	public void showTooShort() {
		if (isShowing()) {
			levelBar.setVisibility(ProgressBar.GONE);
			label.setText("录音时间过短");
		}
	}

	public void dismissDialog() {
		if (isShowing()) {
			dialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so later update calls find no dialog and
		// return.
		dialog = null;
	}

	/** level 取 1..7 */
	public void updateVoiceLevel(int level) {
		if (isShowing()) {
			levelBar.setProgress(level);
		}
	}

	private boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
}
