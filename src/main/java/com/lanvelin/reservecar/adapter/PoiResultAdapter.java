/*
 * Shows PoiItem results in R.layout.poi_result_list as a name line and an address line. getItem
 * returns the boxed position instead of the PoiItem, and getItemId the position itself.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.lanvelin.reservecar.R;

import java.util.List;

public class PoiResultAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<PoiItem> items = null;
	private Context context;
	
	public PoiResultAdapter(Context context, List<PoiItem> items){
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is used, so both TextViews are looked up with findViewById again on every
		// bind, recycled or not.
		View view = convertView;
		if(view==null){
			view = inflater.inflate(R.layout.poi_result_list, null);
		}
		TextView poiName = (TextView)view.findViewById(R.id.poiName);
		TextView poiAddress = (TextView)view.findViewById(R.id.poiAddress);
		poiName.setText(items.get(position).getTitle());
		// The address line is "地址:" followed by the snippet, or by "中国" when the snippet is null;
		// an empty snippet is not null, so it shows only "地址:".
		poiAddress.setText("地址:"+(items.get(position).getSnippet() != null ? items.get(position).getSnippet() : "中国"));
		return view;
	}

}
