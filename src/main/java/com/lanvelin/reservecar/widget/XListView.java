package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 支持下拉刷新、上拉加载更多的 ListView（头部、尾部见 XListViewHeader / XListViewFooter）
 */
public class XListView extends ListView {

	/** 下拉刷新 / 加载更多的回调 */
	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float OFFSET_RADIO = 1.8f;
	private static final int PULL_DISTANCE = 50;

	private XListViewHeader header;
	private XListViewFooter footer;
	private XListViewListener listener;
	private boolean enablePullRefresh = true;
	private boolean enablePullLoad = true;
	private boolean refreshing = false;
	private boolean loading = false;
	private boolean footerAdded = false;
	private float lastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = new XListViewHeader(context);
		addHeaderView(header, null, false);
		footer = new XListViewFooter(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(XListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		header.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			loading = false;
			footer.show();
			footer.setState(0);
			footer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			footer.hide();
			footer.setOnClickListener(null);
		}
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
		}
		header.setState(0);
		header.setVisiableHeight(0);
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			footer.setState(0);
		}
	}

	/** 头部不显示刷新时间，这里不保存 */
	public void setRefreshTime(String time) {
	}

	private void startLoadMore() {
		if (loading || !enablePullLoad) {
			return;
		}
		loading = true;
		footer.setState(2);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void startRefresh() {
		refreshing = true;
		header.setState(2);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (header.getVisiableHeight() > 0 || deltaY > 0)) {
				header.setVisiableHeight((int) (deltaY / OFFSET_RADIO) + header.getVisiableHeight());
				header.setState(header.getVisiableHeight() > PULL_DISTANCE ? 1 : 0);
			}
			break;
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && enablePullRefresh && !refreshing
					&& header.getVisiableHeight() > PULL_DISTANCE) {
				startRefresh();
			} else if (!refreshing) {
				header.setVisiableHeight(0);
			}
			if (enablePullLoad && getLastVisiblePosition() == getCount() - 1 && getCount() > 2) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
