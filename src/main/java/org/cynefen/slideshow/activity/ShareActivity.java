/*
 * Saves a slideshow result through a background conversion service, shows its progress, and then
 * lets the user play, open, share or set the output as a ringtone. onCreate either shows a
 * finished file from the "uri" extra or calls startReverseSave. startReverseSave may first run a
 * VideoReverseTask, then initSave starts ConvertService 100 ms later. Service broadcasts reach
 * ConvertReceiver, which turns them into progressHandler messages, while convertWatchdog checks
 * every 2 s whether the service has stopped. The flags isSaving, isBackPressed, isExitingHome and
 * deleteOnDestroy are shared by the dialogs, the receiver, the watchdog and onDestroy, and the
 * finishing paths set result code 304 or 305 with an "isSaved" extra.
 */
package org.cynefen.slideshow.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynefen.mediautils.video.VideoReverseTask;
import com.cynefen.videoeditor.resouce.InputRes;

import java.io.File;
import java.util.List;

import org.aurona.slideshow.save.VideoConvertParam;
import org.nordavia.lib.activity.DMFragmentActivityTemplate;
import org.nordavia.lib.app.AppUtils;
import org.nordavia.lib.share.SharePackages;
import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.application.MVApplication;
import org.cynefen.slideshow.save.ConvertService;
import com.weldalin.rythmapp.util.EventTracker;
import org.cynefen.slideshow.utils.ToastUtils;
import org.cynefen.slideshow.utils.FileUriUtils;
import org.videoplus.musicvideo.slideshowtemp.R;

import pl.droidsonroids.gif.GifImageView;

public class ShareActivity extends DMFragmentActivityTemplate {
    /**
     * Exists only while a reverse pass is running: it is released and set to null on completion,
     * on error and in onDestroy, so the later callers check it for null before use.
     */
    VideoReverseTask reverseTask;
    TextView timeText;
    AlertDialog warningDialog;
    AlertDialog progressDialog;
    FrameLayout nativeAdFrame;

    int reverseMode = -1;
    long reverseStartMillis = 0;

    /**
     * Minimum gap between lastConvertTime and the start of a new reverse pass. A start that comes
     * sooner than 5000 ms after it is postponed by this same amount (see startReverse).
     */
    public final long timeoutMillis = 5 * 1000;
    boolean isReversing = false;
    boolean isReversePaused = false;
    private boolean isReverseDone = false;

    /**
     * Deferred start of the reverse task, posted on delayHandler by startReverse. It does nothing
     * when isReversePaused is set or the task has already been released, and onDestroy removes it
     * before releasing the task.
     */
    private Runnable reverseTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isReversePaused){
                if(reverseTask != null){
                    reverseTask.start();
                }
            }
        }
    };

    /**
     * Static, so the value carries over from one instance of the activity to the next. The initial
     * -5 lets the first reverse pass start at once. onComplete sets it 5000 ms in the past so the
     * next pass is not delayed, while onError sets it to now so a retry within 5 s waits.
     */
    public static long lastConvertTime = -5;

    private ImageView playImage;
    private GifImageView gifView;

    private int savedProgress = 0;

    private SeekBar timeSeekBar;

    /**
     * Read from the "param" extra in onCreate. It holds the source, the times, the output path,
     * the output type and the inputResList that initSave may edit for the reversed clip; the share
     * and click paths read outputType from it at click time.
     */
    private VideoConvertParam convertParam;

    /**
     * Registered by initSave and unregistered either when progress passes 100 or in onDestroy. It
     * is set back to null after unregistering, so the other path skips it.
     */
    private ConvertReceiver convertReceiver = null;

    /**
     * Output file path: the "uri" extra when the activity opens with a finished file, otherwise
     * convertParam.outputPath as copied in initSave. The share, open and ringtone code all act on
     * this path.
     */
    private String videoPath;

    /**
     * True from the start of a save until success, failure or a reverse error. The watchdog, the
     * dialog texts and actions, and the gif click all branch on it.
     */
    private boolean isSaving = false;

    private ViewGroup nativeAdGroup;

    // Hook called once the native layout views have been bound.
    protected void onNativeLayoutReady(){}

    private FrameLayout coverLayout;
    /**
     * Receives progress in msg.arg1: 0..100 from the reverse listener and the receiver, and 111 on
     * success. Any positive value closes the progress dialog, and values over 100 switch the
     * screen to its finished state. The handler is built on the thread that constructs the
     * activity, so onProgress calls from the reverse task are delivered there.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once a save is marked cancelled, progress messages that arrive late are dropped.
            if(isSaveCancelled){
                return;
            }
            int progressInt = msg.arg1;
            if (progressInt > 0) {
                dismissProcessDialog();
            }
            // Values above 100 signal that saving has finished.
            if (progressInt > 100) {
                // The intermediate reversed clip, written by startReverse to the output path plus
                // "reverse.mp4", is not needed once the final file is done.
                File file = new File(convertParam.outputPath + "reverse.mp4");
                if (file.exists()) {
                    file.delete();
                }
                progressText.setText("" + getResources().getString(R.string.video_save_finish));
                gifView.setImageResource(R.drawable.share_finish_bg);
                // Keeps the text after the last '/', so "a/b/clip.mp4" gives "clip.mp4". A path
                // with no '/' is used whole, because lastIndexOf returns -1 and the substring then
                // starts at 0.
                String showPatch = videoPath.substring(videoPath.lastIndexOf('/') + 1);
                ToastUtils.show(ShareActivity.this,getResources().getString(R.string.share_to) + " : " + getResources().getString(R.string.app_name) + "/\n" + showPatch, Toast.LENGTH_LONG);
                progressText.setVisibility(View.VISIBLE);
                // Subclass hook, called before the receiver and the service are torn down.
                ShareActivity.this.onSaveFinished();

                // Unregistered here so that later broadcasts are not handled. onDestroy then skips
                // it because the field is null.
                if (ShareActivity.this.convertReceiver != null) {
                    try {
                        ShareActivity.this.unregisterReceiver(ShareActivity.this.convertReceiver);
                        ShareActivity.this.convertReceiver = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stops the service if it is still listed as running after it has reported
                // success.
                if (ShareActivity.this.isConvertServiceRunning()) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                        ShareActivity.this.stopService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // At 100 or below only the percentage changes; for example 42 appends " : 42%" to
                // statusText.
                progressText.setText(statusText + " : " + progressInt + "%");
            }
            super.handleMessage(msg);
        }
    };
    /**
     * mainHandler carries the watchdog, the delayed service start and the player updates.
     * delayHandler carries only the postponed reverse start, so that callback can be removed on
     * its own.
     */
    Handler mainHandler = new Handler();
    Handler delayHandler = new Handler();
    private String statusText;
    private TextView progressText;
    private boolean isVideoOutput = false;

    /**
     * Set when the home exit dialog opens and cleared only in onCreate. It picks result code 305
     * over 304 in the receiver, in stopConvertAndExit and in the reverse error path, and it stops
     * the watchdog.
     */
    private boolean isExitingHome = false;

    /**
     * Set when the back dialog opens. It stops the watchdog and makes a stateInterrupted broadcast
     * finish the activity without a failure toast.
     */
    private boolean isBackPressed = false;

    /**
     * Read by progressHandler; the save paths reset it to false before a new save starts.
     */
    private boolean isSaveCancelled = false;
    /**
     * Restored from the saved instance state. It lets initSave treat a recreated activity as
     * finished when the output file still exists.
     */
    private boolean isAlreadySaved = false;
    /**
     * True when the activity opens with a "uri" extra. The share code then uses the video MIME
     * type and the video collection without looking at the output type.
     */
    private boolean isFromUri = false;
    /**
     * Set while the system write-settings screen is open, so onActivityResult can tell that the
     * returning result is that request.
     */
    private boolean awaitingWritePermission = false;
    private boolean isRhythm = false;
    /**
     * Checks every 2000 ms; startConvertService posts the first check. It stops rescheduling once
     * an exit dialog has opened or saving has ended. If the service is gone while isSaving is
     * still true, the save counts as failed: the partial file is deleted, result 304 is set with
     * isSaved false, and the activity finishes.
     */
    private Runnable convertWatchdog = new Runnable() {
        @Override
        public void run() {
            if (isExitingHome || isBackPressed) {
                return;
            }
            if (!isSaving) {
                return;
            }
            if (!isConvertServiceRunning()) {
                isSaving = false;
                // Output types 0, 3 and 4 are reported as video, all other types as audio.
                if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    ToastUtils.show(ShareActivity.this,getResources().getString(R.string.video_is_failure), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(ShareActivity.this,getResources().getString(R.string.audio_is_failure), Toast.LENGTH_LONG);
                }
                if (videoPath != null) {
                    try {
                        File file = new File(videoPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("isSaved", false);
                setResult(304, intent);
                finish();
            } else {
                mainHandler.postDelayed(convertWatchdog, 2000);
            }
        }
    };

    /**
     * Used by the back and exit dialogs while a save runs. If the service is running, this only
     * asks it to stop, and finishing then depends on ConvertReceiver's stateInterrupted branch. If
     * stopping throws, or the service is not running, it sets 304, or 305 after the exit dialog,
     * with isSaved false and finishes at once.
     */
    private void stopConvertAndExit() {
        if (isConvertServiceRunning()) {
            try {
                Intent intent = new Intent(this, ConvertService.class);
                stopService(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
                Intent cancelIntent = new Intent();
                cancelIntent.putExtra("isSaved", false);
                if (!isExitingHome) {
                    setResult(304, cancelIntent);
                } else {
                    setResult(305, cancelIntent);
                }
                finish();
            }
        } else {
            Intent cancelIntent = new Intent();
            cancelIntent.putExtra("isSaved", false);
            if (!isExitingHome) {
                setResult(304, cancelIntent);
            } else {
                setResult(305, cancelIntent);
            }
            finish();
        }
    }

    /**
     * Stays on from the service start until clearKeepScreenOn runs in the receiver's success or
     * error branch.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private boolean deleteOnDestroy = false;


    /**
     * Recycled and cleared in onDestroy if set.
     */
    Bitmap previewBitmap = null;


    /**
     * Shared by the "uri" start in onCreate and by initSave's already-saved branch. Unlike the
     * success path in progressHandler, it leaves the receiver and service alone, and only a
     * "rhythm" start adds the file to the media store here.
     */
    private void showSaveFinished() {
        progressText.setText("" + getResources().getString(R.string.video_save_finish));
        gifView.setImageResource(R.drawable.share_finish_bg);
        String showPatch = videoPath.substring(videoPath.lastIndexOf('/') + 1);
        ToastUtils.show(ShareActivity.this,getResources().getString(R.string.share_to) + " : " + getResources().getString(R.string.app_name) + "/\n" + showPatch, Toast.LENGTH_LONG);
        if(getIntent().getBooleanExtra("rhythm", false)){
            scanMediaFile(videoPath);
        }
    }

    /**
     * Opening this dialog sets isBackPressed, which stops the watchdog, even if the user then
     * answers "no". If a save is in progress when the dialog opens, deleteOnDestroy is set, so
     * onDestroy removes the output file unless the save then succeeds.
     */
    private void showBackDialog() {
        // Key and click callers are already on the UI thread, so runOnUiThread runs this dismissal
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProcessDialog();
            }
        });
        isBackPressed = true;

        if (isSaving) {
            deleteOnDestroy = true;
        }
        final View dialogView = View.inflate(ShareActivity.this, R.layout.dialog_exit_view, null);
        final AlertDialog backDialog = new AlertDialog.Builder(ShareActivity.this).create();
        TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
        // The prompt wording depends on whether a save is still running.
        dialogText.setText(isSaving ? R.string.is_saving_are_you_back : R.string.are_you_back);
        dialogView.findViewById(R.id.view_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSaving) {
                    stopConvertAndExit();
                } else {
                    Intent intent = new Intent();
                    // Reports isSaved false when the dialog was first opened during a save, since
                    // onDestroy will then delete the output. A later success clears
                    // deleteOnDestroy, and the result becomes true again.
                    intent.putExtra("isSaved", deleteOnDestroy ? false : true);
                    setResult(304, intent);
                    EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "shareback");
                    finish();
                }
                backDialog.dismiss();

            }
        });
        dialogView.findViewById(R.id.view_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDialog.dismiss();
            }
        });
        backDialog.setCancelable(true);
        backDialog.setCanceledOnTouchOutside(true);
        Window window = backDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Returns early when the activity is already finishing, so no dialog is shown on a closing
        // window.
        if (isFinishing()) {
            return;
        }
        backDialog.show();
        // The custom view is set after show, because AlertDialog installs its own layout when
        // first shown and would replace a view set before that.
        backDialog.setContentView(dialogView);
    }

    /**
     * Builds an InputRes for a clip by reading its size, duration and rotation with
     * MediaMetadataRetriever and shrinking it to fit qualityValue. It returns null when the file
     * is missing or when width, height or duration reads as zero. The clip is used whole, from 0
     * to its duration.
     */
    private InputRes createInputRes(String path, int qualityValue) {
        File objFile = new File(path);
        if (!objFile.exists()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        //获取视频/音频时长
        final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        //获取视频宽高
        final String videoWidthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        final String videoHeightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        int videoWidth = 0;
        int videoHeight = 0;
        int videoDuration = 0;
        int videoRotation = 0;
        if (!TextUtils.isEmpty(videoWidthStr)) {
            videoWidth = Integer.parseInt(videoWidthStr);
        }
        if (!TextUtils.isEmpty(videoHeightStr)) {
            videoHeight = Integer.parseInt(videoHeightStr);
        }
        if (!TextUtils.isEmpty(duration)) {
            videoDuration = Integer.parseInt(duration);
        }
        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (!TextUtils.isEmpty(rotationStr)) {
            videoRotation = Integer.parseInt(rotationStr);
        }
        // Brings the rotation into 0..360; for example -90 becomes 270.
        while (videoRotation < 0) {
            videoRotation += 360;
        }
        while (videoRotation > 360) {
            videoRotation -= 360;
        }
        // Released once all the metadata has been read.
        try {
            retriever.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A zero means the value was missing, so the clip cannot be sized or timed.
        if (videoHeight == 0 || videoWidth == 0 || videoDuration == 0) {
            return null;
        }

        int afterVideoWidth = videoWidth;
        int afterVideoHeight = videoHeight;
        // Scale down to the quality limit, keeping the aspect ratio and even dimensions.
        if (videoWidth > qualityValue || videoHeight > qualityValue) {
            // For 90 or 270 the stored frame is sideways, so width and height are swapped before
            // comparing. For example, 1920x1080 at 90 degrees with qualityValue 720 ends as 406
            // wide by 720 high.
            if (videoRotation == 90 || videoRotation == 270) {
                int swap = videoWidth;
                videoWidth = videoHeight;
                videoHeight = swap;
            }
            // Landscape example, 1920x1080 with qualityValue 720: width 720, height 720*1080/1920
            // = 405, bumped to the even 406.
            if (videoWidth > videoHeight) {
                afterVideoWidth = qualityValue;
                afterVideoHeight = (int) ((qualityValue * videoHeight * 1.0f) / videoWidth);
                if ((afterVideoHeight % 2) != 0) {
                    afterVideoHeight++;
                }
            } else if (videoWidth < videoHeight) {
                // Portrait mirrors the landscape case with the roles swapped, so 1080x1920 at 720
                // gives 406x720.
                afterVideoHeight = qualityValue;
                afterVideoWidth = (int) ((qualityValue * videoWidth * 1.0f) / videoHeight);
                if ((afterVideoWidth % 2) != 0) {
                    afterVideoWidth++;
                }
            } else {
                // Square clips take qualityValue on both sides.
                afterVideoWidth = qualityValue;
                afterVideoHeight = qualityValue;
                if ((afterVideoHeight % 2) != 0) {
                    afterVideoHeight++;
                }
            }
        }


        // startMs 0 with endMs equal to durationMs selects the whole clip.
        InputRes inputRe = new InputRes();
        inputRe.path = path;
        inputRe.startMs = 0;
        inputRe.rotation = videoRotation;

        inputRe.videoWidth = afterVideoWidth;
        inputRe.videoHeight = afterVideoHeight;
        inputRe.durationMs = videoDuration;
        inputRe.endMs = videoDuration;
        inputRe.type = 0;

        return inputRe;
    }

    /**
     * Listens only for ConvertService.convertAction. From API 33 the receiver is registered as not
     * exported, so broadcasts from other apps do not reach it.
     */
    private void registerConvertReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        convertReceiver = new ConvertReceiver();
        intentFilter.addAction(ConvertService.convertAction);
        if (Build.VERSION.SDK_INT >= 33) {
            ShareActivity.this.registerReceiver(convertReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ShareActivity.this.registerReceiver(convertReceiver, intentFilter);
        }
    }

    /**
     * Entry point for a new save from onCreate. It shows the progress text, the cover and the
     * dialog, then either saves directly or runs the reverse pass first, whose completion calls
     * initSave. The "reverStyle" extra chooses between the two, and -1 means no reverse.
     */
    private void startReverseSave() {
        Intent intent = getIntent();
        int reverseQualityValue = intent.getIntExtra("reverseQualityValue", -1);
        int reverseStyle = intent.getIntExtra("reverStyle", -1);

        isSaveCancelled = false;
        // Without "param" initSave shows the error and finishes.
        if (convertParam == null) {
            initSave();
            return;
        }
        if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
            statusText = getResources().getString(R.string.video_saveing);
            progressText.setText(statusText + " : 0%");
        } else {
            statusText = getResources().getString(R.string.audio_saveing);
            progressText.setText(statusText + " : 0%");
        }
        // While coverLayout is visible, taps on it show a saving toast until the save ends.
        coverLayout.setVisibility(View.VISIBLE);
        isSaving = true;

        showProcessDialog();
        if (reverseStyle == -1) {
            /////如果不需要反转就直接进行保存操作
            initSave();
        } else {
            /////首先进行视频反转得到中间视频
            startReverse(reverseQualityValue);
        }
    }

    /**
     * Runs after the optional reverse pass. With a reverse quality set, it puts the reversed clip
     * into inputResList: style 0 replaces the first input, style 1 puts it before the others, and
     * any other style appends it. It then shows the finished state for an existing saved file or
     * starts the service 100 ms later, and it registers the receiver in every case that reaches
     * the end.
     */
    private void initSave() {
        Log.d("SlideShow", "initSave: timess");
        int reverseQualityValue = getIntent().getIntExtra("reverseQualityValue", -1);
        int reverseStyle = getIntent().getIntExtra("reverStyle", -1);
        if (reverseQualityValue != -1) {
            if (reverseStyle == 0) {
                InputRes revereInputRes = createInputRes(convertParam.outputPath + "reverse.mp4", reverseQualityValue);
                convertParam.inputResList.set(0, revereInputRes);
            } else if (reverseStyle == 1) {
                InputRes revereInputRes = createInputRes(convertParam.outputPath + "reverse.mp4", reverseQualityValue);
                convertParam.inputResList.add(0, revereInputRes);
            } else {
                InputRes revereInputRes = createInputRes(convertParam.outputPath + "reverse.mp4", reverseQualityValue);
                convertParam.inputResList.add(revereInputRes);
            }
        }
        if (convertParam == null) {
            ToastUtils.show(ShareActivity.this,"video param is nulll", Toast.LENGTH_LONG);
            finish();
        } else {
            if (convertParam.outputType == 1 || convertParam.outputType == 2) {
                findViewById(R.id.instagram_imageview).setSelected(true);
            }
            videoPath = convertParam.outputPath;
            // A file counts as saved only if the extra or the restored flag says so and the output
            // file still exists on disk.
            boolean isSaved = getIntent().getBooleanExtra("isSaved", false);
            if (isAlreadySaved) {
                isSaved = true;
            }
            if (isSaved) {
                try {

                    File file = new File(convertParam.outputPath);
                    if (file.exists()) {

                    } else {
                        isSaved = false;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    isSaved = false;
                }
            }
            if (!isSaved) {
                isSaveCancelled = false;
                if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    statusText = getResources().getString(R.string.video_saveing);
                    progressText.setText(statusText + " : 0%");
                } else {
                    statusText = getResources().getString(R.string.audio_saveing);
                    progressText.setText(statusText + " : 0%");
                }
                coverLayout.setVisibility(View.VISIBLE);
                isSaving = true;
                // startConvertService runs 100 ms later on mainHandler, and it also posts the
                // first watchdog check.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConvertService();
                    }
                }, 100);
            } else {
                isSaving = false;
                coverLayout.setVisibility(View.INVISIBLE);
                isSaveCancelled = false;
                dismissProcessDialog();
                showSaveFinished();
                progressText.setVisibility(View.VISIBLE);
            }
        }

        // Registered here rather than in onCreate, so a start with only a "uri" extra registers no
        // receiver.
        registerConvertReceiver();
    }

    /**
     * Matches the service by its full class name in the running services list.
     */
    private boolean isConvertServiceRunning() {
        return isServiceRunning(this, "org.cynefen.slideshow.save.ConvertService");
    }

    /**
     * Mutes the player before pausing. On any player error the player is released and nulled, so
     * later calls find no player.
     */
    private void pauseAudio(){
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0, 0);
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Restores the full volume that pauseAudio set to zero, then starts playback without looping.
     */
    private void resumeAudio(){
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Does nothing while saving, without a path, or when the file is gone; failures to open are
     * ignored.
     */
    private void openSavedVideo() {
        if (isSaving) {
            return;
        }
        if (videoPath == null) {
            return;
        }
        File file = new File(videoPath);
        if (file.exists()) {
        } else {
            return;
        }
        try {
            openVideoWith(getFileUri(file));
        } catch (Exception e) {
        }
    }

    /**
     * Sends ACTION_SEND with no target package, so any app that handles the type may take it. The
     * MIME type is video/mp4 for a "uri" start or a video output type, otherwise audio/mp3 or
     * audio/wav depending on convertParam.isMp3.
     */
    private void shareUri(Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setPackage(null);
        String title = "Share Video";
        if (!isFromUri) {
            if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                share.setType("video/mp4");
            } else {
                share.setType(convertParam.isMp3 ? "audio/mp3" : "audio/wav");
                title = "Share Audio";
            }
        } else {
            share.setType("video/mp4");
        }
        share.putExtra(Intent.EXTRA_TITLE, title);
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
        startActivity(share);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Creates a VideoReverseTask that writes the reversed part of convertParam.source, between
     * startTime and endTime, to outputPath plus "reverse.mp4" at qualityValue. Completion leads to
     * initSave, while errors end both the save and the activity.
     */
    private void startReverse(int qualityValue) {
        reverseMode = -1;

        reverseTask = new VideoReverseTask(
                this,
                convertParam.source,
                convertParam.outputPath + "reverse.mp4",
                convertParam.startTime,
                convertParam.endTime,
                true,
                qualityValue
        );
        reverseTask.setListener(new VideoReverseTask.ReverseListener() {
            @Override
            public void onComplete() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moved 5000 ms into the past so that a reverse started straight after
                        // this one is not postponed.
                        lastConvertTime = System.currentTimeMillis() - 5 * 1000;

                        isReverseDone = true;
                        isReversing = false;

                        if (reverseTask != null) {
                            reverseTask.release();
                            reverseTask = null;
                        }

                        // Hands over to the normal save, which inserts the reversed clip into the
                        // inputs.
                        initSave();
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                statusText = getResources().getString(R.string.video_saveing);
                Message message = new Message();
                // Reversing covers the first half of the overall progress.
                float combineProg = progress / 100.0f;
                // Reverse progress of 60 gives 0.6 * 50 = 30 on the combined bar, and 100 gives
                // 50.
                int actualProg = (int) (combineProg * 50f);
                message.arg1 = actualProg;
                progressHandler.sendMessage(message);
            }

            @Override
            public void onError(final int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set to now so that a reverse started within 5000 ms of this error is
                        // postponed.
                        lastConvertTime = System.currentTimeMillis();

                        // Error code 1, and codes 2 or 3, each get their own message; any other
                        // code gets the generic one.
                        if (code == 1) {
                            ToastUtils.show(ShareActivity.this, "The video is destroyed!", Toast.LENGTH_SHORT);
                        } else if (code == 2 || code == 3) {
                            ToastUtils.show(ShareActivity.this, "Not Support Video Format, temporarily!", Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.show(ShareActivity.this, "Reverse Failure!", Toast.LENGTH_SHORT);
                        }

                        isReverseDone = false;
                        isReversing = false;

                        if (reverseTask != null) {
                            reverseTask.release();
                            reverseTask = null;
                        }

                        isSaving = false;
                        dismissProcessDialog();
                        coverLayout.setVisibility(View.INVISIBLE);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("isSaved", false);
                        setResult(isExitingHome ? 305 : 304, resultIntent);
                        // finish only requests the close, so the rest of this block still runs and
                        // removes the output file.
                        finish();

                        if (!TextUtils.isEmpty(convertParam.outputPath)) {
                            try {
                                File file = new File(convertParam.outputPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        // The flags and start time are set before the task can start, so callbacks see isReversing
        // as true.
        isReverseDone = false;
        isReversing = true;
        isReversePaused = false;
        reverseStartMillis = System.currentTimeMillis();

        // A conversion that ran too recently delays the start of the reverse task.
        if ((System.currentTimeMillis() - lastConvertTime) < timeoutMillis) {
            // Example: an error at t = 0 and a new reverse at t = 2000 ms. Since 2000 < 5000,
            // lastConvertTime becomes 2000 and the task starts at 7000 ms, unless onDestroy
            // removes the callback first.
            lastConvertTime = System.currentTimeMillis();
            delayHandler.removeCallbacks(reverseTimeoutRunnable);
            delayHandler.postDelayed(reverseTimeoutRunnable, timeoutMillis);
        } else {
            // Far enough from the last conversion, so the task starts now.
            reverseTask.start();
        }
    }

    private void scanMediaFile(String filePath) { // Scans the saved file into the media store
        try {
            // Null MIME types let the scanner infer the type from the file extension; scan errors
            // are ignored.
            MediaScannerConnection.scanFile(
                    getApplicationContext(),
                    new String[]{
                            filePath
                    },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String arg0, Uri arg1) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (convertParam != null) {
                                        if (convertParam.outputType == 0  || convertParam.outputType == 3 || convertParam.outputType == 4) {

                                        } else {

                                        }
                                    }
                                }
                            });
                        }
                    });

        } catch (Exception e) {

        }
    }

    /**
     * Polls the player every 100 ms while it plays, moving the seek bar and the time label. Each
     * run schedules a fresh instance only while more than 100 ms remain; near the end it clears
     * the play button and seeks to the end. With 5000 ms of audio, a position of 4950 stops the
     * loop. A paused player ends the loop without rescheduling.
     */
    class PlaybackProgressTask implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        int pos = mediaPlayer.getCurrentPosition();
                        if ((pos + 100) < audioDurationMs) {
                            mainHandler.postDelayed(new PlaybackProgressTask(), 100);
                            timeSeekBar.setProgress(pos);
                            // Formats minutes and seconds; for example 83500 ms gives 01:23.
                            timeText.setText(String.format("%02d:%02d",
                                    pos / 1000 / 60,
                                    pos / 1000 % 60));
                        } else {
                            playImage.setSelected(false);
                            seekAudio(audioDurationMs);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Also updates the time label to the new position.
     */
    private void seekAudio(int pos) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(pos);

                timeText.setText(String.format("%02d:%02d",
                        pos / 1000 / 60,
                        pos / 1000 % 60));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only while the user drags the seek bar, so the setProgress calls from
     * PlaybackProgressTask do not seek the player back.
     */
    private boolean userSeeking = false;


    /**
     * Offered instead of Instagram sharing for audio outputs. The checked option becomes a
     * RingtoneManager type and goes to requestWriteSettings. When neither ringtone nor
     * notification is checked, including when nothing is checked, the alarm type is used.
     */
    private void showRingtoneDialog() {
        if (isFinishing()) {
            return;
        }

        final Dialog dlg = new Dialog(this, R.style.ShareDialogTheme);
        final View view = View.inflate(ShareActivity.this, R.layout.dialog_ringtone_setting, null);
        dlg.setContentView(view);
        final RadioGroup group = (RadioGroup) view.findViewById(R.id.rg_ringtone);
        // Highlights the checked option in the accent colour and resets the other two.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((RadioButton) view.findViewById(R.id.rb_ringtone)).setTextColor(getResources().getColor(R.color.colorMenuText));
                ((RadioButton) view.findViewById(R.id.rb_notification)).setTextColor(getResources().getColor(R.color.colorMenuText));
                ((RadioButton) view.findViewById(R.id.rb_alarm)).setTextColor(getResources().getColor(R.color.colorMenuText));
                ((RadioButton) view.findViewById(checkedId)).setTextColor(getResources().getColor(R.color.theme_assistant_color));
            }
        });

        view.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        view.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = group.getCheckedRadioButtonId();

                int ringtoneType = -1;
                if (checkedId == R.id.rb_ringtone) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                } else if (checkedId == R.id.rb_notification) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                } else {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }

                ShareActivity.this.requestWriteSettings(ShareActivity.this, ringtoneType);

                dlg.dismiss();
            }
        });
        if (isFinishing()) {
            return;
        }
        dlg.show();

        // Size and background are applied after show: 300 by 260 dp, converted to pixels for this
        // screen.
        final Window window = dlg.getWindow();

        window.setBackgroundDrawableResource(R.drawable.radius_bg2);
        final WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.CENTER;
        lp.width = DensityUtil.dip2px(this, 300f);
        lp.height = DensityUtil.dip2px(this, 260f);
        dlg.getWindow().setAttributes(lp);
    }

    /**
     * First tries an existing media store Uri for videoPath and flags it for the chosen type.
     * Without one, it inserts a new audio row with the file's size and name and a duration of
     * endTime minus startTime (2000 and 17000 give 15000), flagged only for that type. Either Uri
     * becomes the system default for the type; a null Uri shows the failure toast.
     */
    private void setRingtone(int ringtoneType) {
        Uri ringtoneUri = FileUriUtils.getUri(this, videoPath);

        if (ringtoneUri != null) {
            ContentValues values = new ContentValues(1);
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    break;

                case RingtoneManager.TYPE_ALARM:
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    break;
            }
            getContentResolver().update(ringtoneUri, values, null, null);
        } else {
            File filepath = new File(videoPath);

            long length = filepath.length();
            String name = filepath.getName();
            String mimeType = "audio/mpeg";
            String artist = getResources().getText(R.string.app_name) + "";
            boolean isRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
            boolean isNotification = ringtoneType == RingtoneManager.TYPE_NOTIFICATION;
            boolean isAlarm = ringtoneType == RingtoneManager.TYPE_ALARM;
            int duration = convertParam.endTime - convertParam.startTime;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, videoPath);
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.SIZE, length);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
            values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filepath.getAbsolutePath());

            ringtoneUri = getContentResolver().insert(uri, values);
        }

        if (ringtoneUri == null) {
            ToastUtils.show(this, "Set failed!", Toast.LENGTH_SHORT);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
            ToastUtils.show(this, "Set success!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * From Android 6.0, setting a default ringtone needs the write-settings grant. Without it, the
     * system settings screen opens with the ringtone type as request code, and onActivityResult
     * finishes the job; with it, setRingtone runs at once.
     */
    private void requestWriteSettings(Activity activity, final int ringtoneType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                awaitingWritePermission = true;
                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(writeSettingsIntent, ringtoneType);
            } else {
                setRingtone(ringtoneType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the share intents arrive here too; the flag limits the ringtone handling to
        // the return from the settings screen.
        if (awaitingWritePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            awaitingWritePermission = false;
            if (Settings.System.canWrite(this)) {
                // The request code carries the ringtone type.
                setRingtone(requestCode);
            } else {
                ToastUtils.showRes(ShareActivity.this, R.string.permission__never_askagain, Toast.LENGTH_SHORT);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works like shareUri but targets one package and starts for a result with share_req_code.
     */
    private void shareToPackage(String packageName, Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setPackage(packageName);
        String title = "Share Video";
        if (!isFromUri) {
            if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                share.setType("video/mp4");
            } else {
                share.setType(convertParam.isMp3 ? "audio/mp3" : "audio/wav");
                title = "Share Audio";
            }
        } else {
            share.setType("video/mp4");
        }
        share.putExtra(Intent.EXTRA_TITLE, title);
        share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name));
        startActivityForResult(share, share_req_code);
    }

    /**
     * Duration in ms reported by the player and set by prepareAudioPlayer. It is the seek bar
     * maximum and the point where PlaybackProgressTask stops.
     */
    private int audioDurationMs = 0;

    private MediaPlayer mediaPlayer = null;

    /**
     * Shows a small player for audio outputs. The play button toggles its selected state together
     * with pause or resume and starts the progress polling, and closing the dialog releases the
     * player. prepareAudioPlayer runs only after the seek bar and label are found, because it
     * writes to both.
     */
    private void showAudioPlayDialog() {
        final Dialog dlg = new Dialog(ShareActivity.this, R.style.ShareDialogTheme);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.layout_audio_play_dialog, null);
        dlg.setContentView(contentView);
        String showPatch = videoPath.substring(videoPath.lastIndexOf('/') + 1);
        String text = getResources().getString(R.string.share_to) + " : " + getResources().getString(R.string.app_name) + "/\n" + showPatch;
        TextView audioPathTxt = (TextView) contentView.findViewById(R.id.audioPath);
        audioPathTxt.setText(text);
        playImage = (ImageView) contentView.findViewById(R.id.audio_paly_img);

        timeSeekBar = (SeekBar) contentView.findViewById(R.id.timeSeekBar);
        timeText = (TextView) contentView.findViewById(R.id.curTimeView);

        contentView.findViewById(R.id.audio_paly_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playImage.isSelected()) {
                            playImage.setSelected(false);
                            pauseAudio();
                        } else {
                            playImage.setSelected(true);
                            resumeAudio();
                            // The first poll runs after 100 ms, and each poll reschedules the next
                            // one.
                            mainHandler.postDelayed(new PlaybackProgressTask(), 100);
                        }
                    }
                });
            }
        });

        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (userSeeking) {
                    seekAudio(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
            }
        });

        // Dismissing the dialog in any way stops and releases the player, so a new dialog creates
        // a fresh one.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //停止播放
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

            }
        });

        prepareAudioPlayer();

        if (isFinishing()) {
            return;
        }
        dlg.show();

        final Window window = dlg.getWindow();

        window.setBackgroundDrawableResource(R.drawable.radius_bg2);
        final WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.CENTER;
        // 300 by 170 dp, converted to pixels for this screen.
        lp.width = DensityUtil.dip2px(ShareActivity.this, 300f);
        lp.height = DensityUtil.dip2px(ShareActivity.this, 170f);
        dlg.getWindow().setAttributes(lp);
    }

    /**
     * Grants read permission on the Uri so the chosen viewer can open a FileProvider content Uri;
     * a failure to start is only logged.
     */
    private void openVideoWith(Uri uri) {
        if (uri != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "video/*");
                startActivity(Intent.createChooser(intent, "open video with:"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Passes convertParam as the "param" extra, with the extras class loader set to
     * VideoConvertParam's so the parcel can be read back. The watchdog is posted first and is due
     * 2000 ms later. From Android 8.0 the service starts as a foreground service.
     */
    private void startConvertService() {
        mainHandler.postDelayed(convertWatchdog, 2000);

        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
        intent.setExtrasClassLoader(VideoConvertParam.class.getClassLoader());
        intent.putExtra("param", convertParam);

        keepScreenOn();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, this.getPackageName() + ".libfileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }


    /**
     * Replaces any earlier player with one created from convertParam.outputPath parsed as a Uri.
     * If create returns null, the getDuration call throws and the catch handles it. On completion,
     * the seek bar, button and label go back to the start 100 ms later.
     */
    public void prepareAudioPlayer() {
        try {
            if (mediaPlayer != null) {
                //停止播放
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(ShareActivity.this, Uri.parse(convertParam.outputPath));
            audioDurationMs = mediaPlayer.getDuration();
            mediaPlayer.setVolume(1.0f, 1.0f);

            // The seek bar spans the whole duration, and the label starts by showing the total
            // length.
            timeSeekBar.setMax(audioDurationMs);
            timeText.setText(String.format("%02d:%02d",
                    audioDurationMs / 1000 / 60,
                    audioDurationMs / 1000 % 60));

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeSeekBar.setProgress(0);
                            playImage.setSelected(false);
                            seekAudio(0);
                        }
                    }, 100);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (mediaPlayer != null) {
                    //停止播放
                    mediaPlayer.release();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }


    /**
     * Wires the buttons and finds the views used during saving. It runs in onCreate before the
     * intent extras are read, so the listeners read convertParam and the flags only when clicked.
     */
    public void bindViews() {
        findViewById(R.id.share_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();
            }
        });
        // The home button ignores a click that comes within 1000 ms of the last accepted one, or
        // of the listener's creation.
        findViewById(R.id.ly_video_share_top_home).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onHomeButton();
            }
        });
        findViewById(R.id.share_instagram).setOnClickListener(new ShareInstagramListener());
        findViewById(R.id.share_facebook).setOnClickListener(new ShareFacebookListener());
        findViewById(R.id.share_whatsapp).setOnClickListener(new ShareWhatsappListener());
        findViewById(R.id.share_email).setOnClickListener(new ShareEmailListener());
        findViewById(R.id.share_more).setOnClickListener(new ShareMoreListener());

        nativeAdFrame = (FrameLayout) findViewById(R.id.native_layout);

        // Sets the width to 85% of the screen; for example 1080 px gives 918.
        findViewById(R.id.share_to_bg_line).getLayoutParams().width = (int) (DensityUtil.getScreenWidth(this) * 0.85f);
        nativeAdGroup = (ViewGroup) findViewById(R.id.native_layout);

        // Subclasses can fill the native layout here, once both fields point to it.
        onNativeLayoutReady();

        coverLayout = (FrameLayout) findViewById(R.id.share_cover);
        coverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saving toast says video for "uri" starts and video output types, and audio
                // otherwise.
                if (isFromUri || convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    ToastUtils.show(ShareActivity.this,getResources().getString(R.string.video_is_saving), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(ShareActivity.this,getResources().getString(R.string.audio_is_saving), Toast.LENGTH_LONG);
                }
            }
        });
        gifView = (GifImageView) findViewById(R.id.share_gif);

        coverLayout.setVisibility(View.INVISIBLE);

        progressText = (TextView) findViewById(R.id.txt_video_save_progress);
        progressText.setText(getResources().getString(R.string.video_save_finish));
        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a save, or without param, only a "uri" start can open the file.
                if (convertParam == null || isSaving) {
                    if (isFromUri) {
                        openSavedVideo();
                    }
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Audio output types open the built-in player; all other types open the
                        // video with an external app.
                        if (convertParam.outputType == 1 || convertParam.outputType == 2) {
                            showAudioPlayDialog();
                        } else {
                            openSavedVideo();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the confirm dialog instead of reaching super, and no key is reported
        // as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes both dialog fields when the activity pauses, so neither stays attached to a
        // hidden window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the app-wide MVApplication.videoSaved flag, which the receiver's success branch
        // sets, so a recreated activity can skip the save when the file still exists.
        if (outState != null) {
            outState.putBoolean("isAlreadySaved", MVApplication.videoSaved);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Inserts a media store row for the file: into the video collection for rhythm, "uri" or
     * video-type outputs, and into the audio collection otherwise. It then shares that Uri with
     * any app. If the insert returns no Uri, the file is scanned and the scanner's Uri is shared
     * instead.
     */
    private class ShareMoreListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "share_more");
            if (videoPath == null) {
                return;
            }
            final File file = new File(videoPath);
            if (file.exists()) {
            } else {
                return;
            }
            try {
                Uri uri = null;
                if (isRhythm || isFromUri || convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                Log.e("tag", uri != null ? uri.toString() : "null");
                if (uri != null) {
                    shareUri(uri);
                } else {
                    try {
                        MediaScannerConnection.scanFile(
                                getApplicationContext(),
                                new String[]{
                                        videoPath
                                },
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String arg0, Uri uri) {
                                        if (uri != null) {
                                            Log.e("tag", uri.toString() + "  2");
                                            shareUri(uri);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private class ShareInstagramListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "share_instagram");
            // Audio output types turn this button into the ringtone setting dialog instead of a
            // share.
            if (convertParam != null && (convertParam.outputType == 1 || convertParam.outputType == 2)) {
                showRingtoneDialog();
            } else {
                if (ShareActivity.this.isVideoOutput) {
                    shareToApp(SharePackages.PACKAGE_INSTAGRAM_VIDEO);
                } else {
                    shareToApp(SharePackages.PACKAGE_INSTAGRAM);
                }
            }
        }
    }

    private class ShareFacebookListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "share_facebook");
            if (ShareActivity.this.isVideoOutput) {
                shareToApp(SharePackages.PACKAGE_INSTAGRAM);
            } else {
                shareToApp(SharePackages.PACKAGE_FACEBOOK);
            }

        }
    }

    private class ShareWhatsappListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "share_whatsapp");
            shareToApp(SharePackages.PACKAGE_WHATSAPP);
        }
    }

    /**
     * With isVideoOutput set, this opens a chooser for ACTION_SEND with a file Uri and a subject.
     * Otherwise the email package must be installed, and shareToApp handles the share.
     */
    private class ShareEmailListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "share_email");
            if (ShareActivity.this.isVideoOutput) {
                Intent i = new Intent(Intent.ACTION_SEND);
                if (isFromUri || convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    i.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
                    i.putExtra(Intent.EXTRA_TEXT, "Video create by " + getResources().getString(R.string.app_name));
                } else {
                    i.putExtra(Intent.EXTRA_SUBJECT, "Share Audio");
                    i.putExtra(Intent.EXTRA_TEXT, "Audio create by " + getResources().getString(R.string.app_name));
                }
                Uri uri = Uri.fromFile(new File(videoPath));
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.setType("plain/text");
                startActivityForResult(Intent.createChooser(i, "share"), share_req_code);
            } else {
                String packageContent = SharePackages.PACKAGE_EMAIL;
                boolean isInstalled = AppUtils.isAppInstalled(ShareActivity.this, packageContent);
                if (!isInstalled) {
                    ToastUtils.show(ShareActivity.this, getResources().getString(R.string.warning_no_installed), Toast.LENGTH_LONG);
                    return;
                }
                shareToApp(SharePackages.PACKAGE_EMAIL);
            }

        }

    }

    /**
     * Request code for the share intents that are started for a result.
     */
    private final static int share_req_code = 10001;

    /**
     * Requests up to Integer.MAX_VALUE entries; a null or empty list counts as not running.
     */
    public boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || !(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().toString().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Opened by the home button. It sets isExitingHome before showing, so the flag stays set even
     * if the user answers no. Answering yes during a save stops the service through
     * stopConvertAndExit; otherwise the activity finishes with "share_home" and "isSaved" both
     * true.
     */
    protected void showExitDialog() {
        isExitingHome = true;
        final View dialogView = View.inflate(ShareActivity.this, R.layout.dialog_exit_view, null);
        final AlertDialog exitDialog = new AlertDialog.Builder(ShareActivity.this).create();
        TextView dialogText = (TextView) dialogView.findViewById(R.id.dialog_text);
        dialogText.setText(isSaving ? R.string.is_saving_are_you_quite : R.string.are_you_back);
        dialogView.findViewById(R.id.view_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSaving) {
                    stopConvertAndExit();
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("share_home", true);
                    resultIntent.putExtra("isSaved", true);
                    // isExitingHome was set when this dialog opened, so this branch sets 305.
                    if (isExitingHome) {
                        setResult(305, resultIntent);
                    } else {
                        setResult(304, resultIntent);
                    }
                    exitDialog.dismiss();
                    EventTracker.logEvent(ShareActivity.this, "ShareActivity", "ShareActivity", "sharehome");
                    ShareActivity.this.finish();
                }
                exitDialog.dismiss();

            }
        });
        dialogView.findViewById(R.id.view_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        exitDialog.setCancelable(true);
        exitDialog.setCanceledOnTouchOutside(true);
        Window window = exitDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        if (ShareActivity.this.isFinishing()) {
            return;
        }
        exitDialog.show();
        exitDialog.setContentView(dialogView);
    }

    /**
     * Can be overridden; by default it opens the exit dialog.
     */
    protected void onHomeButton() {
        showExitDialog();
    }

    /**
     * Resets the exit flags, binds the views, then reads the "uri", "param" and "rhythm" extras. A
     * non-empty "uri" means the file already exists, so only the finished state is shown;
     * otherwise the save starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, which comes after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share_video);
        initActivityStyle(1);

        isAlreadySaved = false;
        isExitingHome = false;
        isBackPressed = false;
        deleteOnDestroy = false;

        if (savedInstanceState != null) {
            // A restored true lets initSave skip the save if the file is still there.
            isAlreadySaved = savedInstanceState.getBoolean("isAlreadySaved", false);
        }
        bindViews();
        videoPath = getIntent().getStringExtra("uri");
        convertParam = getIntent().getParcelableExtra("param");
        isRhythm = getIntent().getBooleanExtra("rhythm", false);
        if (TextUtils.isEmpty(videoPath)) {
            startReverseSave();
        } else {
            isFromUri = true;
            dismissProcessDialog();
            showSaveFinished();
        }

        // A rhythm start calls the finished hook at once, whichever branch ran above.
        if(isRhythm){
            onSaveFinished();
        }
    }

    /**
     * Removes the output only when a back dialog was opened during a save that did not succeed.
     * It also releases the reverse task, the player, unregisters the receiver and stops the
     * service. The watchdog callback is removed last.
     */
    @Override
    protected void onDestroy() {
        dismissProcessDialog();
        // The postponed reverse start is removed before the task is released, so it cannot start a
        // released task.
        delayHandler.removeCallbacks(reverseTimeoutRunnable);
        if (reverseTask != null) {
            reverseTask.release();
            reverseTask = null;
        }
        if (previewBitmap != null) {
            if (!previewBitmap.isRecycled()) {
                previewBitmap.recycle();
            }
            previewBitmap = null;
        }
        if (deleteOnDestroy) {
            deleteOnDestroy = false;
            if (videoPath != null) {
                try {
                    File file = new File(videoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            if (convertReceiver != null) {
                ShareActivity.this.unregisterReceiver(ShareActivity.this.convertReceiver);
                convertReceiver = null;
            }
            if (isConvertServiceRunning()) {
                Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                ShareActivity.this.stopService(intent);
            }
        } catch (Throwable e) {

        }

        super.onDestroy();
        if(mainHandler != null){
            // Removes any pending watchdog check so it cannot run after the activity is gone.
            mainHandler.removeCallbacks(convertWatchdog);
        }
    }

    /**
     * Drops clicks that come closer than intervalMillis to the last accepted click. lastClickTime
     * starts at construction, so a first click within 1000 ms of the listener being built is
     * dropped too. Example: built at 0 with clicks at 400 and 1200 ms; the first is dropped, the
     * second runs and moves the mark to 1200, so the next click is accepted only at 2200 ms or
     * later.
     */
    abstract static class ThrottledClickListener implements View.OnClickListener {

        private final int intervalMillis = 1_000;

        private boolean firstClick = true;

        private long lastClickTime = System.currentTimeMillis();

        public abstract void onThrottledClick(View v);

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            boolean isFirst = firstClick;
            long delta = currentTime - lastClickTime;
            if (isFirst) {
                if (delta >= intervalMillis) {
                    lastClickTime = currentTime;
                    onThrottledClick(v);
                }
                firstClick = false;
            } else {
                if (delta >= intervalMillis) {
                    lastClickTime = currentTime;
                    onThrottledClick(v);
                }
            }
        }
    }

    /**
     * Shares videoPath with one package after checking for a non-empty name, an existing file and
     * an installed app; only the last check shows a toast. A service that is still running is
     * stopped first. It inserts a media store row and shares its Uri, and falls back to a media
     * scan when the insert returns none.
     */
    public void shareToApp(final String packageContent) {
        if (packageContent != null && packageContent.length() > 0) {
            if (videoPath == null) {
                return;
            }
            final File file = new File(videoPath);
            if (file.exists()) {
            } else {
                return;
            }
            boolean isInstalled = AppUtils.isAppInstalled(this, packageContent);
            if (!isInstalled) {
                ToastUtils.show(ShareActivity.this, getResources().getString(R.string.warning_no_installed), Toast.LENGTH_LONG);
                return;
            }

            if (isConvertServiceRunning()) {
                try {
                    Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                    ShareActivity.this.stopService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Uri uri = null;
                // isRhythm, a "uri" extra, or output types 0, 3 and 4, go to the video
                // collection. Everything else is treated as audio.
                if (isRhythm || isFromUri || convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                    ContentValues value = new ContentValues(1);
                    value.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value);
                } else {
                    ContentValues value = new ContentValues(1);
                    value.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, value);
                }
                if (uri != null) {
                    shareToPackage(packageContent, uri);
                } else {
                    try {
                        MediaScannerConnection.scanFile(
                                getApplicationContext(),
                                new String[]{
                                        videoPath
                                },
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String arg0, Uri arg1) {
                                        // A scan that returns no Uri shares nothing.
                                        if (arg1 != null) {
                                            shareToPackage(packageContent, arg1);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Empty hook, run when a save completes in progressHandler and immediately for rhythm starts
     * in onCreate.
     */
    protected void onSaveFinished() {

    }

    /**
     * Turns ConvertService broadcasts into screen updates based on their "state" extra. Progress
     * is clamped and forwarded to progressHandler, success completes the save, the error states
     * delete the output and finish, and an interruption finishes with the matching result.
     */
    public class ConvertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra("state", -1);
            int step = 0;
            if (state == ConvertService.stateProgress) {
                step = intent.getIntExtra("step", 0);
                // Clamped to 0..99 so that a progress broadcast alone never triggers the finished
                // branch, which needs a value over 100. With a reverse pass, step 60 becomes 0.6 *
                // 50 + 50 = 80.
                if(step < 0){
                    step = 0;
                }
                if (step >= 100) {
                    step = 99;
                }
                // After a reverse pass, conversion covers the second half of the progress.
                if (getIntent().getIntExtra("reverseQualityValue", -1) != -1) {
                    float combineProg = step / 100.0f;
                    int actualProg = (int) (combineProg * 50f);
                    actualProg = actualProg + 50;
                    step = actualProg;
                }
                Message message = new Message();
                message.arg1 = step;
                progressHandler.sendMessage(message);

            } else if (state == ConvertService.stateSuccess) {
                Log.i("Test", "ConvertService.INTENT_RECEIVER_STATE_FINISHED !");
                //完成
                if (!isSaving) {
                    return;
                }
                isSaving = false;
                // Clearing deleteOnDestroy here means a back dialog opened during the save no
                // longer removes the file.
                deleteOnDestroy = false;
                scanMediaFile(videoPath);
                MVApplication.videoSaved = true;
                coverLayout.setVisibility(View.INVISIBLE);

                Message message = new Message();
                // 111 is over 100, so progressHandler shows the finished state.
                message.arg1 = 111;
                progressHandler.sendMessage(message);

                clearKeepScreenOn();
            } else if (state == ConvertService.stateError
                    || state == ConvertService.stateNoVideoTrack
                    || state == ConvertService.stateAborted
                    || state == ConvertService.stateUnsupportedFormat
                    || state == ConvertService.stateSaved) {
                // Each state has its own message, except stateError, which shows no toast.
                if (state == ConvertService.stateNoVideoTrack) {
                    ToastUtils.show(ShareActivity.this,getResources().getString(R.string.select_video_destroy), Toast.LENGTH_LONG);
                } else if (state == ConvertService.stateAborted || state == ConvertService.stateUnsupportedFormat) {
                    ToastUtils.show(ShareActivity.this,ShareActivity.this.getResources().getString(R.string.select_audio_destroy), Toast.LENGTH_LONG);
                } else if (state == ConvertService.stateSaved) {
                    ToastUtils.show(ShareActivity.this,ShareActivity.this.getResources().getString(R.string.select_audio_no_decodec), Toast.LENGTH_LONG);
                }
                if (videoPath != null) {
                    try {
                        File file = new File(videoPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                isSaving = false;
                clearKeepScreenOn();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("isSaved", false);
                if (isExitingHome) {
                    ShareActivity.this.setResult(305, resultIntent);
                } else {
                    ShareActivity.this.setResult(304, resultIntent);
                }
                finish();
            } else if (state == ConvertService.stateInterrupted) {
                // When an exit dialog has been opened, this state finishes without a failure
                // toast.
                if (isExitingHome || isBackPressed) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("isSaved", false);
                    if (isExitingHome) {
                        ShareActivity.this.setResult(305, resultIntent);
                    } else {
                        ShareActivity.this.setResult(304, resultIntent);
                    }
                    finish();
                } else {
                    // Otherwise an interruption during a save is reported as a failure.
                    if (!isSaving) {
                        return;
                    }
                    isSaving = false;
                    if (convertParam.outputType == 0 || convertParam.outputType == 3 || convertParam.outputType == 4) {
                        ToastUtils.show(ShareActivity.this,getResources().getString(R.string.video_is_failure), Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(ShareActivity.this,getResources().getString(R.string.audio_is_failure), Toast.LENGTH_LONG);
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("isSaved", false);
                    if (isExitingHome) {
                        ShareActivity.this.setResult(305, resultIntent);
                    } else {
                        ShareActivity.this.setResult(304, resultIntent);
                    }
                    finish();
                }
            }
        }
    }
}
