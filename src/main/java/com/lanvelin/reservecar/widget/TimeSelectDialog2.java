/*
 * Bottom-anchored dialog with three scrolling columns (day, hour and minute) for picking a
 * reservation time in ten-minute steps, within today and the next two days. initData builds the
 * three row lists, and initViews then wraps them in adapters. Each list is padded with two blank
 * rows at each end, so the row two below the first visible one is the chosen value. When the day
 * or hour column stops scrolling, it snaps to a whole row and rebuilds the columns after it
 * through fillHours and fillMinutes, which drop times already past. bindConfirm writes the chosen
 * label into a TextView and hands the value to a listener.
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
import com.lanvelin.reservecar.util.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSelectDialog2 extends Dialog {

    /**
     * Assigned only in initViews, which runs from onCreate, so bindConfirm needs the dialog to
     * have been created first.
     */
    private Button okButton;
    private Button cancelButton;

    private Activity activity;
    private ListView dayListView, hourListView, minuteListView;
    private TimeSelectAdapter dayAdapter, hourAdapter, minuteAdapter;

    /**
     * Each flag is set while its listener snaps and rebuilds, so a further idle event arriving
     * during that work does not start a second snap.
     */
    boolean dayScrolling = false;
    boolean hourScrolling = false;
    boolean minuteScrolling = false;

    /**
     * Rows are maps with a "value" and a "text" entry; padding rows have both set to empty
     * strings, which is what bindConfirm checks for on the hour column.
     */
    List<Map<String, String>> dayItems = new ArrayList<Map<String, String>>();
    List<Map<String, String>> hourItems = new ArrayList<Map<String, String>>();
    List<Map<String, String>> minuteItems = new ArrayList<Map<String, String>>();


    int pendingIndex = 0;
    int dayIndex = 0;
    int hourIndex = 0;

    /**
     * The Activity is kept for building the adapters, showing toasts and reading the display width
     * in onCreate.
     */
    public TimeSelectDialog2(Activity activity) {
        super(activity, R.style.dialog_default);
        this.activity = activity;
    }


    /**
     * Receives the chosen time from bindConfirm; whether it holds a space depends on the mode
     * passed there.
     */
    public interface OnTimeSelectListener {

        void onTimeSelected(String time);
    }


    /**
     * 返回选中的 时间 值
     *
     * @return 日期 小时:分钟
     */
    public String getSelectedTime() {
        // Adding 2 skips the two leading blank rows: with a column scrolled to the top (first
        // visible 0), adapter row 2 is its first real entry. The result is the day value, a space,
        // the hour without zero padding, a colon and the minute as 00 to 50, for example hour 9
        // and minute 30 give "... 9:30".
        int dayIndex = dayListView.getFirstVisiblePosition();
        String dayStr = dayAdapter.getValue(dayIndex + 2);
        int hourIndex = hourListView.getFirstVisiblePosition();
        String hourStr = hourAdapter.getValue(hourIndex + 2);
        int minIndex = minuteListView.getFirstVisiblePosition();
        String minuteStr = minuteAdapter.getValue(minIndex + 2);

        String remarkTime = dayStr + " " + hourStr + ":" + minuteStr;
        return remarkTime;
    }

    /**
     * 返回选中的 时间 值
     *
     * @return 今天 22:30
     */
    public String getSelectedTimeText() {
        // Same lookup as getSelectedTime, but the day part is a fixed label picked from the first
        // visible position: 0 is today, 1 tomorrow and 2 the day after; any other position leaves
        // it empty.
        int dayIndex = dayListView.getFirstVisiblePosition();
        String dayStr = "";
        if (dayIndex == 0) {
            dayStr = "今天";
        } else if (dayIndex == 1) {
            dayStr = "明天";
        } else if (dayIndex == 2) {
            dayStr = "后天";
        }
        int hourIndex = hourListView.getFirstVisiblePosition();
        String hourStr = hourAdapter.getValue(hourIndex + 2);
        int minIndex = minuteListView.getFirstVisiblePosition();
        String minuteStr = minuteAdapter.getValue(minIndex + 2);

        String remarkTime = dayStr + " " + hourStr + ":" + minuteStr;
        return remarkTime;
    }


    /**
     * 设置 确定按钮 监听事件
     */
    public void bindConfirm(final TextView target, final OnTimeSelectListener listener, final int mode) {
        // okButton is null until onCreate has run, so calling this earlier throws a
        // NullPointerException.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Today after 22:50 lists no hour, only blank rows: no time is chosen yet.
                if (hourAdapter.getValue(hourListView.getFirstVisiblePosition() + 2).isEmpty()) {
                    ToastUtils.showToast(activity, "请选择预约时间");
                    return;
                }
                String time = getSelectedTime();
                String timeText = getSelectedTimeText();
                target.setText(timeText);
                // The target is tagged with 1 once it has received a chosen time.
                target.setTag(1);
                dismiss();
                // Mode 1 passes the value with the space between date and time. Mode 2 removes the
                // space so date and time run together. Any other mode only updates the TextView
                // and calls no listener.
                if (mode == 1) {
                    listener.onTimeSelected(time);
                } else if (mode == 2) {
                    time = time.replace(" ", "");
                    listener.onTimeSelected(time);
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_select);
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // 设置window属性
        Window window = this.getWindow();
        // 获取窗口对应的布局属性
        WindowManager.LayoutParams params = window.getAttributes();
        // The window sits on the bottom edge and is stretched to the full display width.
        window.setGravity(Gravity.BOTTOM);
        params.x = 0;
        params.width = (int) (display.getWidth());
        window.setAttributes(params);
        // Runs last because it looks up the lists and buttons in the content view set above.
        initViews();
    }

    /**
     * 初始化 控件状态
     */
    private void initViews() {
        // Must run before the adapters are built below, because it replaces the three list fields
        // with new lists that the adapters then wrap.
        initData();
        okButton = (Button) findViewById(R.id.dialog_time_ok);
        cancelButton = (Button) findViewById(R.id.dialog_time_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        /**
         * 适配器
         */
        dayListView = (ListView) findViewById(R.id.dialog_selecttime_d);
        hourListView = (ListView) findViewById(R.id.dialog_selecttime_h);
        minuteListView = (ListView) findViewById(R.id.dialog_selecttime_m);


        dayAdapter = new TimeSelectAdapter(activity, dayItems, R.layout.listitem_select_time);
        hourAdapter = new TimeSelectAdapter(activity, hourItems, R.layout.listitem_select_time);
        minuteAdapter = new TimeSelectAdapter(activity, minuteItems, R.layout.listitem_select_time);

        dayListView.setAdapter(dayAdapter);
        dayListView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Snapping happens only once a drag or fling has stopped.
                if (SCROLL_STATE_IDLE == scrollState && !dayScrolling) {

                    dayScrolling = true;

                    // Snap rule: if the top child has scrolled more than half its height out of
                    // view, the next row wins. With rows 100 px tall and the top child at -60, 60
                    // > 50 selects index + 1; at -40 the same row stays.
                    int index = dayListView.getFirstVisiblePosition();
                    View itemView = dayListView.getChildAt(0);

                    int showIndex = index;
                    if (-itemView.getTop() > itemView.getHeight() / 2) {
                        //超过一个item高度的一半状态
                        showIndex = index + 1;
                    }

                    dayListView.setSelection(showIndex);

                    int hourIndex = hourListView.getFirstVisiblePosition();
                    // A new day rebuilds the hours, where today hides past hours, and resets the
                    // hour column to its first real row. The minutes are then rebuilt for that
                    // first hour, so today's minute cut-off applies.
                    fillHours(showIndex);
                    hourAdapter.setItems(hourItems);
                    hourAdapter.notifyDataSetChanged();
                    hourListView.setSelection(0);
                    fillMinutes(showIndex, 0);
                    minuteAdapter.setItems(minuteItems);
                    minuteAdapter.notifyDataSetChanged();
                    minuteListView.setSelection(0);
                    dayScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        hourListView.setAdapter(hourAdapter);
        hourListView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (SCROLL_STATE_IDLE == scrollState && !hourScrolling) {
                    hourScrolling = true;
                    int index = hourListView.getFirstVisiblePosition();
                    View itemView = hourListView.getChildAt(0);
                    int showIndex = index;
                    if (-itemView.getTop() > itemView.getHeight() / 2) {
                        //超过一个item高度的一半状态
                        showIndex = index + 1;
                    }
                    hourListView.setSelection(showIndex);
                    // The day column's first visible position serves as the day index. Minute
                    // slots are limited only when that is today and the hour column sits on its
                    // first real row.
                    int dayIndex = dayListView.getFirstVisiblePosition();
                    fillMinutes(dayIndex, showIndex);
                    minuteAdapter.setItems(minuteItems);
                    minuteAdapter.notifyDataSetChanged();
                    minuteListView.setSelection(0);
                    hourScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        minuteListView.setAdapter(minuteAdapter);
        minuteListView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // No other column depends on the minutes, so this listener only snaps.
                if (SCROLL_STATE_IDLE == scrollState && !minuteScrolling) {
                    minuteScrolling = true;
                    int showIndex;
                    int index = minuteListView.getFirstVisiblePosition();
                    View itemView = minuteListView.getChildAt(0);
                    if (-itemView.getTop() > itemView.getHeight() / 2) {
                        //超过一个item高度的一半状态
                        showIndex = index + 1;
                    } else {
                        showIndex = index;
                    }
                    minuteListView.setSelection(showIndex);
                    minuteScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Position 0 leaves the two blank rows on top, so the first real hour starts out as the
        // chosen one.
        hourListView.setSelection(0);
    }

    /**
     * Rebuilds hourItems in place for a day position, where 0 is today. For today, hours up to and
     * including the current one are skipped, and at minute 50 or later the next hour is skipped as
     * well. At 14:20 the list starts at 15, and at 14:55 it starts at 16. Other days list 0 to 23.
     */
    private void fillHours(int dayIndex) {
        hourItems.clear();

        Calendar calendar1 = Calendar.getInstance();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        hour += 1;
        boolean filter = true;
        for (int i = 0; i < 24; i++) {
            //前后添加空格作为滚动位置校准
            if (i == 0) {
                // Added on the first pass, before the today check below can skip hour 0, so the
                // leading blanks are always present.
                Map<String, String> item = new HashMap<String, String>();
                item.put("value", "");
                item.put("text", "");
                hourItems.add(item);
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("value", "");
                item2.put("text", "");
                hourItems.add(item2);
            }
            //当前时间依据实际调整
            if (i < hour && dayIndex == 0) {
                continue;
            }
            //今天且已过50分时，跳过第一个可选小时
            if (dayIndex == 0) {
                Calendar calendar = Calendar.getInstance();
                int minute = calendar.get(Calendar.MINUTE);
                if (minute >= 50 && filter) {
                    filter = false;
                    continue;
                }
            }
            Map<String, String> item = new HashMap<String, String>();
            item.put("value", i + "");
            item.put("text", i + "点");
            hourItems.add(item);
        }
        // Trailing padding comes after the loop, also for a today list that has no hour left.
        padHourItems();
    }

    /**
     * Appends the two trailing blank rows to hourItems.
     */
    private void padHourItems() {
        // Two rows to match the two leading blanks, so the list can scroll far enough for the last
        // real hour to become the chosen row.
        for (int k = 0; k < 2; k++) {
            Map<String, String> blank = new HashMap<String, String>();
            blank.put("value", "");
            blank.put("text", "");
            hourItems.add(blank);
        }
    }

    /**
     * Rebuilds minuteItems in place. Only today (day position 0) with the first listed hour (hour
     * position 0) gets a limited set. Every other pair gets all six slots 00 to 50, framed by two
     * blank rows on each side.
     */
    private void fillMinutes(int dayIndex, int hourIndex) {
        minuteItems.clear();
        if (dayIndex == 0 && hourIndex == 0) {
            //前后添加空格作为滚动位置校准
            Map<String, String> item = new HashMap<String, String>();
            item.put("value", "");
            item.put("text", "");
            minuteItems.add(item);
            Map<String, String> item2 = new HashMap<String, String>();
            item2.put("value", "");
            item2.put("text", "");
            minuteItems.add(item2);

            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.MINUTE);
            // At minute 0 the slots are 10 to 50. At 50 to 59, fillHours has already dropped the
            // next hour, so all slots 00 to 50 are offered. Otherwise only slots after the current
            // ten-minute block remain: at 14:23, currentTenMinute = 2 gives 30, 40, 50.
            if (minute == 0) {
                for (int i = 1; i < 6; i++) {
                    Map<String, String> item3 = new HashMap<String, String>();
                    item3.put("value", i + "0");
                    item3.put("text", i + "0分");
                    minuteItems.add(item3);
                }
            } else if (minute / 10 == 5) {
                for (int i = 0; i < 6; i++) {
                    Map<String, String> item3 = new HashMap<String, String>();
                    item3.put("value", i + "0");
                    item3.put("text", i + "0分");
                    minuteItems.add(item3);
                }
            } else {
                int currentTenMinute = minute / 10;
                for (int i = currentTenMinute + 1; i < 6; i++) {
                    Map<String, String> item3 = new HashMap<String, String>();
                    item3.put("value", i + "0");
                    item3.put("text", i + "0分");
                    minuteItems.add(item3);
                }
            }

            Map<String, String> item4 = new HashMap<String, String>();
            item4.put("value", "");
            item4.put("text", "");
            minuteItems.add(item4);

            Map<String, String> item5 = new HashMap<String, String>();
            item5.put("value", "");
            item5.put("text", "");
            minuteItems.add(item5);
        } else {
            //前后添加空格作为滚动位置校准
            Map<String, String> item = new HashMap<String, String>();
            item.put("value", "");
            item.put("text", "");
            minuteItems.add(item);

            Map<String, String> item2 = new HashMap<String, String>();
            item2.put("value", "");
            item2.put("text", "");
            minuteItems.add(item2);

            for (int i = 0; i < 6; i++) {
                Map<String, String> item3 = new HashMap<String, String>();
                // Values are the ten-minute digit followed by a 0, so i = 0 gives "00" and i = 5
                // gives "50".
                item3.put("value", i + "0");
                item3.put("text", i + "0分");
                minuteItems.add(item3);
            }

            Map<String, String> item4 = new HashMap<String, String>();
            item4.put("value", "");
            item4.put("text", "");
            minuteItems.add(item4);

            Map<String, String> item5 = new HashMap<String, String>();
            item5.put("value", "");
            item5.put("text", "");
            minuteItems.add(item5);
        }

    }

    /**
     * 初始化 默认 list
     */
    private void initData() {
        // New lists are assigned rather than cleared, and the adapters created afterwards in
        // initViews wrap these instances.
        dayItems = new ArrayList<Map<String, String>>();
        hourItems = new ArrayList<Map<String, String>>();
        minuteItems = new ArrayList<Map<String, String>>();

        // One Calendar is moved ahead one day per pass, so month and year roll over correctly.
        // Calendar.MONTH is zero-based, hence the +1 below; values are year-month-day without zero
        // padding.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 3; i++) {
            //前后添加空格作为滚动位置校准
            if (i == 0) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("value", "");
                item.put("text", "");
                dayItems.add(item);
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("value", "");
                item2.put("text", "");
                dayItems.add(item2);
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            month += 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Map<String, String> item2 = new HashMap<String, String>();
            item2.put("value", year + "-" + month + "-" + day);
            // The label depends only on the loop index: today, tomorrow and the day after.
            if (i == 0) {
                item2.put("text", "今天");
            } else if (i == 1) {
                item2.put("text", "明天");
            } else if (i == 2) {
                item2.put("text", "后天");
            }

            dayItems.add(item2);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Trailing blanks after the third day give 7 rows in all: 2 blanks, 3 days and 2
            // blanks.
            if (i == 2) {
                Map<String, String> item3 = new HashMap<String, String>();
                item3.put("value", "");
                item3.put("text", "");
                dayItems.add(item3);

                Map<String, String> item4 = new HashMap<String, String>();
                item4.put("value", "");
                item4.put("text", "");
                dayItems.add(item4);
            }

        }


        // Same hour rules that fillHours applies to today, with no day check because the dialog
        // opens on today.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        hour += 1;
        boolean shouldFliter = true;
        for (int i = 0; i < 24; i++) {
            //前后添加空格作为滚动位置校准
            if (i == 0) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("value", "");
                item.put("text", "");
                hourItems.add(item);
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("value", "");
                item2.put("text", "");
                hourItems.add(item2);
            }
            //当前时间依据实际调整
            if (i < hour) {
                continue;
            }
            //如果是今天的话 并且是50分钟以后的。
            Calendar calendar2 = Calendar.getInstance();
            int minute = calendar2.get(Calendar.MINUTE);
            // Only the first hour that passes the cut-off is dropped once the minute reaches 50.
            if (minute >= 50 && shouldFliter) {
                shouldFliter = false;
                continue;
            }
            Map<String, String> item = new HashMap<String, String>();
            item.put("value", i + "");
            item.put("text", i + "点");
            hourItems.add(item);
        }
        // With no hour left (from 23:00, or from 22:50 when hour 23 is dropped), the list is just
        // four blank rows.
        padHourItems();

        //前后添加空格作为滚动位置校准
        Map<String, String> item = new HashMap<String, String>();
        item.put("value", "");
        item.put("text", "");
        minuteItems.add(item);

        Map<String, String> item2 = new HashMap<String, String>();
        item2.put("value", "");
        item2.put("text", "");
        minuteItems.add(item2);


        // Same minute cut-off that fillMinutes uses for today's first hour, since the dialog opens
        // on that pair.
        Calendar calendar3 = Calendar.getInstance();
        int minute = calendar3.get(Calendar.MINUTE);
        if (minute == 0) {
            for (int i = 1; i < 6; i++) {
                Map<String, String> item3 = new HashMap<String, String>();
                item3.put("value", i + "0");
                item3.put("text", i + "0分");
                minuteItems.add(item3);
            }
        } else if (minute / 10 == 5) {
            for (int i = 0; i < 6; i++) {
                Map<String, String> item3 = new HashMap<String, String>();
                item3.put("value", i + "0");
                item3.put("text", i + "0分");
                minuteItems.add(item3);
            }

        } else {

            int currentTenMinute = minute / 10;
            for (int i = currentTenMinute + 1; i < 6; i++) {
                Map<String, String> item3 = new HashMap<String, String>();
                item3.put("value", i + "0");
                item3.put("text", i + "0分");
                minuteItems.add(item3);
            }
        }

        Map<String, String> item3 = new HashMap<String, String>();
        item3.put("value", "");
        item3.put("text", "");
        minuteItems.add(item3);
        Map<String, String> item4 = new HashMap<String, String>();
        item4.put("value", "");
        item4.put("text", "");
        minuteItems.add(item4);
    }


}
