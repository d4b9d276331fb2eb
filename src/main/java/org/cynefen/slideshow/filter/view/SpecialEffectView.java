/*
 * Inflates the special-effect panel into this frame, fills its horizontal list with every entry of
 * a new SpecialEffectList, and passes taps on list items and on the cancel and confirm buttons to
 * one registered listener. The constructor inflates the layout and then wires the children, so
 * every handler exists before the view is shown. Each handler reads the listener when the tap
 * happens, so it may be set before or after that.
 */
package org.cynefen.slideshow.filter.view;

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

public class SpecialEffectView extends FrameLayout {
	private DMWBHorizontalListView effectList;
	private SpecialEffectList effects;
	private SpecialEffectView.SpecialEffectListener listener;
	protected SpecialEffectAdapter adapter;
	private int defaultSize = 100;
	private int listHeight = 100;
	private Context context;

	public SpecialEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflateLayout(context);
	}

	private void initView(){
		listHeight = DensityUtil.getScreenHeight(context)-DensityUtil.dip2px(context,130.0F);
		effectList = (DMWBHorizontalListView)findViewById(R.id.hrzFilter);
		effects = new SpecialEffectList();
		effectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The listener hears only about positions that resolve to an effect, but the
				// adapter's selection mark moves on every tap while effects is set.
				if(effects != null){
					SpecialEffectRes effect = effects.getRes(position);
					if(effect != null && listener != null){
						listener.onEffectSelected(position, effect);
					}
					if(adapter != null){
						adapter.setSelected(position);
					}
				}
			}
		});
		// The adapter gets the effects as an array in list order, so an adapter position matches
		// effects.getRes(position).
		int size = effects.getCount();
		SpecialEffectRes[] effectimages = new SpecialEffectRes[size];
		for(int i = 0;i<size;i++){
			effectimages[i] = effects.getRes(i);
		}
		adapter = new SpecialEffectAdapter(getContext(),effectimages);
		effectList.setAdapter(adapter);
		
		findViewById(R.id.edit_view_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onCancel();
				}

			}
		});
		
		findViewById(R.id.edit_view_confirm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onConfirm();
				}
			}
		});
		
	}
	
	private void inflateLayout(Context context){
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.special_effect_view, this, true);
		
		// This must run after inflate with attachToRoot true has added the children to this frame;
		// before that, findViewById for hrzFilter and the two buttons would find nothing.
		initView();
	}

	
	/**
	 * Replaces any earlier listener; passing null silences all three callbacks, since every
	 * handler checks for null first.
	 */
	public void setSpecialEffectViewListener(SpecialEffectListener listener){
		this.listener = listener;
	}
	
	public interface SpecialEffectListener{
		/**
		 * The first argument receives the tapped list position, the same index the view passes to
		 * effects.getRes.
		 */
		void onEffectSelected(int type, SpecialEffectRes effect);
		void onCancel();
		void onConfirm();
	}

}
