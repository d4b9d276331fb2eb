/*
 * Editing screen that turns the video and image items from the launching intent into an
 * InputOperator, plays them in a VideoImageShowView and offers tools through a VideoMainOpBar.
 * Saving asks the view for a capture, and both onCaptured and onCaptureFailed lead to startExport,
 * which builds convertParam and posts message 290 or 291 to ActivityHandler. The handler renders
 * stickers to files when needed and calls exportVideo, which adds GIF stickers, special effects,
 * finger particle tracks and filter helpers, releases the preview and opens VideoShareActivity for
 * request 0x0102. The exporting flag stops a second export until onActivityResult or onResume
 * clears it, and pendingResume makes onResume rebind the operator after the share screen returns.
 * Back navigation first closes the topmost tool panel and only then offers an exit dialog.
 */
package com.weldalin.rythmapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import video.editor.core.operator.InputOperator;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.cynefen.slideshow.save.VideoGif;
import com.cynefen.slideshow.sticker.GifSticker;
import com.cynefen.videoeditor.resouce.InputRes;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.ToolAdapter;
import com.weldalin.rythmapp.application.RhythmApplication;
import com.weldalin.rythmapp.util.ExitDialog;
import com.weldalin.rythmapp.util.ImageFileUtils;
import com.weldalin.rythmapp.util.ToastCompat;
import com.weldalin.rythmapp.widget.opbar.NormalOpBar;
import com.weldalin.rythmapp.widget.opbar.VideoMainOpBar;
import com.weldalin.rythmapp.widget2.StickerOpBar3;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.aurona.slideshow.save.VideoConvertParam;
import org.photoart.lib.video.service.BMVideoMediaItem;
import org.nordavia.lib.media.DMMediaItemRes;
import org.nordavia.lib.service.DMImageMediaItem;
import org.nordavia.lib.sticker.core.StickerBaseRes;
import org.nordavia.lib.sticker.export.ExportedSticker;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicFingerManager;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.lib.filter.gpu.video.ICapture;
import org.cynefen.slideshow.activity.SlideshowConfig;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.cynefen.slideshow.filter.effect.SpecialEffectShowManager;
import org.cynefen.slideshow.sticker.StickerData;
import org.cynefen.slideshow.sticker.StickerManager;
import org.cynefen.slideshow.trans.TransitionRegistry;

/**
 * Also acts as the ICapture callback for the preview view, so a save request comes back here as
 * either a bitmap or a failure.
 */
public class VideoMainActivity extends BaseActivity implements ICapture {

	@Override
	protected String getInterstitialAdId() {
		return "video_main_act";
	}

	@Override
	protected String getBackAdId() {
		return "video_main_act";
	}

	private VideoImageShowView videoShowView;
	private RelativeLayout rootLayout;
	private VideoMainOpBar opBar;
	private FrameLayout fullToolLayout;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Read from the "video_and_image" intent extra in initView and turned into InputRes entries by
	 * buildEditorResources.
	 */
	private List<DMMediaItemRes> mediaItems;
	/**
	 * Built by buildEditorResources and bound to the preview; onDestroy releases it and sets it to
	 * null, and onResume creates an empty one if it is missing.
	 */
	private InputOperator inputOperator = null;
	private ImageView previewImage;
	/**
	 * Receives the delayed export messages 290, 291 and 292 posted by startExport.
	 */
	private Handler handler = new ActivityHandler(this);
	/**
	 * Rebuilt by startExport unless stickerLocked is set and an earlier param exists; exportVideo
	 * then fills in the sticker, effect and track lists before handing it to the share screen.
	 */
	private VideoConvertParam convertParam;
	/**
	 * Set at the start of exportVideo and cleared when request 0x0102 returns or on the pending
	 * resume, so repeated save taps start only one share activity.
	 */
	private boolean exporting = false;
	/**
	 * Set when exportVideo releases the preview; the next onResume uses it to reset state and
	 * rebind the operator.
	 */
	boolean pendingResume;

	@Override
	protected void initState(Bundle savedInstanceState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentAndInit(R.layout.activity_video_main, savedInstanceState);

		RhythmApplication raapplication = (RhythmApplication) getApplication();

		// Clears finger tracks left in the shared manager, because exportVideo later copies every
		// track it holds.
		MagicFingerManager fingerManager = MagicFingerManager.getInstance();

		if (fingerManager != null) {
			fingerManager.clear();
			
		}

	}

	@Override
	protected void onDestroy() {
		// Tears down the preview first, then releases the operator and deletes the files in
		// SlideshowConfig.tempDir before the op bar frees its effects.
		if (videoShowView != null) {
			videoShowView.destroy();
		}
		if (inputOperator != null) {
			inputOperator.release();
			inputOperator = null;
		}

		clearTempFiles();
		if (opBar != null) {
			opBar.releaseEffects();
		}
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoShowView != null && videoShowView.isPlaying()) {
			videoShowView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only runs after exportVideo has released the preview for the share screen, not on every
		// resume.
		if (pendingResume) {
			pendingResume = false;

			exporting = false;
			if (previewImage != null
					&& previewImage.getVisibility() == View.VISIBLE) {
				previewImage.setVisibility(View.GONE);
			}

			if (inputOperator == null) {
				inputOperator = new InputOperator();
			}

			// An operator that was just created here has no items, so it is not bound; otherwise
			// it is rebound 50 ms later.
			if (inputOperator.getCount() > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (videoShowView != null) {
							bindInputOperator();
						}
					}
				}, 50);
			}

		}
	}

	@Override
	public void onCaptureFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startExport();
			}
		});
	}

	/**
	 * Expects convertParam to be built by startExport already; a null items list leaves gifList
	 * null, and stickers that are not GifSticker are left out of gifList.
	 */
	private void exportVideo(List<ExportedSticker> items) {
		if (exporting)
			return;
		exporting = true;
		if (items != null && videoShowView != null
				&& videoShowView.getStickerManager() != null) {
			convertParam.gifList = new ArrayList<VideoGif>();
			for (int i = 0; i < items.size(); ++i) {
				ExportedSticker item = items
						.get(i);
				if (item != null) {
					StickerData stickerData = videoShowView.getStickerManager().findById(
							item.id);

					if (stickerData.res instanceof GifSticker){
						VideoGif videoGif = new VideoGif();
						videoGif.path = ((GifSticker) stickerData.res).getGifPath();
						videoGif.gifInfo = ((GifSticker) stickerData.res).getGifInfo();

						// Ratios are fractions of the whole timeline, e.g. startRatio 0.25 with
						// totalDuration 8000 gives a startTime of 2000.
						videoGif.startTime = stickerData.startRatio * convertParam.totalDuration;
						videoGif.endTime = stickerData.endRatio * convertParam.totalDuration;

						// A sticker that reaches the end takes totalDuration itself rather than
						// the product of ratio and duration.
						if (stickerData.endRatio == 1.0f) {
							videoGif.endTime = convertParam.totalDuration;
						}

						int width = stickerData.res.getWidth();
						int height = stickerData.res.getHeight();
						// Corners in the sticker's own pixel space with y pointing down, ordered
						// bottom-left (0,h), bottom-right (w,h), top-left (0,0) and top-right
						// (w,0).
						float[] looks = new float[8];
						looks[0] = 0;
						looks[1] = height;
						looks[2] = width;
						looks[3] = height;
						looks[4] = 0;
						looks[5] = 0;
						looks[6] = width;
						looks[7] = 0;
						// Maps the corners in place into face-view coordinates using the sticker's
						// current transform.
						stickerData.res.matrix.mapPoints(looks);

						// convert the mapped corners to normalized device coordinates (-1..1, y up)
						for (int k = 0; k < 8; ) {
							// Example with a 720 by 720 view: x 540 becomes 0.75, then 0.5; y 180
							// becomes 0.25, then -0.5, and the negation gives 0.5 because device y
							// points up.
							looks[k] = (looks[k] / videoShowView.getSfcView_faces().getWidth());
							looks[k] = looks[k] * 2.0f - 1.0f;
							k++;
							looks[k] = (looks[k] / videoShowView.getSfcView_faces().getHeight());
							looks[k] = -(looks[k] * 2.0f - 1.0f);
							k++;
						}

						videoGif.vertices = looks;

						convertParam.gifList.add(videoGif);
					}
				}
			}
		} else {
			convertParam.gifList = null;
		}

		// Each effect is copied and its filter cleared, so the export gets the effect resources
		// without the filter objects the preview uses.
		SpecialEffectShowManager specialEffectShowManager = videoShowView
				.getSpecialEffectShowManager();
		if (specialEffectShowManager != null) {
			int count = specialEffectShowManager.getCount();
			if (count > 0) {
				ArrayList<SpecialEffectRes> specialEffectResArrayList = new ArrayList<SpecialEffectRes>();
				for (int i = 0; i < count; ++i) {
					SpecialEffectRes specialEffectRes = specialEffectShowManager
							.getEffect(i).copyRes();
					specialEffectRes.setFilter(null);
					specialEffectResArrayList.add(specialEffectRes);
				}
				convertParam.effectList = specialEffectResArrayList;

			} else {
				convertParam.effectList = null;
			}
		} else {
			convertParam.effectList = null;
		}

		// Reset first so tracks from an earlier export are not reused when the manager now holds
		// none.
		convertParam.particleTracks = null;
		MagicFingerManager magicFingerManager = MagicFingerManager.getInstance();
		if (magicFingerManager != null) {
			ArrayList<ParticleTrack> fingerTracks = magicFingerManager.getTracks();
			if (fingerTracks != null && fingerTracks.size() > 0) {
				ArrayList<ParticleTrack> copyTracks = new ArrayList<ParticleTrack>(fingerTracks.size());
				for (ParticleTrack track : fingerTracks) {
					// Tracks are copied one by one, and copies that come back null are dropped.
					ParticleTrack newTrack = track.copy();
					if (newTrack != null) {
						copyTracks.add(newTrack);
					}
				}
				convertParam.particleTracks = copyTracks;
			}
		}

		// filterHelpers is only overwritten when the op bar has some, so otherwise the value
		// already in convertParam stays.
		if (opBar != null && opBar.getFunctionFilterHelpers()!=null){
			convertParam.filterHelpers = opBar.getFunctionFilterHelpers();
		}
		Intent intent = new Intent(VideoMainActivity.this,
				VideoShareActivity.class);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Bundle bundle = new Bundle();
		bundle.putParcelable("param", convertParam);
		intent.putExtras(bundle);
		intent.putExtra("isSaved", false);
		RhythmApplication.enabled = false;

		// Releasing the preview before leaving is paired with pendingResume so onResume can rebind
		// the operator on return.
		if (videoShowView != null) {
			pendingResume = true;
			videoShowView.release();

			
			System.gc();
		}

		// The same request code is checked in onActivityResult to clear exporting.
		startActivityForResult(intent, 0x0102);

	}

	/**
	 * A null or recycled bitmap is ignored, so no export starts from this call; otherwise the
	 * frame covers the preview while exporting.
	 */
	@Override
	public void onCaptured(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (previewImage != null) {
						previewImage.setImageBitmap(bitmap);
						previewImage.setVisibility(View.VISIBLE);
					}

					startExport();
				}
			});
		}
	}

	/**
	 * Deletes only plain files directly inside the temp directory and leaves subdirectories; a
	 * missing directory is created instead, and any exception is only printed.
	 */
	public void clearTempFiles() {
		try {
			File dir = new File(SlideshowConfig.tempDir);
			if (dir.exists()) {
				File[] tempFiles = dir.listFiles();
				for (int i = 0; i < tempFiles.length; ++i)
					if (tempFiles[i].isFile()) {
						String fileName = tempFiles[i].getPath();
						File f = new File(fileName);
						f.delete();
					}
			} else {
				dir.mkdirs();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 305 from the share screen closes this screen too; any other result returns
		// to editing with exporting cleared.
		if (requestCode == 0x0102) {
			exporting = false;
			if (resultCode == 305) {
				finish();
			}
		}
		// Result of the GIF library opened from the op bar's add button with code 0x201; the
		// sticker bar is refreshed whether or not a sticker came back.
		if (requestCode == 0x0201) {
			if (resultCode == RESULT_OK && data != null) {
				addStickerFromIntent(data);
			}
			if (opBar != null){
				opBar.refreshStickerOpBar();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!removeTopOpBar()){
			new ExitDialog(new ExitDialog.OnConfirmListener() {
				@Override
				public void onConfirm() {
					finish();
				}
			}, VideoMainActivity.this).show();
		}
	}

	/**
	 * Closes the newest panel in fullToolLayout, or else the newest child of rootLayout beyond its
	 * first one; a NormalOpBar is dismissed through its own method, other views are removed
	 * directly. Returns false when nothing was closed.
	 */
	private boolean removeTopOpBar() {
		if (fullToolLayout != null && fullToolLayout.getChildCount() > 0){
			View child = fullToolLayout.getChildAt(fullToolLayout.getChildCount() - 1);
			if (child instanceof NormalOpBar) {
				((NormalOpBar) child).dismiss();
			}else {
				fullToolLayout.removeViewAt(fullToolLayout.getChildCount() - 1);
			}
			return true;
		}else {
			if (rootLayout != null && rootLayout.getChildCount() > 1) {
				View child = rootLayout.getChildAt(rootLayout.getChildCount() - 1);
				if (child instanceof NormalOpBar) {
					((NormalOpBar) child).dismiss();
				}else {
					rootLayout.removeViewAt(rootLayout.getChildCount() - 1);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void initView() {
		screenHeight = DensityUtil.getScreenHeight(this);
		screenWidth = DensityUtil.getScreenWidth(this);
		Intent intent = getIntent();
		if (intent != null) {
			mediaItems = intent
					.getParcelableArrayListExtra("video_and_image");
			// Only finishes here; buildEditorResources still runs and reports the failure with its
			// own toast.
			if (mediaItems == null) {
				finishWithoutAd();
			}
		}

		buildEditorResources();
		bindInputOperator();
		// Posted so the view has been measured; the container is sized from its width alone before
		// playback starts.
		videoShowView.post(new Runnable() {
			@Override
			public void run() {
				videoShowView.setContainerWidthAndHeight(videoShowView
						.getWidth());
				if (videoShowView != null && !videoShowView.isPlaying()) {
					videoShowView.play();
				}
			}
		});
		initOpBar();
	}

	private void initOpBar() {
		opBar = new VideoMainOpBar(this);
		opBar.setVideoInfo(videoShowView);
		opBar.setFullTool(fullToolLayout);
		// Passes the paths of the GIF stickers already placed in mode 3 as "used"; the set
		// collapses duplicate paths.
		opBar.setAddClickListener(new StickerOpBar3.StickAddListener() {
			@Override
			public void onAddClicked() {
				Postcard postcard = ARouter.getInstance().build("/lib/gif_library_activity");
				if (videoShowView != null) {
					StickerManager stickerManager = videoShowView.getStickerManager();
					if (stickerManager != null) {
						int count = stickerManager.getCount(3);
						Set<String> ids = new HashSet<>();
						for (int i = 0; i < count; i++) {
							StickerData stickerData = stickerManager.getSticker(i, 3);
							StickerBaseRes stickerBaseRes = stickerData.res;
							if (stickerBaseRes instanceof GifSticker) {
								ids.add(((GifSticker) stickerBaseRes).getGifPath());
							}
						}
						postcard.withCharSequenceArray("used", ids.toArray(new String[ids.size()]));
					}
				}
				postcard.navigation(VideoMainActivity.this, 0x201);
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (rootLayout != null){
			rootLayout.addView(opBar, layoutParams);
		}

		// After 1000 ms picks a starting tool from the FUNCTION extra; a missing or unknown value
		// leaves the op bar as it is.
		opBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				String start_function = getIntent().getStringExtra(FUNCTION);
				if (TextUtils.equals(start_function, FUNCTION_FILTER)) {
					opBar.setDefaultFunction(ToolAdapter.ToolType.FILTER);
				} else if (TextUtils.equals(start_function, FUNCTION_MAGIC)) {
					opBar.setDefaultFunction(ToolAdapter.ToolType.MAGIC);
				} else if (TextUtils.equals(start_function, FUNCTION_FINGER)) {
					opBar.setDefaultFunction(ToolAdapter.ToolType.FINGER);
				} else if (TextUtils.equals(start_function, FUNCTION_MUSIC)) {
					opBar.setDefaultFunction(ToolAdapter.ToolType.MUSIC);
				}
			}
		}, 1000);

		try {
			// An absent or wrong-typed "func" extra is caught, so a bad value never stops setup.
			ToolAdapter.ToolType func = (ToolAdapter.ToolType) getIntent().getSerializableExtra("func");
			opBar.postMenuSelection(func);
		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Intent extra key and its accepted values, read by initOpBar to open a tool at start.
	 */
	public static final String FUNCTION = "extra_function";
	public static final String FUNCTION_FILTER = "function_filter";
	public static final String FUNCTION_MAGIC = "function_magic";
	public static final String FUNCTION_FINGER = "function_finger";
	public static final String FUNCTION_MUSIC = "function_music";

	private void bindInputOperator() {
		if (videoShowView != null) {
			videoShowView.setInputOperator(inputOperator);
		}
	}

	/**
	 * Needs a "filePath" extra; "fileType" defaults to 0. The new sticker goes in mode 3 starting
	 * at ratio 0, and stickerLocked is cleared so the next export rebuilds the param and renders
	 * the stickers again.
	 */
	private void addStickerFromIntent(Intent data) {
		int type = data.getIntExtra("fileType", 0);
		String elementId = data.getStringExtra("filePath");

		if (elementId == null)
			return;

		int selectMode = 3;

		StickerBaseRes stickerBaseRes = videoShowView.createSticker(
				type, elementId);

		StickerManager manager = videoShowView.getStickerManager();
		if (manager != null && stickerBaseRes != null) {
			stickerLocked = false;
			StickerData stickerData = new StickerData();
			stickerData.id = stickerBaseRes.id;
			stickerData.res = stickerBaseRes;
			stickerData.type = selectMode;
			stickerData.startRatio = 0.0f;
			manager.add(stickerData);
		}
	}

	/**
	 * Videos become type 0 inputs that play in full from 0 to their duration, fitted with a
	 * blurred black background of radius 16; images become type 1 inputs lasting 1000 ms base with
	 * a zoom from 1.0 to 1.05 and an offset moving to -0.025 on both axes.
	 */
	private void buildEditorResources() {
		if (mediaItems != null && mediaItems.size() > 0) {
			TransitionRegistry.init(getApplicationContext());
			Random random = new Random(System.currentTimeMillis());
			List<InputRes> inputResouces = new ArrayList<InputRes>();
			for (DMMediaItemRes mediaItem : mediaItems) {
				if (mediaItem != null) {
					InputRes item = null;
					if (mediaItem instanceof BMVideoMediaItem) {
						item = new InputRes();
						item.path = mediaItem.getPath();
						item.type = 0;
						item.startMs = 0;
						item.durationMs = ((BMVideoMediaItem) mediaItem)
								.getDuration();
						item.videoWidth = ((BMVideoMediaItem) mediaItem)
								.getVideoWidth();
						item.videoHeight = ((BMVideoMediaItem) mediaItem)
								.getVideoHeight();
						item.rotation = ((BMVideoMediaItem) mediaItem)
								.getRotation();
						item.endMs = ((BMVideoMediaItem) mediaItem)
								.getDuration();

						item.frameRate = ((BMVideoMediaItem) mediaItem)
								.getFrameRate();

						item.setFilterRes(null);
						item.setAudioEnabled(true);
						item.fitType = 1;
						item.blurBackground = true;
						item.backgroundColor = Color.BLACK;
						item.blurRadius = 16;
						item.videoItem = (BMVideoMediaItem) mediaItem;
					} else {
						item = new InputRes();
						item.type = 1;
						item.setImageItem((DMImageMediaItem) mediaItem);
						item.baseDuration = 1000;
						item.setStartScale(1.0f);
						item.setStartOffset(new PointF(0.0f, 0.0f));
						item.setEndScale(1.05f);
						item.setEndOffset(new PointF(-0.024999976f, -0.024999976f));
						item.setFilterRes(null);
					}

					inputResouces.add(item);
				}
			}


			boolean canUse = true;
			inputOperator = new InputOperator(inputResouces);
			// Thumbnail edge is a quarter of the screen width minus 40, e.g. (1080 - 40) / 4 =
			// 260.
			inputOperator.setThumbnailSize((DensityUtil.getScreenWidth(this) - 40) / 4);
			inputOperator.setOutputSize(720, 720);

			// If no item is valid, the screen shows a load error and finishes.
			canUse = inputOperator.getValidCount() > 0;
			if (!canUse) {
				ToastCompat.showText(this, R.string.video_load_failed,
						Toast.LENGTH_LONG);
				finishWithoutAd();
			}
		} else {
			ToastCompat.showText(this, R.string.video_load_failed,
					Toast.LENGTH_LONG);
			finishWithoutAd();
		}
	}

	private boolean stickerLocked = false;
	List<ExportedSticker> stickerResList;

	/**
	 * Needs an operator with inputs and a timeline of at least 1000 ms; otherwise it only shows a
	 * toast and nothing is exported.
	 */
	private void startExport() {

		if (inputOperator == null || inputOperator.getCount() <= 0) {
			ToastCompat.showToast(this, "No Input Video or Image!",
					Toast.LENGTH_LONG);
			return;
		}

		if (videoShowView != null)
			videoShowView.pause();
		if (videoShowView != null && videoShowView.getTotalTimeMs() >= 1000) {
			if (stickerLocked == false || convertParam == null) {
				convertParam = videoShowView.getOutputParam();
				convertParam.procMode = 4;
				convertParam.audioPath = null;
				convertParam.audioStart = 0;
				// A null file aborts before exporting is set, so the user can try again.
				File newFile = ImageFileUtils.createMediaFile(this, 3);
				if (newFile == null) {
					ToastCompat.showToast(this, "no sdcard", Toast.LENGTH_LONG);
					return;
				}
				String vPath = newFile.getAbsolutePath();

				convertParam.coverPath = null;
				convertParam.outputPath = vPath;

				ArrayList<InputRes> inputResArrayList = new ArrayList<InputRes>();
				// Refreshes the timeline before copying the non-null inputs, and each video input
				// (type 0) takes the preview's current volume.
				inputOperator.updateTimeline();
				Iterator<InputRes> inputIterator = inputOperator.getInputResList()
						.iterator();
				while (inputIterator.hasNext()) {
					InputRes cur = inputIterator.next();
					if (cur != null) {
						if (cur.type == 0) {
							if (videoShowView != null) {
								cur.volume = videoShowView.getVideoVolume();
							}
						}
						inputResArrayList.add(cur);
					}
				}

				convertParam.inputResList = inputResArrayList;
				convertParam.audioList = null;
				convertParam.tempDir = SlideshowConfig.tempDir;
				convertParam.frameRate = 25;
				convertParam.rotation = 0;
				convertParam.speed = 1;
			}

			// Stickers present and not locked means they must be rendered to files first (290);
			// otherwise export directly (291). Both run 50 ms later on the handler.
			if (videoShowView.getStickerCount() > 0 && !stickerLocked) {
				handler.sendEmptyMessageDelayed(290, 50);
			} else {
				handler.sendEmptyMessageDelayed(291, 50);
			}
		} else {
			ToastCompat.showToast(
					this,
					String.format(
							getResources()
									.getString(R.string.min_export_length), 1),
					Toast.LENGTH_LONG);
		}
	}

	// 290: render stickers to files and export, 291: export without stickers, 292: export with the stored stickers
	static class ActivityHandler extends Handler {
		WeakReference<VideoMainActivity> activityRef;

		public ActivityHandler(VideoMainActivity activity) {
			activityRef = new WeakReference<VideoMainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has been collected are ignored.
			VideoMainActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 290:
					// Temporary folder for rendered stickers: a hidden folder named after the app
					// under the external files directory. File.delete only removes an empty
					// directory, and mkdirs then makes sure the folder exists.
					String stickerPath = String.format("%s/.%s/tmp",
							activity.getExternalFilesDir(null).toString(), activity.getResources()
									.getString(R.string.app_name));
					File newFile = new File(stickerPath);
					try {
						if (newFile.exists()) {
							newFile.delete();
						}
						newFile.mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
						if (!newFile.exists()) {
							newFile.mkdirs();
						}
					}

					int containerWidth = activity.screenWidth;
					int containerHeight = activity.screenHeight;

					if (activity.videoShowView != null) {
						containerWidth = activity.videoShowView
								.getStickerContainerViewWidth();
						containerHeight = activity.videoShowView
								.getStickerContainerViewHeight();
					}

					// An unmeasured container falls back to a square the width of the screen.
					if (containerWidth <= 0 || containerHeight <= 0) {
						containerWidth = activity.screenWidth;
						containerHeight = activity.screenWidth;
					}
					// Stickers are rendered at the output width; the list is kept in
					// stickerResList so message 292 can export again with it.
					List<ExportedSticker> stickerResArrayList = activity.videoShowView
							.exportStickers(activity.getApplicationContext(), stickerPath,
									"video_sticker", containerWidth,
									containerHeight, activity.convertParam.width,
									null);

					activity.stickerResList = stickerResArrayList;
					activity.exportVideo(stickerResArrayList);
					break;
				case 291:
					activity.exportVideo(null);
					break;
				case 292:
					activity.exportVideo(activity.stickerResList);
					break;
				}

				
			}
		}
	};

	/**
	 * The first tap on the preview installs a new listener that replaces this one; after that each
	 * tap toggles play and pause.
	 */
	private View.OnClickListener showClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoShowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (videoShowView.isPlaying()) {
						videoShowView.pause();
					} else {
						videoShowView.play();
					}
				}
			});
		}
	};

	@Override
	protected void initListener() {
		videoShowView = (VideoImageShowView) findViewById(R.id.videoshowview);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		videoShowView.setOnClickListener(showClickListener);

		findViewById(R.id.actionbar_save_textview).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (videoShowView != null) {
								videoShowView.setiCapture(VideoMainActivity.this);
								// The result comes back through onCaptured or onCaptureFailed; an
								// exception here falls back to exporting without a preview frame.
								videoShowView.capture();
								videoShowView.capture();
								videoShowView.capture();
							}
						} catch (Exception ex) {
							startExport();
						}
					}
				});

		findViewById(R.id.actionbar_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same handling as the back key: close the top panel first, otherwise ask before
				// finishing.
				if (!removeTopOpBar()){
					new ExitDialog(new ExitDialog.OnConfirmListener() {
						@Override
						public void onConfirm() {
							finish();
						}
					}, VideoMainActivity.this).show();
				}
			}
		});

		fullToolLayout = (FrameLayout) findViewById(R.id.fl_fulltool);
		previewImage = (ImageView) findViewById(R.id.imageview_preview);
	}
}
