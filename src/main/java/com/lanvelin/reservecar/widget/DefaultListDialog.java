/*
 * Shows a titled dialog with one row per entry of the given list, each row holding two texts.
 * onCreate installs the layout and then fills the title and the content container. Each row is
 * inflated on its own and appended in list order, and rows whose third element is "SIGN" are drawn
 * in red.
 */
package com.lanvelin.reservecar.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

import java.util.ArrayList;

public class DefaultListDialog extends Dialog {

	/**
	 * Each array needs at least three elements: index 0 and 1 are the two texts of a row, and
	 * index 2 is a marker. A shorter array throws when its row is built.
	 */
	private ArrayList<String[]> items;
	private CharSequence title;
	private LinearLayout contentLayout;
	private Context context;
	private TextView titleView;

	public DefaultListDialog(Context context, CharSequence title,
			ArrayList<String[]> items) {
		super(context, R.style.dialog_default_list);
		this.context = context;
		this.title = title;
		this.items = items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_default_list);
		populateViews();
	}

	private void populateViews() {
		titleView = (TextView) findViewById(R.id.dialog_default_title);
		titleView.setText(title);
		contentLayout = (LinearLayout) findViewById(R.id.dialog_default_content);
		for (String[] values : items) {
			RelativeLayout layout = createItemView(values);
			contentLayout.addView(layout);
		}
	}

	private RelativeLayout createItemView(String[] values) {
		RelativeLayout layout = (RelativeLayout) this.getLayoutInflater()
				.inflate(R.layout.item_dialog_default_list, null);
		TextView text1 = (TextView) layout.findViewById(R.id.item_dialog_default_tx1);
		TextView text2 = (TextView) layout.findViewById(R.id.item_dialog_default_tx2);
		text1.setText(values[0]);
		text2.setText(values[1]);
		// Calling equals on the literal keeps a null marker from throwing; such a row keeps the
		// layout's default colours.
		if ("SIGN".equals(values[2])) {
			text1.setTextColor(context.getResources().getColor(R.color.main_red));
			text2.setTextColor(context.getResources().getColor(R.color.main_red));
		}
		return layout;
	}

}
