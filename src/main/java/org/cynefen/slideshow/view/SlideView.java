/*
 * A playback surface that inflates a layout holding a sticker canvas and a GPU image view, and
 * owns a SlidePlayer that drives both. The player's callbacks are relayed to one
 * SlideViewListener. Frames are stored in the GPU view, while render requests and filter changes
 * are posted through a Handler. Time and slide changes update which stickers are visible. Sticker
 * events from the canvas are fanned out to the listeners list and to an OnStickerChangedListener.
 * Most getters and setters delegate to the player and fall back to fixed defaults when it is null.
 */
package org.cynefen.slideshow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cynefen.slideshow.sticker.GifStickerCanvasView;

import java.util.ArrayList;
import java.util.List;

import org.photoart.lib.filter.gpu.GPUImageView;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.nordavia.lib.stickerbase.core.StickerItem;
import org.nordavia.lib.stickerbase.listener.StickerCallBack;
import org.nordavia.lib.sticker.drawonview.DMStickerCanvasView;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.theme.SlideTheme;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.videoplus.musicvideo.slideshowtemp.R;

public class SlideView extends FrameLayout implements 	StickerCallBack {

	/**
	 * Assigned the application context in initView, not the context passed to the constructor; the
	 * inflater and the player both get this one.
	 */
	private Context context = null;
	/**
	 * Created once in initView, but package-private, so the delegating methods below still guard
	 * against null.
	 */
	SlidePlayer player = null;
	/**
	 * Starts as an empty group, and this same instance is handed to the player's constructor.
	 */
	private FilterGroup resourceList = new FilterGroup(new ArrayList<>());
	private DMStickerCanvasView stickerView;
	private StickerItem currentSticker;
	private List<StickerCallBack> listeners;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, and
	 * every post in this class runs on it.
	 */
	private Handler handler = new Handler();
	private GPUImageView gpuImageView;
	public interface OnStickerChangedListener{
		void onStickerAdded(int stickerId);
		void onStickerRemoved(int stickerId);

		void onStickersMoved();

		void onStickersCleared();
	}
	public void setStickerManager(StickerManager stickerManager) {
		this.stickerManager = stickerManager;
	}

	public OnStickerChangedListener stickerChangedListener;

	public void setOnStickerChangedListener(OnStickerChangedListener stickerChangedListener) {
		this.stickerChangedListener = stickerChangedListener;
	}

	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);  
	}
	
	public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        initView(context);  
    } 
	
	public interface SlideViewListener{
		void onPrepared();
		void onStart();
		void onProgress(int allDuration, int allDurationWithLoop, int curIndex, int curTime, String curImgPath, float curSlideDuration, float progress);
		void onSlideChanged(int curIndex);
		void onSlideEnd(int index);
		void onStop();
	}
	
	SlideViewListener slideViewListener = null;
	
	public void setSlideViewListener(SlideViewListener listener){
		slideViewListener = listener;
	}
	
	/** initialize 
	 * */
	private void initView(final Context context) 
	{

		this.context= context.getApplicationContext();
		Log.i("SlideShow", "SlideView initView");
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    inflater.inflate(R.layout.view_slide, this, true);  
	    // The layout's sticker_view must be a GifStickerCanvasView, because this cast and the one
	    // in setStickerTime depend on it.
	    stickerView = (GifStickerCanvasView) findViewById(R.id.sticker_view);
		stickerView.startRender();
		stickerView.onShow();
		stickerView.setStickerCallBack(this);
		listeners = new ArrayList<>();
		gpuImageView = (GPUImageView) findViewById(R.id.gpuImageView);
		gpuImageView.setCleanBeforeDraw(false);
		// The player is built only after both child views are found, because its callbacks reach
		// into gpuImageView and the sticker canvas.
		player = new SlidePlayer(this.context, resourceList);
		player.setPlayerCallback(new SlidePlayer.PlayerCallback() {
			
			@Override
			public void onRender() {
				// requestRender is posted rather than called, so it runs on the handler's thread
				// whichever thread the player reports from.
				handler.post(new Runnable() {

					@Override
					public void run() {
						if(gpuImageView != null){
							gpuImageView.requestRender();
						}
					}
				});
			}
			
			@Override
			public void onProgress(int allDuration, int allDurationWithLoop, int curIndex,
					int curTime, String curImgPath, float curSlideDuration, float progress) {
				if(slideViewListener != null){
					slideViewListener.onProgress(allDuration, allDurationWithLoop, curIndex, curTime, curImgPath, curSlideDuration, progress);			
				}
				
			}
			
			@Override
			public void onPrepared() {
				if(slideViewListener != null){
					slideViewListener.onPrepared();
				}
				
			}
			
			@Override
			public void onStop() {
				if(slideViewListener != null){
					slideViewListener.onStop();
				}
				
			}
			
			@Override
			public void onTimeChanged(float curTime) {
				updateStickerVisibility(curTime);
			}
			
			@Override
			public void onTimeUpdate(int time) {
			}
			
			@Override
			public void onSlideChanged(int curIndex) {
				if(slideViewListener != null){
					slideViewListener.onSlideChanged(curIndex);
				}

				// The slide index, not a time value, is what gets passed on to setStickerTime.
				setStickerTime(curIndex);
			}
			
			@Override
			public void onSlideEnd(int curIndex) {
				if(slideViewListener != null){
					slideViewListener.onSlideEnd(curIndex);
				}
				
			}
			
			@Override
			public void onStart() {
				if(slideViewListener != null){
					slideViewListener.onStart();
				}
				
			}
			
			@Override
			public void onFrameReady(Bitmap b) {
				// Called directly, not posted: the frame is only stored here, and drawing is left
				// to the separate onRender callback.
				gpuImageView.setImageWithOutRender(b);
			}
			
			@Override
			public void onFilterChanged(final MatrixUtils filter) {
				// Posted like onRender; the filter parameter is final so the Runnable can capture
				// it.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(gpuImageView != null){
							gpuImageView.setFilterNotRecycle(filter);
						}	
					}
				});	
			}
		});	
	}

	/**
	 * The cast requires stickerView to still be a GifStickerCanvasView when the Runnable runs,
	 * including after setSfcView_faces has replaced it.
	 */
	private void setStickerTime(final int time){
		handler.post(new Runnable() {
			@Override
			public void run() {
				((GifStickerCanvasView)stickerView).setTime(time);
			}
		});

	}

	/** Shows the stickers whose time range contains the given time and hides the others. */
	private void updateStickerVisibility(final float time){
		// The manager is checked on the caller's thread, but the loop itself runs later on the
		// handler's thread.
		if(stickerManager != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					int count = stickerManager.getCount();
					if(count > 0 && stickerManager != null && stickerView != null){
						// For example, with three stickers and time 4.0, each sticker id is shown
						// or hidden according to its own isShownAt(4.0) result.
						for(int i=0;i<count;i++){
							StickerData sticker = stickerManager.getSticker(i);
							if(sticker.isShownAt(time)){
								stickerView.showSticker(sticker.id);
							}else{
								stickerView.hideSticker(sticker.id);
							}
						}
						// A single invalidate after the loop redraws once for all the visibility
						// changes.
						stickerView.invalidate();
					}
				}
			});

		}

	}

	StickerManager stickerManager;

	/**
	 * Each registered callback hears onStickerStart, while the change listener is told that
	 * stickers were cleared.
	 */
	@Override
	public void onStickerStart() {
		if(listeners!=null)
		{
			for (StickerCallBack l : listeners) 
			{
				l.onStickerStart();
			}
		}
		if(this.stickerChangedListener!= null)
			stickerChangedListener.onStickersCleared();
	}

	@Override
	public void onStickerSelected(StickerItem currentItem) {
		// Only records the selection; no listener is notified.
		currentSticker = currentItem;
	}

	@Override
	public void onStickerCleared() {
		currentSticker = null;
		if(listeners!=null)
		{
			for (StickerCallBack l : listeners) 
			{
				l.onStickerCleared();
			}
		}
	}

	@Override
	public void onStickerMove() {
		if(this.stickerChangedListener!= null)
			stickerChangedListener.onStickersMoved();	

	}

	private List<Bitmap> bmList = new ArrayList<Bitmap>();

	@Override
	public void onStickerDelete() {
		// When nothing is selected, -1 stays as the id and is still reported through
		// onStickerRemoved.
		int stickerId = -1;
		if(currentSticker != null && stickerView != null)
		{
			stickerId = currentSticker.id;
			stickerView.removeCurSticker();
			Bitmap bm = currentSticker.getBitmap();
			// The comparison is by reference, so only a bitmap held in bmList is removed and
			// recycled, and the loop stops at the first match.
			for(int i=0;i<bmList.size();i++)
			{
				if(bm == bmList.get(i))
				{
					bmList.remove(bm);
					bm.recycle();
					break;
				}
			}
			currentSticker = null;
		}

		// This runs even if no sticker was removed, so listeners must handle the -1 id.
		if(this.stickerChangedListener!= null)
			stickerChangedListener.onStickerRemoved(stickerId);
		if(listeners!=null)
		{
			for (StickerCallBack l : listeners) 
			{
				l.onStickerDelete();
			}
		}


	}

	@Override
	public void onStickerCreated(StickerItem sticker) {
		currentSticker = sticker;
		if(listeners!=null)
		{
			for (StickerCallBack l : listeners) 
			{
				l.onStickerCreated(sticker);
			}
		}
		// A null sticker is still forwarded to the callbacks above, but the change listener is
		// told only when there is an id to report.
		if(this.stickerChangedListener!= null&&sticker!=null)
			stickerChangedListener.onStickerAdded(sticker.id);
	}

	/**
	 * Each audio getter returns 0, null or (for volume) 1f when there is no player.
	 */
	public int getAudioDuration() {
		return player != null ? player.getAudioDuration() : 0;
	}

	public int getAudioEndTime() {
		return player != null ? player.getAudioEndTime() : 0;
	}

	public String getAudioPath() {
		return player != null ? player.getAudioPath() : null;
	}

	public int getAudioStartTime() {
		return player != null ? player.getAudioStartTime() : 0;
	}

	public int getAudioTotalDuration() {
		return player != null ? player.getAudioTotalDuration() : 0;
	}

	public float getAudioVolume() {
		return player != null ? player.getAudioVolume() : 1f;
	}

	public Bitmap getCurBitmap() {
		// There is no null check here; it relies on gpuImageView having been found in the inflated
		// layout.
		return gpuImageView.getImage();
	}

	public int getCurPlayTimeMs() {
		return player != null ? player.getCurPlayTimeMs() : 0;
	}

	public VideoImageRes getCurImageRes(){
		return player != null ? player.getCurImageRes() : null;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	public Bitmap getResultSticker() {
		return stickerView != null ? stickerView.getResultBitmap() : null;
	}

	public DMStickerCanvasView getSfcView_faces() {
		return stickerView;
	}

	public int getStickerCount() {
		return stickerView != null ? stickerView.getStickersCount() : 0;
	}

	public void setCurPlayTimeMs(int paramInt) {
		if(player != null){
			player.setCurPlayTimeMs(paramInt);	
		}
	}

	public void setAudioStartTime(int time) {
		if(player != null){
			player.setAudioStartTime(time);	
		}
	}

	public void setAudioVolume(final float volume) {
		if(player != null){
			player.setAudioVolume(volume);	
		}
	}

	public void setCurSelSticker(StickerItem item) {
		currentSticker = item;
	}

	public void setCycleAudio(boolean cycleAudio) {
		if(player != null){
			player.setCycleAudio(cycleAudio);	
		}
	}

	/**
	 * This setter does not call setStickerCallBack, startRender or onShow on the new canvas,
	 * unlike initView.
	 */
	public void setSfcView_faces(DMStickerCanvasView stickerView) {
		this.stickerView = stickerView;
	}

	public void setSpecialEffectShowManager(SpecialEffectShowManager specialEffectShowManager) {
		if(player != null){
			player.setSpecialEffectManager(specialEffectShowManager);	
		}
	}

	/**
	 * Like the other player setters, this does nothing when player is null.
	 */
	public void setSrcList(List<VideoImageRes> srcList) {
		if(player != null){
			player.setSrcList(srcList);	
		}
	}

	public void setTheme(SlideTheme theme) {
		if(player != null){
			player.setTheme(theme);	
		}
	}
	
}
