/*
 * Footer row for a list that loads more items at its end. It shows either a hint text or a
 * progress indicator, depending on setState. Its inner content can be collapsed, restored or
 * lifted by a bottom margin. initView inflates the footer layout and keeps the references to its
 * parts that every other method relies on.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

/**
 * @ClassName: XListViewFooter
 * @Description: ListView尾部布局
 */
public class XListViewFooter extends LinearLayout {
    private Context context;

    private View footerContent;
    private View progressBar;
    private TextView hintTextView;

    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    // 1: ready, 2: loading, other: normal
    public void setState(int state) {
        // Both indicators are hidden first, so only the one chosen below ends up visible.
        hintTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        hintTextView.setVisibility(View.INVISIBLE);
        if (state == 1) {
            hintTextView.setVisibility(View.VISIBLE);
            hintTextView.setText(R.string.xlistview_footer_hint_ready);
        } else if (state == 2) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            hintTextView.setVisibility(View.VISIBLE);
            hintTextView.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    public void setBottomMargin(int height) {
        // Negative values are ignored and leave the previous margin in place; the margin goes on
        // the inner content, not on this layout.
        if (height < 0) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = height;
        footerContent.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * collapse the footer content
     */
    public void hide() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.height = 0;
        footerContent.setLayoutParams(lp);
    }

    /**
     * restore the footer content height
     */
    public void show() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        // WRAP_CONTENT undoes hide, letting the content take its natural height again.
        lp.height = LayoutParams.WRAP_CONTENT;
        footerContent.setLayoutParams(lp);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflated without a parent, so its layout params are set after adding it: full width and
        // content height.
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
        addView(moreView);
        moreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        footerContent = moreView.findViewById(R.id.xlistview_footer_content);
        progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        hintTextView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }

}
