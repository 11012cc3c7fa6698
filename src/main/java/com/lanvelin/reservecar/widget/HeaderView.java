/*
 * Reusable title bar inflated from main_header, with a left icon, a centre that shows either a
 * title or a city, and a right side that shows either text or an icon. Each show method sets the
 * content, toggles which view of its pair is visible and returns the view it changed, so callers
 * can attach their own click handlers. Only showBackButton installs a listener itself, which
 * finishes the given activity.
 */
package com.lanvelin.reservecar.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

public class HeaderView extends LinearLayout {

    TextView titleText;
    TextView cityText;
    TextView rightText;
    LinearLayout cityLayout;
    ImageView leftImage;
    ImageView rightImage;

    public HeaderView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_header, this);

        initViews();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_header, this);

        initViews();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_header, this);

        initViews();
    }

    private void initViews() {
        leftImage = (ImageView) findViewById(R.id.main_head_left);
        titleText = (TextView) findViewById(R.id.main_head_center_title);
        cityText = (TextView) findViewById(R.id.main_head_center_city);
        cityLayout = (LinearLayout) findViewById(R.id.main_head_center_addr_ll);
        rightImage = (ImageView) findViewById(R.id.main_head_right_img);
        rightText = (TextView) findViewById(R.id.main_head_right_tx);
    }

    /**
     * 显示标题
     */
    public TextView showTitle(final String title) {
        titleText.setText(title);
        // The title and the city area share the centre; showing one hides the other.
        cityLayout.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        return titleText;
    }

    public LinearLayout showCity(String city) {
        cityText.setText(city);
        // setFlags sets the paint's flags to UNDERLINE_TEXT_FLAG alone, replacing any flags the
        // paint had before.
        cityText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        cityLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);

        return cityLayout;
    }

    public void showBackButton(final Activity activity) {
        // The icon is applied as the view's background, not its image source, here and in
        // setLeftIcon.
        leftImage.setBackgroundResource(R.drawable.left_click);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    /**
     * 左边图标
     */
    public ImageView setLeftIcon(Drawable drawable) {
        // View.setBackground(Drawable) requires API level 16 or later.
        leftImage.setBackground(drawable);
        leftImage.setVisibility(View.VISIBLE);
        return leftImage;
    }

    public TextView showRightText(String str) {
        rightText.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.GONE);
        rightText.setText(str);

        return rightText;
    }

    /**
     * The icon is fixed to title_msg and the right text is hidden; no click handler is attached
     * here.
     */
    public ImageView showRightIcon(Activity activity) {
        rightImage.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.GONE);
        rightImage.setBackgroundResource(R.drawable.title_msg);
        return rightImage;
    }

}
