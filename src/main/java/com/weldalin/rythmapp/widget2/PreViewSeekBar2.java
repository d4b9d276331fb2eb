/*
 * Draws a horizontal strip of square thumbnails cut from a list of media segments, overlaid with
 * either a progress line (progress mode) or two draggable clip handles (range mode). setSegments
 * stores the segments and posts bitmapPoller, which waits until the view has a size, works out how
 * many slots fit and starts a BitmapLoader on an IO thread. Each emitted bitmap is appended on the
 * main thread through setPreBitmap, which advances loadedIndex and redraws. onDraw shows loaded
 * slots and fills the rest with the first bitmap. Touches go by progressMode either to a seek
 * fraction for ActionListener or to handle pixel positions that are reported as fractions to
 * ClipListener.
 */
package com.weldalin.rythmapp.widget2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.application.RhythmApplication;
import com.weldalin.rythmapp.cache.CacheEntry;
import com.weldalin.rythmapp.util.FrameExtractor;
import com.weldalin.rythmapp.widget2.ResourceListBuilder.ResourceItem;

import org.nordavia.lib.util.DensityUtil;

import androidx.collection.LruCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩略图进度条
 */
public class PreViewSeekBar2 extends View {
    /**
     * actionListener gets seek events in progress mode, clipListener gets range fractions in
     * handle mode, and visibleListener is told when loading starts.
     */
    private ActionListener actionListener;
    private ClipListener clipListener;
    private VisibleListener visibleListener;
    private List<ResourceListBuilder.ResourceItem> segments;
    private long duration;
    /**
     * Index of the last bitmap appended to preBitmaps; -1 means none yet, and onDraw draws nothing
     * until the first one arrives. setSegments resets it together with the list, so it stays one
     * less than the list size.
     */
    private int loadedIndex = -1;
    /**
     * Subscription of the running BitmapLoader, kept so a new setSegments call can dispose it
     * before loading again.
     */
    private Disposable loading;

    public PreViewSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public float getSeekBarPosition() {
        return position;
    }

    /**
     * Values outside 0..1 are ignored rather than clamped, so the last valid position stays and no
     * redraw happens.
     */
    public void setSeekBarPosition(float position) {
        if (position < 0.0D || position > 1.0D) {
            return;
        }

        this.position = position;

        invalidate();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // handleAspect is taken from the start drawable's intrinsic size and used for both
        // handles; without a start drawable it stays 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.v1);
        progressColor = a.getColor(R.styleable.v1_progressColor, 0xFFAA66CC);
        progressWidth = (int) a.getDimension(R.styleable.v1_progressWidth, 3f);
        progressMode = a.getBoolean(R.styleable.v1_progressMode, true);
        startHandle = a.getDrawable(R.styleable.v1_leftHandle);
        endHandle = a.getDrawable(R.styleable.v1_rightHandle);
        dimColor = a.getColor(R.styleable.v1_dimColor, 0x88000000);
        // Touch slop of 10dp in pixels widens each handle's hit area on both sides.
        handleTouchSlop = DensityUtil.dip2px(getContext(), 10f);
        if (startHandle != null) {
            handleAspect = (float) startHandle.getIntrinsicWidth() / (float) startHandle.getIntrinsicHeight();
        }
        a.recycle();

        // The empty click listener makes the view clickable, so super.onTouchEvent returns true on
        // the down event and the view keeps receiving move and up events.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Initial clip range as fractions 0..1, turned into handle pixels by layoutUpdater; dragging
     * changes startX and endX, not these.
     */
    float startFraction;
    float endFraction = 1f;

    public void setSegments(List<ResourceListBuilder.ResourceItem> segments, long duration) {
        if (segments == null || segments.isEmpty() || duration < 1) {
            return;
        }
        this.segments = segments;
        // A previous load is disposed, then list and index are reset, so only the new emissions
        // fill from slot 0. Null, empty or non-positive input keeps the previous state.
        if (loading != null) {
            loading.dispose();
        }
        preBitmaps.clear();
        loadedIndex = -1;
        this.duration = duration;
        // Posted rather than run directly because width and height can still be 0 before layout,
        // which gives a slot count of 0.
        post(bitmapPoller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Slots are height*2/3 wide and rounded up to cover the width, so the last slot may be cut
        // off at the right edge.
        int count = getBitmapCount();
        if (count <= 0) {
            return;
        }
        int w = getWidth();
        // Thumbnails sit in the band from h/6 to 5h/6, which is also 2/3 of the height, so each
        // slot is square.
        int singleW = getHeight() * 2 / 3;
        if (loadedIndex != -1) {
            for (int i = 0; i < count; i++) {
                Bitmap bitmap;
                // Slots not yet loaded reuse the first bitmap as a placeholder so the strip looks
                // full while loading.
                if (i <= loadedIndex) {
                    bitmap = getPreBitmap(i);
                } else {
                    bitmap = getPreBitmap(0);
                }
                if (bitmap == null || bitmap.isRecycled()) {
                    continue;
                }
                bitmapRect.set(i * singleW, getHeight() / 6, (i + 1) * singleW, getHeight() * 5 / 6);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Non-square bitmaps are center-cropped: the larger scale factor makes the shorter
                // side fill the square, the scaling is about the bitmap center, and the
                // translation then moves that center to the square's center. Example: 200x100 into
                // 60 gives scale max(0.3, 0.6) = 0.6, a 120x60 image shifted by (-70, -20),
                // spanning x -30..90, so 30px is cut from each side.
                if (width != height) {
                    Bitmap squared = Bitmap.createBitmap(singleW, singleW, Bitmap.Config.ARGB_8888);
                    Canvas cc = new Canvas(squared);
                    Matrix matrix = new Matrix();
                    float scaleWidth = ((float) singleW) / width;
                    float scaleHeight = ((float) singleW) / height;
                    float scale = Math.max(scaleWidth, scaleHeight);
                    matrix.postScale(scale, scale, width / 2f, height / 2f);
                    matrix.postTranslate((singleW - width) / 2f, (singleW - height) / 2f);
                    cc.drawBitmap(bitmap, matrix, null);
                    // Only a loaded slot stores its squared copy, so later draws skip the crop;
                    // placeholder slots are not stored because the slot does not belong to that
                    // bitmap.
                    if (!squared.isRecycled() && i <= loadedIndex) {
                        preBitmaps.set(i, squared);
                    }
                    bitmap = squared;
                }
                canvas.drawBitmap(bitmap, null, bitmapRect, null);
            }
            if (progressMode) {
                paint.setColor(progressColor);
                // The line's left edge is position*width, pulled back so the line never passes the
                // right edge. Example: w=300, width 6, position 1 gives 306 > 300, so left = 294.
                int left = (int) (w * position) + progressWidth > w
                        ? w - progressWidth
                        : (int) (w * position);
                progressRect.set(left, 0,
                        left + progressWidth, getHeight());
                canvas.drawRect(progressRect, paint);
            } else {
                handleWidth = (int) (singleW * handleAspect);
                // -1 means the handle has not been placed yet; it then defaults to the far left or
                // the far right edge.
                if (startX == -1) {
                    startX = 0;
                }
                if (endX == -1) {
                    endX = getWidth() - handleWidth;
                }

                startHandleRect.set(startX, getHeight() / 6, startX + handleWidth,
                        getHeight() * 5 / 6);
                if (startHandle != null) {
                    startHandle.setBounds(startHandleRect);
                    startHandle.draw(canvas);
                }
                // startHandleRect is reused for the end handle's bounds after the start handle has
                // been drawn.
                startHandleRect.set(endX, getHeight() / 6, endX + handleWidth,
                        getHeight() * 5 / 6);
                if (endHandle != null) {
                    endHandle.setBounds(startHandleRect);
                    endHandle.draw(canvas);
                }

                // The parts left of the start handle and right of the end handle are dimmed; the
                // range between the handles stays clear.
                paint.setColor(dimColor);
                dimRect.set(0, getHeight() / 6, startX, getHeight() * 5 / 6);
                canvas.drawRect(dimRect, paint);
                dimRect.set(endX + handleWidth, getHeight() / 6, getWidth(),
                        getHeight() * 5 / 6);
                canvas.drawRect(dimRect, paint);
            }
        }
    }

    //====================================================================================
    // callback
    //====================================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        // The mask drops the pointer index, so extra pointers going down or up fall into the
        // default case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (progressMode) {
                    onSeekDown(event, w);
                } else {
                    selectHandle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (progressMode) {
                    onSeekMove(event, w);
                } else {
                    dragHandle(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!progressMode) {
                    cancelDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (progressMode) {
                    onSeekUp(event, w);
                } else {
                    endDrag();
                }
                break;
            default:
                break;
        }
        // The view is clickable, so this consumes the whole gesture.
        return super.onTouchEvent(event);
    }

    //====================================================================================
    // listener
    //====================================================================================

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;

    }

    public void setClipListener(ClipListener clipListener) {
        this.clipListener = clipListener;
        // Places the clip handles at the current range once the view has a width.
        post(layoutUpdater);
    }

    public void setVisibleListener(VisibleListener visibleListener) {
        this.visibleListener = visibleListener;
    }

    //====================================================================================
    // Bitmaps operations
    //====================================================================================
    private List<Bitmap> preBitmaps = new ArrayList<>();

    /**
     * Returns null for any index past the loaded list; onDraw skips null bitmaps.
     */
    private Bitmap getPreBitmap(int id) {
        if (preBitmaps != null && id < preBitmaps.size()) {
            return preBitmaps.get(id);
        }
        return null;
    }

    /**
     * Runs on the main thread once per emission and appends in arrival order, so slot order
     * follows the loader's emission order. Null or recycled bitmaps are dropped and do not advance
     * loadedIndex.
     */
    private void setPreBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            preBitmaps.add(bitmap);
            loadedIndex++;
            invalidate();
        }
    }

    private void setPreBitmaps(int count) {
        BitmapSize size = getBitmapSize();
        if (size.getHeight() <= 0 || size.getWidth() <= 0) {
            return;
        }
        // Time span per slot, passed to the loader as its step. Example: duration 60000 and 10
        // slots give 6000.
        int singleDuration = (int) (duration / count);
        int width = size.getWidth();
        int height = size.getHeight();
        // The cache comes from the application object; without it the loader decodes every time.
        LruCache<Integer, CacheEntry> cache = null;
        if (getContext() != null) {
            RhythmApplication app = (RhythmApplication) getContext().getApplicationContext();
            if (app != null) {
                cache = app.getImageCache();
            }
        }
        // subscribeOn runs decoding on an IO thread; observeOn delivers on the main thread, so
        // setPreBitmap touches view state only there.
        loading = Observable.create(new BitmapLoader(segments, singleDuration, count, width, height, cache))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {

                    @Override
                    public void accept(Bitmap bitmap) {
                        setPreBitmap(bitmap);
                    }
                });
    }

    /**
     * Example: width 1000, height 90 gives slot width 60, 1000/60 = 16 with remainder 40, so 17
     * slots.
     */
    private int getBitmapCount() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return 0;
        }
        int singeWidth = height * 2 / 3;
        int remainder = width % singeWidth;
        int count = width / singeWidth;
        if (remainder != 0) {
            count += 1;
        }
        return count;
    }

    /**
     * Emits bitmaps in slot order, segment by segment, with as many per segment as
     * computeSegmentCounts gives.
     */
    static class BitmapLoader implements ObservableOnSubscribe<Bitmap> {
        private List<ResourceItem> segments;
        /**
         * Per-slot time step (singleDuration from the view), not the total duration.
         */
        private long duration;
        private int bitmapCount;
        private int width;
        private int height;
        private LruCache<Integer, CacheEntry> cache;

        public BitmapLoader(List<ResourceItem> segments, long duration, int bitmapCount,
                            int width, int height, LruCache<Integer, CacheEntry> cache) {
            this.segments = segments;
            this.duration = duration;
            this.bitmapCount = bitmapCount;
            this.width = width;
            this.height = height;
            this.cache = cache;
        }

        @Override
        public void subscribe(ObservableEmitter<Bitmap> emitter) {
            if (emitter.isDisposed()) {
                return;
            }
            if (segments == null || segments.isEmpty()) {
                emitter.onComplete();
                return;
            }
            // res[i] is the number of slots given to segment i.
            int[] res = computeSegmentCounts();
            for (int i = 0; i < segments.size(); i++) {
                ResourceItem segment = segments.get(i);
                if (segment == null) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                builder.append(segment.name);
                int bitmapCount = res[i];
                Bitmap bitmap = null;
                // type 0: one frame extracted per slot at evenly spaced times
                if (segment.type == 0) {
                    for (int i1 = 0; i1 < bitmapCount; i1++) {
                        // Cache key is the hash of the segment name plus the timestamp text, so
                        // each frame time gets its own entry; type 1 uses the name alone.
                        String key = String.valueOf(duration * i1);
                        int hashCode = (builder.toString() + key).hashCode();
                        bitmap = null;
                        if (cache != null) {
                            CacheEntry entry = cache.get(hashCode);
                            if (entry != null) {
                                bitmap = entry.bitmap;
                                // A recycled cached bitmap is evicted and treated as missing, so
                                // it is made again.
                                if (bitmap != null && bitmap.isRecycled()) {
                                    cache.remove(hashCode);
                                    bitmap = null;
                                }
                            }
                        }
                        if (bitmap == null) {
                            // The timestamp restarts at 0 for each segment, so frames are taken
                            // relative to that segment's start, at the slot size.
                            bitmap = FrameExtractor.extractFrame(segment.name, (int) (
                                            duration * i1), width,
                                    height);
                            if (cache != null && bitmap != null && !bitmap.isRecycled()) {
                                CacheEntry entry = new CacheEntry();
                                entry.bitmap = bitmap;
                                // Size is recorded in kilobytes.
                                entry.size = bitmap.getByteCount() / 1024;
                                cache.put(hashCode, entry);
                            }
                        }
                        // A failed extraction emits nothing, and later frames then take the next
                        // free slots.
                        if (bitmap != null) {
                            emitter.onNext(bitmap);
                        }
                    }
                // type 1: the file is decoded once and repeated for every slot
                } else if (segment.type == 1) {
                    int hashCode = (builder.toString()).hashCode();
                    if (cache != null) {
                        CacheEntry entry = cache.get(hashCode);
                        if (entry != null) {
                            bitmap = entry.bitmap;
                            if (bitmap != null && bitmap.isRecycled()) {
                                cache.remove(hashCode);
                                bitmap = null;
                            }
                        }
                    }
                    if (bitmap == null) {
                        // Two-pass decode: the bounds-only pass reads the image size without
                        // pixels, a sample size is chosen against four times the slot size, then
                        // the real decode is subsampled.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(segment.name, options);
                        options.inSampleSize =
                                calculateSampleSize(options.outWidth, options.outHeight, width * 4,
                                        height * 4);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(segment.name, options);
                        if (cache != null && bitmap != null && !bitmap.isRecycled()) {
                            CacheEntry entry = new CacheEntry();
                            entry.bitmap = bitmap;
                            entry.size = bitmap.getByteCount() / 1024;
                            cache.put(hashCode, entry);
                        }
                    }
                    // The same bitmap object is emitted once per slot, so several slots refer to
                    // one bitmap.
                    for (int i1 = 0; i1 < bitmapCount; i1++) {
                        if (bitmap != null) {
                            emitter.onNext(bitmap);
                        }
                    }
                }
            }
            // Once disposed by setSegments, emissions no longer reach setPreBitmap.
            emitter.onComplete();
        }

        /**
         * Splits slots among segments: each segment gets its id divided by the per-slot duration,
         * rounded, with the rounding error carried in diff and corrected by one slot whenever it
         * passes ±1. The last segment then absorbs any surplus or shortfall against bitmapCount.
         * Example: step 6000, ids 9000, 9000, 42000, 10 slots: 1.5→2 (diff 0.5), 1.5→2 (diff 1.0,
         * not corrected), 7→7, total 11, so the last becomes 6, giving 2, 2, 6.
         */
        protected int[] computeSegmentCounts() {
            int[] counts = new int[segments.size()];
            float ratio;
            int rounded;
            float diff = 0f;
            int totalCount = 0;
            for (int i = 0; i < segments.size(); i++) {
                ResourceItem segment = segments.get(i);
                if (segment == null) {
                    counts[i] = 0;
                } else {
                    ratio = (float) segment.id * 1f / duration;
                    // With a zero duration the float division gives infinity or NaN, so the ratio
                    // is forced to 0.
                    if (duration == 0) {
                        ratio = 0f;
                    }
                    rounded = Math.round(ratio);
                    diff += (float) rounded - ratio;
                    if (diff > 1f) {
                        // Only a positive count is reduced, so a count never drops below zero
                        // here.
                        if (rounded > 0) {
                            diff -= 1;
                            rounded -= 1;
                        }
                    } else if (diff < -1f) {
                        diff += 1f;
                        rounded += 1;
                    }
                    counts[i] = rounded;
                    totalCount += counts[i];
                }
                if (i == segments.size() - 1) {
                    int originDiff = totalCount - bitmapCount;
                    // A surplus larger than the last count sets that count to 0 instead of a
                    // negative value.
                    if (originDiff > 0) {
                        counts[i] = counts[i] > originDiff ? (counts[i] - originDiff) : 0;
                    } else if (originDiff < 0) {
                        counts[i] = counts[i] - originDiff;
                    }
                }
            }
            return counts;
        }

        /**
         * Sample size is a power of two. It is doubled while both halves stay above the request,
         * then doubled again while the decoded pixel count exceeds twice the requested area. Each
         * doubling quarters the pixels. Example: 4000x3000 with a 400x400 request gives 4 from the
         * first loop. Then 12,000,000 / 16 = 750,000 pixels is quartered to 187,500, ending at 8.
         */
        protected int calculateSampleSize(int outWidth, int outHeight, int reqWidth,
                                          int reqHeight) {
            int resSamplt = 1;
            // An image no larger than the request in either dimension keeps sample size 1.
            if (outHeight > reqHeight || outWidth > reqWidth) {
                int halfHeight = outHeight / 2;
                int halfWidth = outWidth / 2;
                while ((halfHeight / resSamplt) > reqHeight &&
                        (halfWidth / resSamplt) > reqWidth) {
                    resSamplt *= 2;
                }
                long totalPixel = (outWidth * outHeight) / (resSamplt * resSamplt);
                final long totalReqPixelsCap = reqWidth * reqHeight * 2;
                while (totalPixel > totalReqPixelsCap) {
                    totalPixel /= 4;
                    resSamplt *= 2;
                }
            }
            return resSamplt;
        }
    }

    public class BitmapSize {
        int width;
        int height;

        public BitmapSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Square slot with side 2/3 of the height, the same as singleW in onDraw.
     */
    private BitmapSize getBitmapSize() {
        return new BitmapSize(getHeight() * 2 / 3, getHeight() * 2 / 3);
    }

    /**
     * Empties the list only; loadedIndex and any running load stay as they are, and onDraw skips
     * the missing entries.
     */
    public void clearBitmaps() {
        if (preBitmaps != null) {
            preBitmaps.clear();
        }
    }

    /**
     * Retries every 100 ms until the view has a positive size, then starts loading; onReady fires
     * when loading starts, before any bitmap arrives.
     */
    private Runnable bitmapPoller = new Runnable() {
        @Override
        public void run() {
            int bitmapCount = getBitmapCount();
            if (bitmapCount <= 0) {
                postDelayed(bitmapPoller, 100);
            } else {
                setPreBitmaps(bitmapCount);
                if (visibleListener != null) {
                    visibleListener.onReady();
                }
            }
        }
    };

    //====================================================================================
    // bitmap params
    //====================================================================================
    private Rect bitmapRect = new Rect();


    //====================================================================================
    // progress operations
    //====================================================================================
    private Rect progressRect = new Rect();
    private Paint paint = new Paint();
    private int progressColor = 0xFFAA66CC;
    private int progressWidth = 6;
    private boolean progressMode = true;
    /**
     * Fraction of the width set from touch x; touch input is not clamped, so a finger outside the
     * view gives values below 0 or above 1.
     */
    private float position = 0.0f;

    /**
     * onSeekStart fires on every down, even at zero width; onSeek gets false on down and move and
     * true only on up.
     */
    private void onSeekDown(MotionEvent e, int barWidth) {
        if (actionListener != null) {
            actionListener.onSeekStart();
        }
        if (barWidth > 0) {
            this.position = e.getX() / (float) barWidth;
            if (actionListener != null) {
                actionListener.onSeek(position, false);
            }
        }

        this.invalidate();
    }


    private void onSeekUp(MotionEvent e, int barWidth) {
        if (barWidth > 0) {
            this.position = e.getX() / (float) barWidth;
            if (actionListener != null) {
                actionListener.onSeek(position, true);
            }
        }

        this.invalidate();
    }

    private void onSeekMove(MotionEvent e, int barWidth) {
        if (barWidth > 0) {
            this.position = e.getX() / (float) barWidth;

            if (actionListener != null) {
                actionListener.onSeek(position, false);
            }
        }

        this.invalidate();
    }

    //==================================================================================
    // range opearation
    //==================================================================================
    private Drawable startHandle;
    private Drawable endHandle;
    private int handleWidth;
    /**
     * Left pixel edges of the handles, -1 until placed by onDraw or layoutUpdater. Dragging keeps
     * startX in 0..endX-handleWidth and endX in startX+handleWidth..width-handleWidth.
     */
    private int startX = -1, endX = -1;
    private float handleAspect = 1;
    private Rect startHandleRect = new Rect();
    private Rect dimRect = new Rect();
    private int dimColor = 0x88000000;
    /**
     * Which handle the current drag moves; selectHandle leaves at most one of these true.
     */
    private boolean draggingStart = false;
    private boolean draggingEnd = false;
    private boolean touchActive = false;

    private int handleTouchSlop;


    /**
     * Hit test with slop on both handles; the end handle is checked second, so it wins when both
     * are hit. When the handles are within handleWidth+slop, the side decides: start in the right
     * half picks start, otherwise end, giving room to move apart. Example: width 400, handle 30,
     * slop 20, startX 250, endX 290: gap 40 ≤ 50, a touch at 270 hits both, and start wins.
     */
    private void selectHandle(MotionEvent e) {
        float x = e.getX();
        if (x >= startX - handleTouchSlop && x <= startX + handleWidth + handleTouchSlop) {
            draggingStart = true;
            draggingEnd = false;
        }
        if (x >= endX - handleTouchSlop && x <= endX + handleWidth + handleTouchSlop) {
            draggingEnd = true;
            draggingStart = false;
        }
        boolean tooClose = (endX - startX) <= (handleWidth + handleTouchSlop);
        if (startX >= (getWidth() / 2) && tooClose && draggingEnd) {
            draggingStart = true;
            draggingEnd = false;
        }
        if (startX < (getWidth() / 2) && tooClose && draggingStart) {
            draggingEnd = true;
            draggingStart = false;
        }
    }

    /**
     * A touch that hit no handle leaves both flags false, and nothing moves or is reported.
     */
    private void dragHandle(MotionEvent e) {
        float x = e.getX();
        if (draggingStart) {
            if (x <= 0) {
                x = 0;
            }
            if (x + handleWidth >= endX) {
                x = endX - handleWidth;
            }
            startX = (int) x;
            invalidate();
        }
        if (draggingEnd) {
            if (x >= getWidth() - handleWidth) {
                x = getWidth() - handleWidth;
            }
            if (x - handleWidth <= startX) {
                x = startX + handleWidth;
            }
            endX = (int) x;
            invalidate();
        }

        if (draggingStart || draggingEnd) {
            int w = getWidth();
            // slideLen is the width minus both handles, so the fractions run 0..1 with the handles
            // at the edges. Example: width 400, handle 30 gives slideLen 340, and endX 370 gives
            // (370-30)/340 = 1.
            int slideLen = w - handleWidth * 2;
            if (clipListener != null) {
                clipListener.onClipChanged(startX / (float) slideLen, (endX - handleWidth) /
                        (float) slideLen);
            }
        }
    }

    /**
     * Up and cancel reset the same way; the handles stay where they were dropped.
     */
    private void endDrag() {
        draggingStart = false;
        draggingEnd = false;
    }

    private void cancelDrag() {
        draggingStart = false;
        draggingEnd = false;
    }

    //====================================================================================
    // other operations
    //====================================================================================
    private Rect spareRect = new Rect();

    /**
     * Turns startFraction and endFraction into handle pixels, the inverse of the mapping in
     * dragHandle, retrying every 50 ms until the view has a width, then reports the resulting
     * fractions.
     */
    private Runnable layoutUpdater = new Runnable() {
        @Override
        public void run() {
            if (getWidth() <= 0) {
                postDelayed(layoutUpdater, 50);
                return;
            }

            handleWidth = (int) ((getHeight() * 2 / 3) * handleAspect);
            startX = (int) ((getWidth() - handleWidth * 2) * startFraction);
            endX = (int) (handleWidth + (getWidth() - handleWidth * 2) * endFraction);
            invalidate();
            int slideLen = getWidth() - handleWidth * 2;

            if (clipListener != null) {
                clipListener.onClipChanged(startX / (float) slideLen,
                        (endX - handleWidth) / (float) slideLen);
            }
        }
    };

    //====================================================================================
    // listener
    //====================================================================================
    public interface ActionListener {
        void onSeekStart();

        /**
         * forceChange is true only when the finger lifts.
         */
        void onSeek(float position, boolean forceChange);
    }

    public interface ClipListener {
        /**
         * Both fractions are measured over the width minus two handle widths.
         */
        void onClipChanged(float startFraction, float endFraction);

    }

    public interface VisibleListener {
        /**
         * Called when thumbnail loading starts, not when it finishes.
         */
        void onReady();
    }
}
