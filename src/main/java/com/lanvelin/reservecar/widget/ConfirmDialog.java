package com.lanvelin.reservecar.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.util.DeviceUtils;

/**
 * 确认对话框：标题、内容、可选的自定义视图和按钮，点击按钮执行监听（可为空）并关闭
 */
public class ConfirmDialog extends Dialog {

	private final TextView titleView;
	private final TextView messageView;
	private final FrameLayout customContainer;
	private final Button positiveButton;
	private final Button negativeButton;

	public ConfirmDialog(Context context, CharSequence title, CharSequence message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = DeviceUtils.dp2px(context, 16);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad);

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(18);
		titleView.setText(title);
		root.addView(titleView);

		messageView = new TextView(context);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setPadding(0, pad, 0, pad);
		messageView.setText(message);
		root.addView(messageView);

		customContainer = new FrameLayout(context);
		root.addView(customContainer);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.END);
		negativeButton = new Button(context);
		negativeButton.setVisibility(View.GONE);
		positiveButton = new Button(context);
		positiveButton.setText("确定");
		buttons.addView(negativeButton);
		buttons.addView(positiveButton);
		root.addView(buttons);

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(root);
	}

	private void bind(Button button, CharSequence text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dismiss();
			}
		});
	}

	public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
		bind(positiveButton, text, listener);
	}

	public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
		bind(negativeButton, text, listener);
	}

	public void setButton(CharSequence text, View.OnClickListener listener) {
		setPositiveButton(text, listener);
	}

	public void setConfirmButton(CharSequence text, View.OnClickListener listener) {
		setPositiveButton(text, listener);
	}

	public void setCustomView(View view) {
		customContainer.removeAllViews();
		customContainer.addView(view);
	}
}
