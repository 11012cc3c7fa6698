/*
 * Lists asset file names and shows, for each, the bitmap decoded from the assets folder "p/" plus
 * that name, with the name itself as a caption. Rows use R.layout.face_image, and a holder tag
 * caches the ImageView and TextView so recycled rows skip the lookups. getItem returns the name
 * and getItemId the position.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

import java.io.IOException;
import java.util.List;

public class FaceImageAdapter extends BaseAdapter {
	private Context context;
	private List<String> items;
	public FaceImageAdapter(List<String> items, Context context){
		this.items = items;
		this.context = context;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceImageHolder holder;
		if(convertView == null){
			holder = new FaceImageHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.face_image, null);
			
			holder.image = (ImageView) convertView.findViewById(R.id.face_img);
			holder.text = (TextView) convertView.findViewById(R.id.face_text);
			convertView.setTag(holder);
		}else{
			holder = (FaceImageHolder) convertView.getTag();
		}
		
		Bitmap bitmap = null;
		try{
			// The asset path is "p/" followed by the name, e.g. "smile.png" opens "p/smile.png".
			// If open throws, the trace is printed and setImageBitmap is skipped, so a recycled
			// row keeps the image it showed before.
			bitmap = BitmapFactory.decodeStream(context.getAssets().open("p/" + items.get(position)));
			holder.image.setImageBitmap(bitmap);
		}catch(IOException e) {
			e.printStackTrace();
		}
		
		// The caption is set after the try block, so it is updated even when the image could not
		// be opened.
		holder.text.setText(items.get(position));
		return convertView;
	}
	
	
	class FaceImageHolder{
		ImageView image;
		TextView text;
	}

}
