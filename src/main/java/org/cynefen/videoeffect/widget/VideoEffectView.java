/*
 * An effect picker panel that inflates a layout, fills a horizontal list with every entry of
 * SpecialEffectList, and wires a confirm button. Tapping an entry passes its position and resource
 * to the registered VideoEffectViewListener. Tapping the confirm image calls onConfirm. Both are
 * skipped while no listener is set.
 */
package org.cynefen.videoeffect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import org.nordavia.lib.util.DensityUtil;
import org.nordavia.lib.resource.widget.DMWBHorizontalListView;
import org.cynefen.slideshow.filter.effect.SpecialEffectAdapter;
import org.cynefen.slideshow.filter.effect.SpecialEffectList;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.videoplus.musicvideo.slideshowtemp.R;

public class VideoEffectView extends FrameLayout {
	private DMWBHorizontalListView effectListView;
	private SpecialEffectList   effectSource;

	protected SpecialEffectAdapter effectAdapter;
	
	private VideoEffectViewListener listener;
	
	private Context context;
	private int cellHeight = 100;
	private int listWidth = 100;
	public VideoEffectView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		// The context is stored before initView, because initList reads this field rather than a
		// parameter.
		this.context = context;
        initView(context);
	}
	
	private void initList(){
		listWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 130.0F);
		effectListView	= (DMWBHorizontalListView) findViewById(R.id.hrzFilter);	
		effectSource = new SpecialEffectList();		
		effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// getRes is looked up once for the null check and again for the call, and the
				// event is dropped when either the resource or the listener is null.
				if (effectSource.getRes(position) != null
						&& listener != null) {
					listener.onEffectSelected(position, effectSource.getRes(position));
				}
			}
		});
		
		int count = effectSource.getCount();
		SpecialEffectRes[] dataArr = new SpecialEffectRes[count];
		
		// The array copies the source in order, so adapter positions and click positions both
		// index the same SpecialEffectList entries.
		for(int i=0;i<count;i++){
			dataArr[i] = effectSource.getRes(i);			
		}
		
		effectAdapter = new SpecialEffectAdapter(getContext(), dataArr);
		effectListView.setAdapter(effectAdapter);

		findViewById(R.id.img_ok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onConfirm();
				}
			}
		});
		
		// Setting any click listener makes the view clickable, so taps on this layout are consumed
		// here and do not reach views beneath it.
		findViewById(R.id.FrameLayout1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	private void initView(Context context) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.video_effect_view, this, true);
		initList();
	}


	public void setSpecialEffectViewListener(VideoEffectViewListener listener){
		this.listener = listener;
	}

	public interface VideoEffectViewListener{
		void onEffectSelected(int position, SpecialEffectRes effect);
		void onConfirm();
	}
	

}
