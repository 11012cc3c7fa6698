package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.SeatAdapter;

/**
 * 城际拼车选座：先选车型（4座或6座），再选座位数或包车。每次选择都通知监听器：
 * 车型座位数、乘车人数（包车时为整车座位数）以及是否包车（"0"按座，"1"包车）。
 */
public class ReturnChooseSeatView extends LinearLayout {

	private static final String[] CAR_SEATS = { "4", "6" };

	private GridView carGrid;
	private GridView seatGrid;
	private SeatAdapter carAdapter;
	private SeatAdapter seatAdapter;
	private String seats = CAR_SEATS[0];
	private int siteNum = 1;
	private String isAll = "0";
	private ChooseSeatListener listener;

	public ReturnChooseSeatView(Context context) {
		super(context);
		init(context);
	}

	public ReturnChooseSeatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReturnChooseSeatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_return_seat, this);
		carGrid = (GridView) findViewById(R.id.return_seat_car_grid);
		seatGrid = (GridView) findViewById(R.id.return_seat_count_grid);
		String[] cars = new String[CAR_SEATS.length];
		for (int i = 0; i < CAR_SEATS.length; i++) {
			cars[i] = CAR_SEATS[i] + "座车";
		}
		carAdapter = new SeatAdapter(context, cars);
		carGrid.setNumColumns(cars.length);
		carGrid.setAdapter(carAdapter);
		carGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseCar(position);
			}
		});
		seatGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseSeat(position);
			}
		});
		showSeats();
	}

	/**
	 * 恢复默认选择（4座车、1座、按座）并通知监听器
	 */
	public void reset() {
		chooseCar(0);
	}

	public void setChooseSeatListener(ChooseSeatListener listener) {
		this.listener = listener;
	}

	private void chooseCar(int index) {
		seats = CAR_SEATS[index];
		carAdapter.setSelectedIndex(index);
		carAdapter.notifyDataSetChanged();
		showSeats();
		chooseSeat(0);
	}

	/** 座位选项：1座到整车座位数，最后一项为包车 */
	private void showSeats() {
		int count = Integer.parseInt(seats);
		String[] items = new String[count + 1];
		for (int i = 0; i < count; i++) {
			items[i] = (i + 1) + "座";
		}
		items[count] = "包车";
		seatAdapter = new SeatAdapter(getContext(), items);
		seatGrid.setNumColumns(items.length);
		seatGrid.setAdapter(seatAdapter);
	}

	private void chooseSeat(int index) {
		int count = Integer.parseInt(seats);
		if (index >= count) {
			isAll = "1";
			siteNum = count;
		} else {
			isAll = "0";
			siteNum = index + 1;
		}
		seatAdapter.setSelectedIndex(index);
		seatAdapter.notifyDataSetChanged();
		if (listener != null) {
			listener.onSeatChosen(seats, siteNum, isAll);
		}
	}

	public interface ChooseSeatListener {
		void onSeatChosen(String seats, int siteNum, String isAll);
	}
}
