/*
 * Detects when a horizontal scroll has come to rest and reports whether it stopped at the left
 * edge, the right edge or in between. startScrollCheck records the scroll offset and schedules
 * scrollChecker. Each run compares the current offset with the previous one and reschedules itself
 * every interval milliseconds until two readings match, then notifies the listener.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
    private int interval = 100; // 判断滚动停止的时间间隔
    private int lastScrollX;
    /**
     * Sum of the children's widths, computed on the first startScrollCheck and then kept while it
     * stays positive.
     */
    private int contentWidth = 0; // 滚动条内容框宽度
    private ScrollStopListener listener;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置监听器
     */
    public void setOnScrollStopListner(ScrollStopListener listener) {
        this.listener = listener;
    }

    private Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            // 获取滚动条距离左边位置
            int newX = getScrollX();
            // onScrollStop fires first, then exactly one of the left, right or middle callbacks.
            if(lastScrollX - newX == 0) {
                if(listener != null) {
                    listener.onScrollStop();

                    Rect rect = new Rect();
                    getDrawingRect(rect);
                    if(getScrollX() == 0) {
                        listener.onReachLeft();
                    }
                    else if((contentWidth + getPaddingLeft() + getPaddingRight()) == rect.right) {
                        listener.onReachRight();
                    }
                    else {
                        listener.onScrolling();
                    }
                }
            }
            else {
                lastScrollX = getScrollX();
                postDelayed(scrollChecker, interval);
            }

        }
    };

    /**
     * 开始检测滚动停止
     */
    public void startScrollCheck() {
        // 获取滚动条距离左边位置
        lastScrollX = getScrollX();
        postDelayed(scrollChecker, interval);
        computeContentWidth();
    }

    /**
     * 计算内容框宽度
     */
    private void computeContentWidth() {
        // Children measured at zero width before layout leave the sum at 0, so it is computed
        // again on the next check.
        if(contentWidth <= 0) {
            for(int i=0;i<getChildCount();i++) {
                View view = getChildAt(i);
                contentWidth += view.getWidth();
            }
        }
    }

    public interface ScrollStopListener {
        void onScrollStop();

        void onReachRight();

        void onScrolling();

        void onReachLeft();
    }
}
