package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 五星评分：点击第 n 颗星评 n 分并回调 onRatingChange(n, n-1)；setClickable(false) 后只显示
 */
public class MyRatingBar extends LinearLayout {

	private static final int STAR_COUNT = 5;
	private static final int COLOR_ON = Color.rgb(0xFF, 0xA0, 0x00);
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);

	public interface OnRatingChangeListener {
		void onRatingChange(float rating, int position);
	}

	private final TextView[] stars = new TextView[STAR_COUNT];
	private float rating;
	private boolean locked;
	private OnRatingChangeListener listener;

	public MyRatingBar(Context context) {
		this(context, null);
	}

	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < STAR_COUNT; i++) {
			final int position = i;
			TextView star = new TextView(context);
			star.setText("★");
			star.setTextSize(28);
			star.setGravity(Gravity.CENTER);
			star.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (locked) {
						return;
					}
					setStar(position + 1);
					if (listener != null) {
						listener.onRatingChange(rating, position);
					}
				}
			});
			stars[i] = star;
			addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		setStar(0);
	}

	public void setOnRatingChangeListener(OnRatingChangeListener listener) {
		this.listener = listener;
	}

	/** 显示 rating 颗星（取整，0-5） */
	public void setStar(float rating) {
		this.rating = Math.max(0, Math.min(STAR_COUNT, rating));
		for (int i = 0; i < STAR_COUNT; i++) {
			stars[i].setTextColor(i < (int) this.rating ? COLOR_ON : COLOR_OFF);
		}
	}

	/** false 锁定评分，星不再响应点击 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		locked = !clickable;
	}
}
