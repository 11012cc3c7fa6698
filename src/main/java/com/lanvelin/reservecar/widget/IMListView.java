package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelin.reservecar.util.DeviceUtils;

/**
 * 聊天列表：在顶部下拉并松开时加载更早的消息（OnRefreshListener.onRefresh），
 * 加载完后调用 onRefreshComplete
 */
public class IMListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String TEXT_PULL = "下拉加载更多";
	private static final String TEXT_RELEASE = "松开加载更多";
	private static final String TEXT_LOADING = "正在加载……";

	private final TextView header;
	private final int pullDistance;
	private OnRefreshListener refreshListener;
	private float downY = -1;
	private boolean refreshing;

	public IMListView(Context context) {
		this(context, null);
	}

	public IMListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = DeviceUtils.dp2px(context, 50);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText(TEXT_PULL);
		header.setPadding(0, -pullDistance, 0, 0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListenerHead(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/** 加载完成，收起顶部提示 */
	public void onRefreshComplete() {
		refreshing = false;
		header.setText(TEXT_PULL);
		header.setPadding(0, -pullDistance, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 && atTop()) {
				downY = ev.getY();
			}
			if (downY >= 0 && !refreshing) {
				int pulled = (int) (ev.getY() - downY);
				if (pulled > 0) {
					header.setPadding(0, Math.min(pulled, 2 * pullDistance) - pullDistance, 0, 0);
					header.setText(pulled >= pullDistance ? TEXT_RELEASE : TEXT_PULL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean pulledEnough = downY >= 0 && ev.getY() - downY >= pullDistance;
			downY = -1;
			if (pulledEnough && !refreshing && ev.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				header.setText(TEXT_LOADING);
				header.setPadding(0, 0, 0, 0);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (!refreshing) {
				onRefreshComplete();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0;
	}
}
