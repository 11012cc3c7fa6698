/*
 * Lists map search results (PoiItem) in a dialog with the platform dialog theme. The items are
 * handed to a PoiResultAdapter in the constructor, and the list view is bound to it in onCreate. A
 * tap closes the dialog and then reports the tapped item to the PoiSelectListener given through
 * setListener.
 */
package com.lanvelin.reservecar.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.PoiResultAdapter;

import java.util.List;

public class PoiListDialog extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{
	protected PoiSelectListener listener;
	private Context context;
	private List<PoiItem> poiItems;
	private PoiResultAdapter adapter;
	public PoiListDialog(Context context, int theme) {
		super(context, theme);
	}
	/**
	 * The same list backs both the adapter and the lookup in the click handler, so a tapped
	 * position maps straight to its PoiItem.
	 */
	public PoiListDialog(Context context, List<PoiItem> poiAItems) {
		this(context, android.R.style.Theme_Dialog);
		this.poiItems = poiAItems;
		this.context = context;
		adapter = new PoiResultAdapter(context, poiAItems);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routesearch_list_poi);
		ListView ListView_nav_search_list_poi = (ListView)findViewById(R.id.ListView_nav_search_list_poi);
		ListView_nav_search_list_poi.setAdapter(adapter);
		ListView_nav_search_list_poi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The dialog is dismissed before the listener runs, so the listener may open
				// another dialog. setListener must be called before any row can be tapped.
				PoiListDialog.this.dismiss();
				PoiListDialog.this.listener.onPoiSelected(PoiListDialog.this, poiItems.get(position));
			}
		});
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	
	/**
	 * The dialog itself is passed along, so one listener can serve several dialogs.
	 */
	public interface PoiSelectListener {
		public void onPoiSelected(PoiListDialog D, PoiItem item);
	}
	
	public void setListener(final PoiSelectListener listener) {
		this.listener = listener;
	}
}
