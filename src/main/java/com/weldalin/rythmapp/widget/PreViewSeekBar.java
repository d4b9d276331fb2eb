/*
 * Shows a row of video thumbnails sampled evenly across the duration, overlaid with either a
 * playback position bar or two clip handles, as chosen by progressMode. loadVideo waits through
 * loadRunnable until the view has a size, then extracts frames on an io thread and adds them to
 * bitmaps on the main thread, one slot per thumbnail. Touch input either reports a seek fraction
 * to ActionListener or moves the handles and reports the clip to ClipListener, using the same
 * track formula as setClipRange. Thumbnails are squares height * 2 / 3 wide, drawn between one
 * sixth and five sixths of the height.
 */
package com.weldalin.rythmapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.util.FrameExtractor;

import org.nordavia.lib.util.DensityUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class PreViewSeekBar extends View {
    /**
     * Index of the newest frame stored in bitmaps, kept equal to its size minus one; -1 means no
     * frame yet, and onDraw draws nothing until one arrives.
     */
    private int lastLoadedIndex = -1;
    /**
     * Seek position as a fraction of the view width, drawn as the progress bar.
     */
    private float position = 0;
    private ActionListener actionListener;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private Rect rect1 = new Rect();
    private Rect rect2 = new Rect();
    private Paint paint = new Paint();
    private int progressColor = 0xffaa66cc;
    private int progressWidth = 6;
    private boolean progressMode = true;
    /**
     * Pixel x of each handle's left edge; -1 means unset, and onDraw substitutes the outermost
     * positions.
     */
    private int leftPos = -1;
    private int rightPos = -1;
    /**
     * Width over height of the left handle drawable, used to size both handles from the thumbnail
     * height.
     */
    private float aspectRatio = 1f;
    private Drawable leftHandle;
    private Drawable rightHandle;
    private int handleWidth;
    private Rect handleRect = new Rect();
    private Rect dimRect = new Rect();
    private int dimColor = 0x88000000;
    private int touchSlop;
    private ClipListener clipListener;
    private VisibleListener visibleListener;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private Rect scratchRect = new Rect();

    private String sourcePath;
    private long durationMs;
    private Disposable loading;

    public PreViewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    /**
     * Polls every 100 ms until layout gives a thumbnail count, then starts frame extraction and
     * notifies visibleListener. The notification comes when loading starts, before any frame has
     * arrived.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            int count = getBitmapCount();
            if (count > 0) {
                setPreBitmaps(count);
                if (visibleListener != null)
                    visibleListener.onVisible();
            } else {
                postDelayed(this, 100);
            }
        }
    };

    /**
     * Empty paths and durations under 1 are ignored, leaving the current frames in place.
     */
    public void loadVideo(String path, long durationMs) {
        if (TextUtils.isEmpty(path) || durationMs < 1)
            return;

        // a load still running for the previous video stops adding frames, and the new frames
        // fill the strip from slot 0.
        if (loading != null)
            loading.dispose();
        bitmaps.clear();
        lastLoadedIndex = -1;
        this.sourcePath = path;
        this.durationMs = durationMs;

        post(loadRunnable);
    }

    /**
     * Frames are requested at multiples of durationMs / count, so 10000 over 10 slots gives
     * offsets 0, 1000, ..., 9000. Null frames are skipped. A missing frame therefore shifts later
     * frames one slot left, and the last slots fall back to frame 0 in onDraw.
     */
    private void setPreBitmaps(int preBitmapCount) {
        BitmapSize bitmapSize = getBitmapSize();
        if (bitmapSize != null && bitmapSize.getHeight() > 0 && bitmapSize.getWidth() > 0) {
            int interval = (int) (durationMs / preBitmapCount);
            int frameWidth = bitmapSize.getWidth();
            int frameHeight = bitmapSize.getHeight();

            loading = Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) {
                    for (int i = 0; i < preBitmapCount; i++) {
                        // Runs on the io scheduler; each frame reaches setPreBitmap on the main
                        // thread, the same thread onDraw uses.
                        Bitmap bitmap = FrameExtractor.extractFrame(sourcePath, interval * i, frameWidth, frameHeight);
                        if (bitmap != null)
                            emitter.onNext(bitmap);
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) {
                    setPreBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Appends in arrival order, so slot i holds the i-th successfully extracted frame.
     */
    private void setPreBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmaps.add(bitmap);
            lastLoadedIndex += 1;
            invalidate();
        }
    }

    /**
     * progressWidth falls back to 3 px when the attribute is absent, and aspectRatio stays 1
     * without a left handle drawable.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PreViewSeekBar);
        progressColor = ta.getColor(R.styleable.PreViewSeekBar_progressColor, 0xffaa66cc);
        progressWidth = (int) ta.getDimension(R.styleable.PreViewSeekBar_progressWidth, 3);
        progressMode = ta.getBoolean(R.styleable.PreViewSeekBar_progressMode, true);
        leftHandle = ta.getDrawable(R.styleable.PreViewSeekBar_leftHandle);
        rightHandle = ta.getDrawable(R.styleable.PreViewSeekBar_rightHandle);
        dimColor = ta.getColor(R.styleable.PreViewSeekBar_dimColor, 0x88000000);
        touchSlop = DensityUtil.dip2px(getContext(), 10.0f);
        if (leftHandle != null) {
            aspectRatio = leftHandle.getIntrinsicWidth() / (float) leftHandle.getIntrinsicHeight();
        }
        ta.recycle();
        // an empty listener keeps the view clickable
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Square frame size of two thirds of the view height on each side, matching the slot width
     * used in onDraw.
     */
    private BitmapSize getBitmapSize() {
        return new BitmapSize(getHeight() * 2 / 3, getHeight() * 2 / 3);
    }

    /**
     * Counts the thumbnail slots, rounding up so a partial slot at the end is still filled. Width
     * 1050 and height 150 give 100 px slots: 10 full ones plus a partial one, so 11. Returns 0
     * before layout.
     */
    private int getBitmapCount() {
        final int w = getWidth();
        final int h = getHeight();
        if (w > 0 && h > 0) {
            final int w2 = h * 2 / 3;
            final int mod = w % w2;
            int quotient = w / w2;
            if (mod != 0)
                quotient++;
            return quotient;
        }
        return 0;
    }

    /**
     * Stores the clip as fractions of the track and converts them to pixels after layout.
     */
    public void setClipRange(float startRatio, float endRatio) {
        this.startRatio = startRatio;
        this.endRatio = endRatio;
        post(layoutRunnable);
    }

    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getWidth() > 0) {
                // Uses the same formula onDraw applies in clip mode, so positions can be derived
                // before the first draw.
                handleWidth = (int) (getHeight() * 2 / 3 * aspectRatio);
                // The track excludes both handle widths. Example: width 1000 and handleWidth 40
                // give a 920 px track; ratios 0.1 and 0.9 give leftPos 92 and rightPos 868, so the
                // right handle ends at 908.
                leftPos = (int) ((getWidth() - handleWidth * 2) * startRatio);
                rightPos = (int) ((getWidth() - handleWidth * 2) * endRatio + handleWidth);
                invalidate();
                int w = getWidth() - handleWidth * 2;
                if (clipListener != null)
                    clipListener.onClipChanged(leftPos / (float) w, (rightPos - handleWidth) / (float) w);
            } else {
                postDelayed(this, 50);
            }
        }
    };
    /**
     * Clip bounds as fractions of the track, read by layoutRunnable.
     */
    float startRatio, endRatio;

    public float getSeekBarPosition() {
        return position;
    }

    /**
     * Draws count slots; slots past lastLoadedIndex reuse frame 0 until their own frame arrives.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getBitmapCount();
        if (count <= 0)
            return;

        int w = getWidth();
        int w1 = getHeight() * 2 / 3;
        if (lastLoadedIndex == -1) {
            return;
        }
        for (int i = 0; i < count; i++) {

            Bitmap bitmap = null;
            if (i <= lastLoadedIndex) {
                bitmap = getBitmapAt(i);
            } else {
                bitmap = getBitmapAt(0);
            }
            if (bitmap == null || bitmap.isRecycled())
                continue;
            rect1.set(i * w1,
                    getHeight() / 6,
                    (i + 1) * w1,
                    getHeight() * 5 / 6);
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // A non-square frame is scaled about its centre by the larger of the two factors, so
            // it covers the square, then shifted so its centre lands on the square's centre: a
            // 200x100 frame into 100 px scales by 1 and shifts by -50, 0. The cropped copy
            // replaces the stored frame and the old one is recycled, so each stored slot is
            // cropped once. Fallback draws for unloaded slots are not stored.
            if (bw != bh) {
                // center-crop the frame into a square thumbnail
                Bitmap temp = Bitmap.createBitmap(w1, w1, Bitmap.Config.ARGB_8888);
                Canvas canvas1 = new Canvas(temp);
                Matrix matrix = new Matrix();
                float scale = Math.max(w1 / (float) bw, w1 / (float) bh);
                matrix.postScale(scale, scale, bw / 2f, bh / 2f);
                matrix.postTranslate((w1 - bw) / 2f, (w1 - bh) / 2f);
                canvas1.drawBitmap(bitmap, matrix, null);

                if (!temp.isRecycled() && i <= lastLoadedIndex) {
                    Bitmap old = bitmaps.set(i, temp);
                    if (old != null)
                        old.recycle();
                }
                bitmap = temp;
            }
            canvas.drawBitmap(bitmap, null, rect1, null);
        }
        if (progressMode) {
            paint.setColor(progressColor);
            int left = 0;
            left = (int) (w * position);
            // Keeps the bar inside the view: at position 1 on a 1000 px view with a 6 px bar, left
            // becomes 994.
            if (left + progressWidth > w)
                left = w - progressWidth;
            rect2.set(left, 0, left + progressWidth, getHeight());
            canvas.drawRect(rect2, paint);
        } else {
            // Handle size follows the slot height and the left drawable's aspect ratio.
            handleWidth = (int) (w1 * aspectRatio);
            if (leftPos == -1) {
                leftPos = 0;
            }
            if (rightPos == -1) {
                rightPos = getWidth() - handleWidth;
            }
            handleRect.set(leftPos, getHeight() / 6, leftPos + handleWidth, getHeight() * 5 / 6);
            if (leftHandle != null) {
                leftHandle.setBounds(handleRect);
                leftHandle.draw(canvas);
            }
            handleRect.set(rightPos, getHeight() / 6, rightPos + handleWidth, getHeight() * 5 / 6);
            if (rightHandle != null) {
                rightHandle.setBounds(handleRect);
                rightHandle.draw(canvas);
            }
            // Dims the thumbnail band outside the handles, left of the left handle and right of
            // the right handle.
            paint.setColor(dimColor);
            dimRect.set(0, getHeight() / 6, leftPos, getHeight() * 5 / 6);
            canvas.drawRect(dimRect, paint);
            dimRect.set(rightPos + handleWidth, getHeight() / 6, getWidth(), getHeight() * 5 / 6);
            canvas.drawRect(dimRect, paint);
        }
    }

    /**
     * Each seek helper sets position to x / width and reports it. beginSeek first signals
     * onSeekBegin, and only endSeek reports a final value.
     */
    private void beginSeek(MotionEvent event, int w) {
        if (actionListener != null)
            actionListener.onSeekBegin();
        if (w > 0) {
            position = event.getX() / (float) w;
            if (actionListener != null)
                actionListener.onSeek(position, false);
        }
        invalidate();
    }

    private void updateSeek(MotionEvent event, int w) {
        if (w > 0) {
            position = event.getX() / (float) w;
            if (actionListener != null)
                actionListener.onSeek(position, false);
        }
        invalidate();
    }

    private void endSeek(MotionEvent event, int w) {
        if (w > 0) {
            position = event.getX() / (float) w;
            if (actionListener != null)
                actionListener.onSeek(position, true);
        }
        invalidate();
    }

    /**
     * Hit areas extend touchSlop around each handle, and the right handle wins where the two areas
     * overlap. When the handles nearly touch, the choice moves to the handle on the side with
     * room: the left one if the left handle sits in the right half, otherwise the right one.
     */
    private void selectHandle(MotionEvent event) {
        float x = event.getX();
        if (x >= leftPos - touchSlop && x <= leftPos + handleWidth + touchSlop) {
            draggingLeft = true;
            draggingRight = false;
        }
        if (x >= rightPos - touchSlop && x <= rightPos + handleWidth + touchSlop) {
            draggingRight = true;
            draggingLeft = false;
        }
        // when the handles touch, pick the one that has room to move
        boolean jumpClip = rightPos - leftPos <= handleWidth + touchSlop;
        if (leftPos >= getWidth() / 2 && jumpClip && draggingRight) {
            draggingLeft = true;
            draggingRight = false;
        }
        if (leftPos < getWidth() / 2 && jumpClip && draggingLeft) {
            draggingRight = true;
            draggingLeft = false;
        }
    }

    /**
     * Clamps the dragged handle between the view edge and one handle width from the other handle,
     * truncates it to whole pixels, then reports the clip.
     */
    private void moveHandles(MotionEvent event) {
        float x = event.getX();
        if (draggingLeft) {
            if (x <= 0)
                x = 0;
            if (x + handleWidth >= rightPos)
                x = rightPos - handleWidth;
            leftPos = (int) x;
            invalidate();
        }
        if (draggingRight) {
            if (x >= getWidth() - handleWidth)
                x = getWidth() - handleWidth;
            if (x - handleWidth <= leftPos)
                x = leftPos + handleWidth;
            rightPos = (int) x;
            invalidate();
        }
        if (draggingLeft || draggingRight) {
            int w = getWidth() - handleWidth * 2;
            if (clipListener != null)
                clipListener.onClipChanged(leftPos / (float) w, (rightPos - handleWidth) / (float) w);
        }
    }

    private void releaseDrag() {
        draggingLeft = false;
        draggingRight = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        // The mask strips the pointer index, so secondary-pointer events match no case and are
        // ignored.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (progressMode) {
                    beginSeek(event, w);
                } else {
                    selectHandle(event);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (progressMode) {
                    updateSeek(event, w);
                } else {
                    moveHandles(event);
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (progressMode) {
                    endSeek(event, w);
                } else {
                    releaseDrag();
                }
            }
            break;
            // Cancel stops a handle drag; in progress mode a cancelled seek sends no final value.
            case MotionEvent.ACTION_CANCEL: {
                if (!progressMode) {
                    resetDragging();
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    private void resetDragging() {
        draggingLeft = false;
        draggingRight = false;
    }

    /**
     * Values outside 0 to 1 are ignored, leaving the current position.
     */
    public void setSeekBarPosition(float position) {
        if (position < 0 || position > 1)
            return;

        this.position = position;
        invalidate();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setClipListener(ClipListener clipListener) {
        this.clipListener = clipListener;
    }

    public void setVisibleListener(VisibleListener visibleListener) {
        this.visibleListener = visibleListener;
    }

    /**
     * Returns null for indexes not yet filled.
     */
    private Bitmap getBitmapAt(int i) {
        if (bitmaps != null && i < bitmaps.size()) {
            return bitmaps.get(i);
        } else {
            return null;
        }
    }

    /**
     * Recycles the stored frames but keeps them in the list; onDraw skips recycled entries.
     */
    public void recycleBitmaps() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    public interface ActionListener {
        public void onSeekBegin();

        public void onSeek(float progress, boolean finalValue);
    }

    public interface ClipListener {
        public void onClipChanged(float startRatio, float endRatio);
    }

    public interface VisibleListener {
        public void onVisible();
    }

    /**
     * Holds the width and height requested for extracted frames.
     */
    public class BitmapSize {

        int width;
        int height;

        public BitmapSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }

}
