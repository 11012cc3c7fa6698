/*
 * Builds a bottom-anchored, full-width picker with three scrolling lists for day, hour and minute.
 * Each list is padded with two blank rows at each end, so the row at visible index 2 is the chosen
 * one. When a list stops scrolling, it snaps to the nearest row. The day list then rebuilds the
 * hour and minute lists, and the hour list rebuilds the minute list. All of them are rebuilt in
 * place in the shared lists that the adapters hold. The choice is either "马上取货" (the first hour
 * row for today) or a formatted time. bindTarget writes it to a TextView once the dialog has been
 * created.
 */
package com.lanvelin.reservecar.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.TimeSelectAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSelectDialog extends Dialog {

	private Activity activity;
	private ListView dayList;
	private ListView hourList;
	private ListView minuteList;
	private TimeSelectAdapter dayAdapter;
	private TimeSelectAdapter hourAdapter;
	private TimeSelectAdapter minuteAdapter;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Each flag is true only while its list's idle handler runs, so the same handler cannot start
	 * again before it finishes.
	 */
	boolean dayScrolling = false;
	boolean hourScrolling = false;
	boolean minuteScrolling = false;
	List<Map<String, String>> days = new ArrayList<Map<String, String>>();
	List<Map<String, String>> hours = new ArrayList<Map<String, String>>();
	List<Map<String, String>> minutes = new ArrayList<Map<String, String>>();
	int selectedDay = 0;
	int selectedHour = 0;
	int selectedMinute = 0;
	String defaultLabel = "马上";

	public TimeSelectDialog(Activity activity) {
		super(activity, R.style.dialog_default);
		this.activity = activity;
	}

	/**
	 * The chosen row is the first visible position plus the two leading padding rows. Day 0 with
	 * hour 0 means today with the immediate-pickup row and yields "0". Otherwise the values are
	 * joined: today with hour row 22 and minute "30" gives the day value, a space, then "22:30".
	 */
	public String getSelectedTime() {
		int selectedDay = dayList.getFirstVisiblePosition();
		String dayString = dayAdapter.getValue(selectedDay + 2);
		int selectedHour = hourList.getFirstVisiblePosition();
		String hourString = hourAdapter.getValue(selectedHour + 2);
		int selectedMinute = minuteList.getFirstVisiblePosition();
		String minuteString = minuteAdapter.getValue(selectedMinute + 2);
		return selectedDay == 0 && selectedHour == 0 ? "0" : dayString + " "
				+ hourString + ":" + minuteString;
	}

	/**
	 * confirmButton is only assigned in onCreate, so this must be called after the dialog has been
	 * shown. The tag on the target records the choice: 0 for immediate pickup, 1 for a scheduled
	 * time.
	 */
	public void bindTarget(final TextView target) {
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String timeString = getSelectedTime();
				if ("0".equals(timeString)) {
					target.setText("马上取货");
					target.setTag(0);
				} else {
					target.setText(timeString);
					target.setTag(1);
				}
				TimeSelectDialog.this.dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_time_select);
		Display display = activity.getWindowManager().getDefaultDisplay();
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();

		// Pinned to the bottom edge and stretched to the display width, the picker opens as a
		// sheet along the bottom of the screen.
		w.setGravity(Gravity.BOTTOM);
		lp.x = 0;
		final int cMakeWidth = display.getWidth();// 设置宽度
		lp.width = cMakeWidth;
		w.setAttributes(lp);
		setupLists();
	}

	private void setupLists() {
		// initData must run before the adapters are built, because they keep references to the
		// lists it creates.
		initData();
		confirmButton = (Button) findViewById(R.id.dialog_time_ok);
		cancelButton = (Button) findViewById(R.id.dialog_time_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimeSelectDialog.this.dismiss();
			}
		});
		dayList = (ListView) findViewById(R.id.dialog_selecttime_d);
		hourList = (ListView) findViewById(R.id.dialog_selecttime_h);
		minuteList = (ListView) findViewById(R.id.dialog_selecttime_m);

		dayAdapter = new TimeSelectAdapter(activity, days,
				R.layout.listitem_select_time);
		hourAdapter = new TimeSelectAdapter(activity, hours,
				R.layout.listitem_select_time);
		minuteAdapter = new TimeSelectAdapter(activity, minutes,
				R.layout.listitem_select_time);

		dayList.setAdapter(dayAdapter);
		dayList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Only an idle state triggers the snap, so rows are not recalculated on each
					// frame of a fling.
					if (dayScrolling == false) {
                        dayScrolling = true;
                        
                        // Move to middle, by change listView first visible item position
						int pos = dayList.getFirstVisiblePosition();
						View item = dayList.getChildAt(0);
						// Snapping rounds to the nearer row. With rows 60 px high and the first
						// child's top at -35, 35 > 30, so the list advances one row; at -20 it
						// stays.
						if (-item.getTop() > item.getHeight() / 2) {
							pos++;
						}
						dayList.setSelection(pos);
						
						// Refresh next view
						fillHours(pos);
						hourAdapter.setItems(hours);
						hourAdapter.notifyDataSetChanged();
						int hourPos = hourList.getFirstVisiblePosition();
						fillMinutes(pos, hourPos);
						minuteAdapter.setItems(minutes);
						minuteAdapter.notifyDataSetChanged();

						dayScrolling = false;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		hourList.setAdapter(hourAdapter);
		hourList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					if (hourScrolling == false) {
                        hourScrolling = true;
						int pos = hourList.getFirstVisiblePosition();
						View item = hourList.getChildAt(0);
						if (-item.getTop() > item.getHeight() / 2) {
							pos++;
						}
						hourList.setSelection(pos);
						// Minutes depend on both the day and the hour, because today with the
						// immediate row has no minutes.
						int dayPos = dayList.getFirstVisiblePosition();
						fillMinutes(dayPos, pos);
						minuteAdapter.setItems(minutes);
						minuteAdapter.notifyDataSetChanged();

						hourScrolling = false;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		minuteList.setAdapter(minuteAdapter);
		minuteList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					if (minuteScrolling == false) {
                        minuteScrolling = true;
						int pos = minuteList.getFirstVisiblePosition();
						View item = minuteList.getChildAt(0);
						if (-item.getTop() > item.getHeight() / 2) {
							pos++;
						}
						minuteList.setSelection(pos);
						minuteScrolling = false;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Starting the hour list at the top puts the immediate-pickup row in the middle. This
		// matches the all-blank minute list that initData builds.
		hourList.setSelection(0);
	}

	/**
	 * Refills the shared hour list. Today (dayPos 0) gets two padding rows, the "马上取货" row and
	 * only the hours after the current one. Any other day gets all hours 0 to 23. Every hour row
	 * carries the plain number as its value and the number plus "时" as its text. Two padding rows
	 * follow hour 23.
	 */
	private void fillHours(final int dayPos) {
		hours.clear();
		Calendar c = Calendar.getInstance();
		int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (int i = 0; i < 24; i++) {
			if (i == 0) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				hours.add(item);

				item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				hours.add(item);

				if (dayPos == 0) {
					item = new HashMap<String, String>();
					item.put("value", "马上取货");
					item.put("text", "马上取货");
					hours.add(item);
				}
			}

			// With the current hour at 21, today lists only 22 and 23 after the immediate row;
			// later days still start from 0.
			if (i <= currentHour && dayPos == 0) {
				continue;
			}

			{
				Map<String, String> item = new HashMap<String, String>();
				item.put("value", "" + i);
				item.put("text", i + "时");
				hours.add(item);

				if (i == 23) {
					item = new HashMap<String, String>();
					item.put("value", "");
					item.put("text", "");
					hours.add(item);

					item = new HashMap<String, String>();
					item.put("value", "");
					item.put("text", "");
					hours.add(item);
				}
			}
		}
	}

	/**
	 * Refills the shared minute list. Today with the immediate row gets five blank rows, so
	 * nothing can be picked. Every other case gets two padding rows, six ten-minute steps and two
	 * more padding rows, 10 entries in all.
	 */
	private void fillMinutes(final int dayPosition, final int hourPosition) {
		minutes.clear();
		if (dayPosition == 0 && hourPosition == 0) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);
		} else {
			Map<String, String> item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			for (int i = 0; i < 6; i++) {
				item = new HashMap<String, String>();
				// The string "0" is appended after i, so the values run "00", "10", …, "50", which
				// fit straight into the "hour:minute" output.
				item.put("value", i + "0");
				item.put("text", i + "0" + "分");
				minutes.add(item);
			}

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);

			item = new HashMap<String, String>();
			item.put("value", "");
			item.put("text", "");
			minutes.add(item);
		}
	}

	private void initData() {
		// The fields are replaced rather than cleared, and from here on these instances are shared
		// with the adapters and refilled in place.
		days = new ArrayList<Map<String, String>>();
		hours = new ArrayList<Map<String, String>>();
		minutes = new ArrayList<Map<String, String>>();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				days.add(item);

				item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				days.add(item);
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);

			Map<String, String> item = new HashMap<String, String>();
			// The month is shifted from Calendar's zero-based value to 1–12. Neither the month nor
			// the day is zero-padded. The loop adds a day after each entry, so the three rows are
			// today, tomorrow and the day after.
			item.put("value", year + "-" + month + "-" + day);
			if (i == 0) {
				item.put("text", "今天");
			} else if (i == 1) {
				item.put("text", "明天");
			} else if (i == 2) {
				item.put("text", "后天");
			}
			days.add(item);
			c.add(Calendar.DATE, 1);
			if (i == 2) {
				item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				days.add(item);

				item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				days.add(item);
			}
		}

		// The opening hour list always assumes today is selected. With the current hour at 21 it
		// holds two padding rows, "马上取货", 22时, 23时 and two padding rows.
		int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		for (int i = 0; i < 24; i++) {
			if (i == 0) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				hours.add(item);

				item = new HashMap<String, String>();
				item.put("value", "");
				item.put("text", "");
				hours.add(item);

				item = new HashMap<String, String>();
				item.put("value", "马上取货");
				item.put("text", "马上取货");
				hours.add(item);
			}

			if (i <= currentHour) {
				continue;
			}

			{
				Map<String, String> item = new HashMap<String, String>();
				item.put("value", "" + i);
				item.put("text", i + "时");
				hours.add(item);

				if (i == 23) {
					item = new HashMap<String, String>();
					item.put("value", "");
					item.put("text", "");
					hours.add(item);

					item = new HashMap<String, String>();
					item.put("value", "");
					item.put("text", "");
					hours.add(item);
				}
			}
		}

		// Five blank rows match the opening selection of today with immediate pickup, where no
		// minute applies.
		Map<String, String> item = new HashMap<String, String>();
		item.put("value", "");
		item.put("text", "");
		minutes.add(item);

		item = new HashMap<String, String>();
		item.put("value", "");
		item.put("text", "");
		minutes.add(item);

		item = new HashMap<String, String>();
		item.put("value", "");
		item.put("text", "");
		minutes.add(item);

		item = new HashMap<String, String>();
		item.put("value", "");
		item.put("text", "");
		minutes.add(item);

		item = new HashMap<String, String>();
		item.put("value", "");
		item.put("text", "");
		minutes.add(item);
	}
}
