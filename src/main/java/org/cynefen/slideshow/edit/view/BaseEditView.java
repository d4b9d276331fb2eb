/*
 * Builds the slideshow edit screen: it inflates the layout, sizes the square preview and the play
 * and radio controls from the screen width, and wires the tool bar buttons. An ImageListView strip
 * shows the shared srcList. The host's EditCallback supplies the current image and bitmap and
 * receives duration, copy, play, confirm and cancel events. A frame tool bar slides in over the
 * screen, where the user pans and zooms the current image in a touch view. The result is stored on
 * that image as a start or end transform, measured against a baseline captured when the bar opens
 * and divided by the screen width. Call setSrcList before setBaseEditViewChangedListener, so the
 * callback's current image can be mirrored into the strip.
 */
package org.cynefen.slideshow.edit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import org.nordavia.lib.util.DensityUtil;
import org.cynefen.slideshow.utils.VideoImageRes;
import org.cynefen.slideshow.utils.ToastUtils;
import org.videoplus.musicvideo.slideshowtemp.R;

public class BaseEditView extends FrameLayout {
    private ImageListView imageList;
    private LinearLayout toolBar;
    private Context context;
    private ImageListView.ImageListViewListener imageListListener;
    private List<VideoImageRes> srcList = null;
    private int listHeight = 100;
    private int contentWidth = 100;
    /**
     * True while the duration popup is attached. The copy and animation buttons and the popup's
     * close button reset it.
     */
    private boolean timeEditShown = false;
    private TimeEditView timeEditView;
    /**
     * The value last pushed to every image by the animation button. It starts true and is not read
     * back from the images.
     */
    private boolean animationOn = true;
    private FrameLayout frameToolBar;
    /**
     * Set true once the slide-in is within 5 px of its end, and false when the slide-out reaches
     * the full width.
     */
    private boolean frameVisible = false;
    TextView msgView;
    RadioButton startRadio, endRadio, allRadio;
    EditCallback editCallback;
    FrameImageViewTouch imageTouchView;
    /**
     * The unit for stored positions and the side of the square preview, so a stored offset of 0.25
     * means a quarter of the screen width.
     */
    int screenWidth = 0;
    /**
     * The image whose start or end transform is being edited. Play, showFrameToolBar, setCurSel
     * and setBaseEditViewChangedListener reassign it, and the save and apply methods do nothing
     * while it is null.
     */
    VideoImageRes currentImage = null;


    public BaseEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }


    public BaseEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }


    /**
     * Shared by both constructors: it inflates the layout into this view, so every findViewById
     * below depends on the ids in view_base_edit.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_base_edit, this, true);

        this.imageList = (ImageListView) this.findViewById(R.id.imgListView);
        this.toolBar = (LinearLayout) this.findViewById(R.id.base_edit_toolBar);

        this.listHeight = this.imageList.getLayoutParams().height;
        int screenW = DensityUtil.getScreenHeight(this.context);
        int offset = DensityUtil.dip2px(this.context, 50.f);

        this.contentWidth = screenW - offset * 2;

        frameToolBar = findViewById(R.id.base_frame_edit_toolBar);
        msgView = findViewById(R.id.frame_edit_msgView);

        screenWidth = DensityUtil.getScreenWidth(context);

        // The preview is square: as high as the screen is wide
        imageTouchView = findViewById(R.id.imgTouchView);
        ViewGroup.LayoutParams layoutParams = imageTouchView.getLayoutParams();


        layoutParams.height = screenWidth;

        startRadio = findViewById(R.id.radioButton_start);
        endRadio = findViewById(R.id.radioButton_end);
        allRadio = findViewById(R.id.radioButton_all);

        // A quarter of the width left after 50 dp. For example, a 1080 px screen at density 3
        // gives (1080 - 150) / 4 = 232 px for the play button.
        final int playWidth = (screenWidth - DensityUtil.dip2px(this.context, 50.f)) / 4;

        View playView = findViewById(R.id.frame_edit_play);
        ViewGroup.LayoutParams playParams = playView.getLayoutParams();
        playParams.width = playWidth;

        View radioGrp = findViewById(R.id.radio_group);
        LayoutParams radioParams = (LayoutParams) radioGrp.getLayoutParams();

        // The radio group takes the other three quarters plus 3 px, starting after the play
        // button: 699 px wide with a 232 px left margin in the example above.
        if (radioParams != null) {
            radioParams.width = playWidth * 3 + 3;
            radioParams.leftMargin = playWidth;
        }


        // The save runs 300 ms after the double tap instead of at the tap, so the scale it reads
        // is the one present once that delay has passed.
        imageTouchView.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveCurrentTransform();
                    }
                }, 300);
            }
        });

        // Any other pan or zoom on the preview is saved at once into the image's start or end
        // transform.
        imageTouchView.setOnChangedListener(new FrameImageViewTouch.OnChangedListener() {
            @Override
            public void onChanged() {
                saveCurrentTransform();
            }
        });

        // Giving the tool bar a click listener makes it clickable, so taps on its empty area stop
        // at it and do not reach views beneath it in the frame.
        this.frameToolBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Returning false leaves touches to the normal click handling set just above.
        this.frameToolBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The duration button toggles a popup: a second press while it is shown removes it and
        // returns.
        this.findViewById(R.id.time_view).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if ((timeEditView != null) && (timeEditShown)) {
                    timeEditShown = false;
                    FrameLayout layout = (FrameLayout) findViewById(R.id.base_edit_view);
                    // Removal is guarded because the close button may already have taken the popup
                    // out of the layout.
                    if (layout.indexOfChild(timeEditView) >= 0) {
                        ((FrameLayout) findViewById(R.id.base_edit_view)).removeView(timeEditView);
                    }
                    return;
                }

                // The popup and its listeners are created once and reused on every later opening.
                if (timeEditView == null) {
                    timeEditView = new TimeEditView(context);
                    timeEditView.setTimeEditViewChangedListener(new TimeEditView.TimeEditChangedListener() {
                        // With selectAll the new duration goes to every image in srcList,
                        // otherwise only to the selected ones. Either way the strip is redrawn
                        // afterwards to show the new times.
                        public void onTimeEditChanged(boolean selectAll, float timeSec) {
                            if (editCallback == null) {
                                return;
                            }

                            if (imageList == null) {
                                return;
                            }

                            List<VideoImageRes> selectList = imageList.getSelectList();
                            if (selectList == null) {
                                Log.e("SlideShow", "BaseEditView imgListView.getSelectList is null!!!");
                                return;
                            }

                            // A non-empty selection is required even when selectAll is set.
                            if (selectList.size() == 0) {
                                ToastUtils.show(context, "BaseEditView please select on !!!", Toast.LENGTH_SHORT);
                                return;
                            }

                            if (selectAll == false) {
                                editCallback.applyDuration(selectList, timeSec);
                            } else {
                                editCallback.applyDuration(srcList, timeSec);
                            }

                            imageList.refreshList();

                        }
                    });

                    timeEditView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });


                    timeEditView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });

                    // The close button is optional; it removes the popup without touching the
                    // durations.
                    View closeBtn = timeEditView.findViewById(R.id.close_btn);
                    if (closeBtn != null) {
                        closeBtn.setOnClickListener(new OnClickListener() {
                            public void onClick(View paramAnonymous2View) {
                                if (timeEditView == null) {
                                    return;
                                }
                                timeEditShown = false;
                                FrameLayout layout = (FrameLayout) findViewById(R.id.base_edit_view);
                                if (layout.indexOfChild(timeEditView) >= 0) {
                                    ((FrameLayout) findViewById(R.id.base_edit_view)).removeView(timeEditView);
                                }
                            }
                        });
                    }
                }


                // The layout params exist only after a first addView, so on the first opening new
                // ones are made.
                LayoutParams fLayoutParams = (LayoutParams) timeEditView.getLayoutParams();

                if (fLayoutParams == null) {
                    fLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                fLayoutParams.gravity = Gravity.CENTER;
                // The popup is 90% of the screen width and centred, for example 972 px on a 1080
                // px screen.
                fLayoutParams.width = (int) (DensityUtil.getScreenWidth(context) * 1.f * 0.9f);


                FrameLayout layout = (FrameLayout) findViewById(R.id.base_edit_view);
                // Adding a view that already has a parent throws, so it is added only when it is
                // not already a child.
                if (layout.indexOfChild(timeEditView) < 0) {
                    ((FrameLayout) findViewById(R.id.base_edit_view)).addView(timeEditView, fLayoutParams);
                }

                timeEditShown = true;
            }
        });







        // Copy closes the duration popup, inserts copies of the selected images into srcList, and
        // then tells the callback that the data changed.
        this.findViewById(R.id.copy_view).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (timeEditView != null) {
                    FrameLayout layout = (FrameLayout) findViewById(R.id.base_edit_view);

                    if (layout.indexOfChild(timeEditView) >= 0) {
                        ((FrameLayout) findViewById(R.id.base_edit_view)).removeView(timeEditView);
                    }
                }

                if (srcList != null) {
                    if (imageList != null) {
                        List<VideoImageRes> selectList = imageList.getSelectList();
                        if (selectList != null && selectList.size() > 0) {
                            // For one selected image, the copy is inserted at the original's
                            // index, which pushes the original one place to the right.
                            if (selectList.size() == 1) {
                                // A single copy goes right before its original
                                VideoImageRes imageRes = selectList.get(0);
                                int position = srcList.indexOf(imageRes);
                                VideoImageRes newRes = imageRes.copy();
                                srcList.add(position, newRes);

                            } else {
                                // With several selected images, the copies are appended to the end
                                // of srcList in selection order, and null entries are skipped.
                                for (VideoImageRes select : selectList) {
                                    if (select == null) {
                                        continue;
                                    }

                                    VideoImageRes newRes = select.copy();
                                    srcList.add(newRes);
                                }
                            }
                        }
                    }
                }

                // onDataChanged is called even when nothing was copied, for example when the
                // selection is empty.
                if (editCallback != null) {
                    editCallback.onDataChanged();
                }
                timeEditShown = false;
            }
        });


        // The frame editor opens only when its tool bar is INVISIBLE, the state hideFrameToolBar
        // leaves it in, so a press while it is showing does nothing.
        this.findViewById(R.id.frame_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (frameToolBar != null) {
                    int visibility = frameToolBar.getVisibility();

                    if (visibility == View.INVISIBLE) {
                        showFrameToolBar();
                    }
                }

            }
        });

        // Play hides the preview, settles the current image and asks the callback to play from it.
        findViewById(R.id.frame_edit_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (imageTouchView != null) {
                    imageTouchView.setVisibility(View.INVISIBLE);
                    imageTouchView.requestLayout();
                }
                if (editCallback != null) {
                    // The callback's current image wins. Only when it is null does the last
                    // selected image in the strip stand in. When both exist and differ, the
                    // strip's selection is moved to the current image's index.
                    currentImage = editCallback.getCurSel();
                    VideoImageRes last = null;
                    if (currentImage == null && imageList != null) {
                        List<VideoImageRes> selectList = imageList.getSelectList();
                        if (selectList != null && selectList.size() > 0) {
                            last = selectList.get(selectList.size() - 1);
                        }
                    }

                    if (currentImage != null) {
                        if (last != null && currentImage != last) {
                            int position = srcList.indexOf(currentImage);
                            imageList.setCurSelect(position);
                        }
                    } else {
                        currentImage = last;
                    }

                    editCallback.playFrom(currentImage);
                }
            }
        });





        // The animation button flips animationOn and writes the new value to every image. It marks
        // the icon selected while animation is off and shows a short toast.
        this.findViewById(R.id.animation_view).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (timeEditView != null) {
                    FrameLayout layout = (FrameLayout) findViewById(R.id.base_edit_view);
                    if (layout.indexOfChild(timeEditView) >= 0) {
                        ((FrameLayout) findViewById(R.id.base_edit_view)).removeView(timeEditView);
                    }
                }

                timeEditShown = false;
                // An empty or missing list returns before the flip, so animationOn and the icon
                // stay unchanged.
                if (srcList == null || srcList.size() <= 0) {
                    return;
                }

                if (animationOn) {
                    animationOn = false;
                    findViewById(R.id.animation_imgView).setSelected(true);
                    ToastUtils.show(context, "动态效果 关闭 !!!", Toast.LENGTH_SHORT);

                    for (VideoImageRes res : srcList) {
                        res.setAnimationEnabled(false);
                    }
                } else {
                    animationOn = true;
                    findViewById(R.id.animation_imgView).setSelected(false);
                    ToastUtils.show(context, "动态效果 打开 !!!", Toast.LENGTH_SHORT);

                    for (VideoImageRes res : srcList) {
                        res.setAnimationEnabled(true);
                    }
                }
            }
        });


        // Cancel and confirm only forward to the callback and are ignored while none is set.
        this.findViewById(R.id.edit_view_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (editCallback == null) {
                    return;
                }
                editCallback.onCancel();
            }
        });

        this.findViewById(R.id.edit_view_confirm).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                if (editCallback == null) {
                    return;
                }

                editCallback.onConfirm();
            }
        });

        // The back arrow slides the frame tool bar out again.
        this.findViewById(R.id.frame_edit_back).setOnClickListener(new OnClickListener() {
            public void onClick(View paramAnonymousView) {
                hideFrameToolBar();
            }
        });


        // Each radio reapplies the stored transform when it changes, so switching between start,
        // end and all shows that transform at once.
        startRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyImageTransform();
            }
        });
        endRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyImageTransform();
            }
        });
        allRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyImageTransform();
            }
        });

    }

    /**
     * The baseline taken in showFrameToolBar right after the fit-to-screen reset. Saved and
     * applied transforms are relative to it, and applyImageTransform does nothing until the bar
     * has been opened once.
     */
    Matrix savedMatrix = null;
    float savedScale = 1.0f;
    float savedTransX = 0.f;
    float savedTransY = 0.f;
    /**
     * Created on the thread that builds the view and used only for the delayed save after a double
     * tap.
     */
    private Handler handler = new Handler();

    // Stores the touch view's zoom and offset (relative to the preview width) as the start or end transform
    private void saveCurrentTransform() {
        if (imageTouchView == null) {
            return;
        }

        if (currentImage == null) {
            return;
        }

        // The stored scale is a ratio to the baseline, so a touch scale of 1.5 against a baseline
        // of 1.0 is stored as 1.5.
        float scale = imageTouchView.getScale();
        scale = scale / savedScale;
        // The offsets are cut to whole pixels and then divided by the screen width. A 270 px pan
        // on a 1080 px screen is stored as 0.25.
        int transX = (int) (imageTouchView.getTransX() - savedTransX);
        int transY = (int) (imageTouchView.getTransY() - savedTransY);
        float transX1 = transX * 1.f / (screenWidth * 1.f);
        float transY1 = transY * 1.f / (screenWidth * 1.f);

        // With end checked, the values go to the end transform. With start or all checked, they go
        // to the start transform.
        if (endRadio.isChecked()) {
            currentImage.setEndScale(scale);
            currentImage.setEndPos(new PointF(transX1, transY1));
        } else {
            currentImage.setStartScale(scale);
            currentImage.setStartPos(new PointF(transX1, transY1));
        }

        // "All" also copies the same values into the end transform, so start and end match.
        if (allRadio.isChecked()) {
            currentImage.setEndScale(scale);
            currentImage.setEndPos(new PointF(transX1, transY1));
        }
    }


    /**
     * Opens the frame editor. It resolves the current image as the play button does, loads the
     * callback's bitmap into the preview, records the baseline, shows the stored transform, and
     * animates the bar in.
     */
    private void showFrameToolBar() {

        if (editCallback == null) {
            return;
        }

        Bitmap srcBitmap = editCallback.getCurBitmap();
        currentImage = editCallback.getCurSel();

        VideoImageRes last = null;
        if (editCallback != null && imageList != null) {
            List<VideoImageRes> selectList = imageList.getSelectList();
            if (selectList != null && selectList.size() > 0) {
                last = selectList.get(selectList.size() - 1);
            }
        }

        if (currentImage != null) {
            if (last != null && currentImage != last) {
                int position = srcList.indexOf(currentImage);
                imageList.setCurSelect(position);
            }
        } else {
            currentImage = last;
        }


        // Without an image or a usable bitmap the editor stays closed, though currentImage may
        // already have been changed above.
        if (currentImage == null || srcBitmap == null || srcBitmap.isRecycled()) {
            return;
        }

        if (frameToolBar != null && imageTouchView != null) {

            // New params are created only if the bar has none. In both cases its width and start
            // margin are then set to the full screen width, so it begins just off the right edge.
            LayoutParams params = (LayoutParams) frameToolBar.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.height = DensityUtil.dip2px(context, 50.f);
                params.gravity = Gravity.LEFT;
                params.leftMargin = screenWidth;
                this.frameToolBar.setLayoutParams(params);
            }
            final int screenW = DensityUtil.getScreenWidth(context);
            params.width = screenW;
            params.leftMargin = screenW;
            frameToolBar.setVisibility(View.VISIBLE);

            if (!srcBitmap.isRecycled()) {
                imageTouchView.setImageBitmap(srcBitmap);
            }

            // The preview starts almost transparent and is faded in by the animator below as the
            // bar slides in.
            imageTouchView.setAlpha(0.01f);
            imageTouchView.setVisibility(View.VISIBLE);
            imageTouchView.resetMatrix();

            imageTouchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            imageTouchView.setScaleEnabled(true);
            imageTouchView.setScrollEnabled(true);

            // The baseline is read after resetMatrix and the fit-to-screen display type, so it is
            // the untouched fitted view of this bitmap.
            savedMatrix = new Matrix(imageTouchView.getImageViewMatrix());
            savedScale = imageTouchView.getScale();
            savedTransX = imageTouchView.getTransX();
            savedTransY = imageTouchView.getTransY();

            // Shows the image's stored start or end transform on top of the baseline.
            applyImageTransform();


            // Slides the tool bar in from the right while fading the preview in
            ValueAnimator valueAnimator = ValueAnimator.ofInt(screenW, 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (frameToolBar == null) {
                        return;
                    }
                    if (imageTouchView == null) {
                        return;
                    }

                    // The margin runs from the screen width down to 0 over 500 ms.
                    int leftMargin = (int) animation.getAnimatedValue();
                    LayoutParams params = (LayoutParams) frameToolBar.getLayoutParams();
                    params.leftMargin = leftMargin;
                    frameToolBar.requestLayout();

                    if (leftMargin <= 5) {
                        frameVisible = true;
                    }
                    if (imageTouchView == null) {
                        return;
                    }
                    // Opacity tracks how far the bar has come in: a margin of 540 on a 1080 px
                    // screen gives 0.5, and a margin of 0 gives 1.
                    imageTouchView.setAlpha((screenWidth - leftMargin) * 1.f / (screenWidth * 1.f));
                }

            });
            valueAnimator.setDuration(500);
            valueAnimator.start();
        }
    }

    /**
     * Slides the frame tool bar back out to the right over 500 ms while fading the preview out.
     */
    private void hideFrameToolBar() {
        if (frameToolBar != null) {
            LayoutParams params = (LayoutParams) frameToolBar.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.height = DensityUtil.dip2px(context, 50.f);
                params.gravity = Gravity.LEFT;
                params.leftMargin = 0;
                this.frameToolBar.setLayoutParams(params);
            }

            // The margin animates from 0 up to the screen width, and the preview's opacity falls
            // from 1 to 0 along the way.
            final int screenW = screenWidth;
            frameToolBar.setVisibility(View.VISIBLE);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, screenW);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (frameToolBar == null) {
                        return;
                    }
                    if (imageTouchView == null) {
                        return;
                    }

                    int leftMargin = (Integer) animation.getAnimatedValue();
                    LayoutParams params = (LayoutParams) frameToolBar.getLayoutParams();
                    params.leftMargin = leftMargin;
                    frameToolBar.requestLayout();

                    imageTouchView.setAlpha((screenWidth - leftMargin) * 1.f / (screenWidth * 1.f));
                    // At the full width the bar becomes INVISIBLE again, which lets frame_view
                    // reopen it. The preview's bitmap is also cleared and the preview is removed
                    // from the layout.
                    if (leftMargin >= screenW) {
                        frameVisible = false;
                        frameToolBar.setVisibility(View.INVISIBLE);
                        imageTouchView.setImageBitmap(null);
                        imageTouchView.setVisibility(View.GONE);
                    }
                }

            });
            valueAnimator.setDuration(500);
            valueAnimator.start();
        }
    }

    // Shows the current image with its stored start or end transform
    private void applyImageTransform() {
        // Rebuilds the preview from the stored values, the reverse of saveCurrentTransform: stored
        // ratios are multiplied back out by the baseline and the screen width.
        if (imageTouchView == null) {
            return;
        }
        if (currentImage == null) {
            return;
        }
        if (savedMatrix == null) {
            return;
        }

        float startScale = currentImage.getStartScale();
        float endScale = currentImage.getEndScale();
        PointF startPos = currentImage.getStartPos();
        PointF endPos = currentImage.getEndPos();

        // For example, a start scale of 1.5 with baseline 1.0 zooms to 1.5, and a start x of 0.25
        // on a 1080 px screen with baseline x 0 translates by 270 px.
        float scale = startScale * savedScale;
        float x = startPos.x * screenWidth + savedTransX;
        float y = startPos.y * screenWidth + savedTransY;

        // Only the end radio selects the end transform. Start and all both show the start
        // transform.
        if (endRadio.isChecked() == true) {
            scale = endScale * savedScale;
            x = endPos.x * screenWidth + savedTransX;
            y = endPos.y * screenWidth + savedTransY;
        }


        // Resetting first means the offset is applied to a fresh fitted view, not added to the
        // previous one.
        imageTouchView.resetMatrix();
        imageTouchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        Matrix matrix = imageTouchView.getMatrix();
        matrix.postTranslate(x, y);

        imageTouchView.setImageMatrix(matrix);

        // The zoom is animated over 200 ms.
        imageTouchView.zoomTo(scale, 200);
    }


    /**
     * Exposes the strip so the host can work with it directly.
     */
    public ImageListView getImgListView() {
        return this.imageList;
    }

    /**
     * Stores the callback and, if srcList is already set, moves the strip's selection to the
     * callback's current image. A null callback only clears it.
     */
    public void setBaseEditViewChangedListener(EditCallback callback) {
        this.editCallback = callback;
        if(editCallback == null){
            return;
        }
        VideoImageRes curRes = editCallback.getCurSel();
        currentImage = curRes;

        if (currentImage != null) {
            if(imageList != null){
                if(srcList != null){
                    int pos = srcList.indexOf(currentImage);
                    imageList.setCurSelect(pos);
                }
            }
        }
    }

    /**
     * Changes the edited image. While the preview is visible, it also reloads the callback's
     * bitmap, skipping a null or recycled one.
     */
    public void setCurSel(VideoImageRes curSel) {
        this.currentImage = curSel;

        int visibility = this.imageTouchView.getVisibility();
        if (visibility == View.VISIBLE) {
            if (editCallback != null) {
                Bitmap curBm = editCallback.getCurBitmap();
                if (curBm != null && !curBm.isRecycled()) {
                    imageTouchView.setImageBitmap(curBm);
                }
            }
        }
    }

    /**
     * The listener is kept here and also handed to the strip.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        this.imageListListener = listener;
        if (this.imageList != null) {
            this.imageList.setImageListViewListener(this.imageListListener);
        }
    }

    /**
     * The list is shared by reference with the strip. Copy and the animation toggle change it in
     * place, and the callback hears of changes through onDataChanged.
     */
    public void setSrcList(List<VideoImageRes> srcList) {
        this.srcList = srcList;

        if (this.imageList != null) {
            this.imageList.setSrcList(this.srcList);
        }
    }

    /**
     * Implemented by the host: it supplies the current image and its bitmap, and receives duration
     * changes, copies, playback requests and the final confirm or cancel.
     */
    public interface EditCallback {

        Bitmap getCurBitmap();

        VideoImageRes getCurSel();

        void applyDuration(List<VideoImageRes> imageResList, float newDuration);

        void onConfirm();

        void onCancel();

        void onDataChanged();

        void playFrom(VideoImageRes imageRes);
    }
}
