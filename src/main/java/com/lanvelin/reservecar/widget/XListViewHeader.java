/*
 * Pull-down header for a list. Its content starts at zero height and is grown by setVisiableHeight
 * as the user drags, aligned to the bottom so the lower part shows first. setState moves among
 * three states. It flips the arrow with a rotate animation between normal and ready, and swaps the
 * arrow for a progress bar while refreshing. The current state is stored, so a repeated call with
 * the same value does nothing.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

/**
 * @ClassName: XListViewHeader
 * @Description: ListView头部下拉刷新布局
 */
public class XListViewHeader extends LinearLayout {
    private LinearLayout headerContent;

    private ImageView arrowImage;
    private ProgressBar progressBar;
    private TextView hintTextView;
    // 0: normal, 1: ready, 2: refreshing
    private int state = 0;

    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;

    private final int animationDuration = 180;


    public XListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Height 0 keeps the header collapsed until setVisiableHeight is called.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        headerContent = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        addView(headerContent, layoutParams);
        // Bottom gravity keeps the inflated content on the lower edge while the visible height
        // grows.
        setGravity(Gravity.BOTTOM);

        arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);
        hintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

        // Both rotations pivot on the arrow's centre over 180 ms. fillAfter holds the end angle,
        // so the arrow stays turned up after the up animation until the down animation or
        // clearAnimation resets it.
        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setDuration(animationDuration);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setDuration(animationDuration);
        rotateDownAnimation.setFillAfter(true);
    }

    public void setState(int status) {
        // Returning early on an unchanged state keeps the arrow animation from restarting.
        if (status == state) return;

        if (status == 2) { // 显示进度
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else { // 显示箭头图片
            arrowImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        switch (status) {
            case 0:
                // Leaving ready turns the arrow back down. Leaving refreshing only clears the
                // animation, since the arrow was hidden there rather than turned up.
                if (state == 1) {
                    arrowImage.startAnimation(rotateDownAnimation);
                }
                if (state == 2) {
                    arrowImage.clearAnimation();
                }
                hintTextView.setText(R.string.xlistview_header_hint_normal);
                break;
            case 1:
                if (state != 1) {
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateUpAnimation);
                    hintTextView.setText(R.string.xlistview_header_hint_ready);
                }
                break;
            case 2:
                hintTextView.setText(R.string.xlistview_header_hint_loading);
                break;
        }

        // Stored last so the checks above can compare against the previous state.
        state = status;
    }

    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0 rather than ignored, unlike the footer's bottom
        // margin.
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = height;
        headerContent.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Returns the laid-out height, which can lag behind a value just set through
        // setVisiableHeight until the next layout pass.
        return headerContent.getHeight();
    }

}
