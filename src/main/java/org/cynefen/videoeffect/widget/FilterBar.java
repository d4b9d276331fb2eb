/*
 * A horizontal filter picker that fills its list from FilterItemList. Every entry gets the same
 * placeholder bitmap, loaded from assets. A tap reports the entry's filter type to one registered
 * listener and moves the adapter's selection to that position.
 */
package org.cynefen.videoeffect.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import org.photoart.lib.filter.gpu.GPUFilterType;
import org.nordavia.lib.resource.widget.DMWBHorizontalListView;
import org.cynefen.slideshow.resource.filter.FilterAdapter;
import org.cynefen.slideshow.resource.filter.FilterItemList;
import org.videoplus.musicvideo.slideshowtemp.R;

import lib.filter.resource.info.FilterInfo;

public class FilterBar extends LinearLayout{
	private DMWBHorizontalListView listView;
	private FilterItemList filterSource;
	private Bitmap placeholderBitmap = null;
	
	public FilterBar(Context context, AttributeSet attrs) {
		super(context, attrs); 
        initView(context);
	}
	
	protected FilterAdapter filterAdapter;
	
	private void initList(){
		listView	= (DMWBHorizontalListView) findViewById(R.id.hrzFilter);	
		filterSource = new FilterItemList(getContext());		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FilterInfo si = (FilterInfo) filterSource
						.getItem(position);
				// The selection highlight moves only when a listener is set and the item is
				// non-null, so with no listener taps change nothing.
				if (si != null 
						&& filterItemClickListener != null) {	
					filterItemClickListener.onFilterSelected(si.getFilterType());
					filterAdapter.setSelectedPosition(position);
				}
			}
		});
		
		int count = filterSource.getCount();
		FilterInfo[] dataArr = new FilterInfo[count];
		// The placeholder is loaded only when it is absent or recycled, and the single bitmap is
		// shared by every entry.
		if(placeholderBitmap == null || placeholderBitmap.isRecycled()){
			placeholderBitmap = org.nordavia.lib.bitmap.BitmapLoader.loadFromAssets(getResources(), "filter/mm.jpg");
		}
		// The array is filled in source order, so a clicked position in the adapter maps to the
		// same item in filterSource; every item must cast to FilterInfo and be non-null here.
		for(int i=0;i<count;i++){
			dataArr[i] = (FilterInfo) filterSource.getItem(i);
			dataArr[i].setPlaceholderBitmap(placeholderBitmap);
		}
		
		filterAdapter = new FilterAdapter(getContext(), dataArr);
		listView.setAdapter(filterAdapter);
	}
	
	private void initView(Context context) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.video_effect_view, this, true);
		initList();
	}
	
	private OnFilterItemClickListener filterItemClickListener;
	
	public interface OnFilterItemClickListener{
		void onFilterSelected(GPUFilterType filterType);
	}
	
	public void setFilterItemClickListener(OnFilterItemClickListener listener){
		filterItemClickListener = listener;
	}
}
