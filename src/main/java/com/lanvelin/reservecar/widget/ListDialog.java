/*
 * Shows a dialog with a title, an optional text line and a list of string maps bound through
 * DialogListAdapter. The list data and the item click listener are only read in onCreate. setData
 * and setItemClickListener therefore have to be called before the dialog is first shown. A click
 * is forwarded to the caller's listener, and then the dialog closes.
 */
package com.lanvelin.reservecar.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.DialogListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListDialog extends Dialog {

	private CharSequence title;
	private CharSequence text;
	private Context context;
	private TextView titleView;
	private TextView textView;
	private ImageView imageView;
	private ListView listView;
	private DialogListAdapter adapter;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private AdapterView.OnItemClickListener itemClickListener = null;

	public ListDialog(Context context, CharSequence title, CharSequence text) {
		super(context, R.style.dialog_default);
		this.context = context;
		this.title = title;
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list);
		setupViews();
	}

	private void setupViews() {
		titleView = (TextView) findViewById(R.id.dialog_list_title);
		textView = (TextView) findViewById(R.id.dialog_list_text);
		imageView = (ImageView) findViewById(R.id.dialog_list_img);
		listView = (ListView) findViewById(R.id.dialog_list_listview);

		// The adapter is given whatever list this.data points to at this moment. Lists set later
		// are not seen by it.
		adapter = new DialogListAdapter(this.context, this.data,
				R.layout.listitem_dialog_list);
		listView.setAdapter(adapter);

		titleView.setText(this.title);
		// An empty or null text hides the text view entirely, so no blank line takes space under
		// the title.
		if (TextUtils.isEmpty(this.text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(this.text);
		}
		bindItemClick();
	}

	private void bindItemClick() {
		// Without a listener no click handler is installed, so clicks on rows do nothing and the
		// dialog stays open.
		if (itemClickListener != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					itemClickListener.onItemClick(parent, view, position, id);
					// Dismissal happens after the caller's listener returns, so the listener still
					// sees the dialog as showing.
					ListDialog.this.dismiss();
				}
			});
		}
	}

	/**
	 * Empties the currently held list before swapping in the new reference. If the caller passed
	 * that list in an earlier call, it is cleared as well.
	 */
	public void setData(List<Map<String, String>> data) {
		this.data.clear();
		this.data = data;
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

}
