/*
 * Lets the user pick one image or video from pager tabs and passes it on as a prepared media
 * resource. A click turns the item into a resource through FrameExtractor and appends it to
 * selectedItems. The whole list is then prepared on an IO thread. Back on the main thread only the
 * last selection is kept. Depending on the mode extra, the result either starts targetActivity or
 * is returned to the caller, and the screen then closes without an ad.
 */
package com.weldalin.rythmapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.adapter.EffectPagerAdapter;
import com.weldalin.rythmapp.adapter.LocalMediaAdapter;
import com.weldalin.rythmapp.model.LocalMediaItem;
import com.weldalin.rythmapp.util.FrameExtractor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.nordavia.lib.media.DMMediaItemRes;

public class SingleGalleryActivity extends BaseActivity {
    EffectPagerAdapter adapter;
    private FrameLayout adContainer;
    private int[] titleResIds;
    private int mode;
    /**
     * Grows by one resource per accepted click; it goes whole to prepareItems and is then trimmed
     * to its last entry before being sent.
     */
    ArrayList<DMMediaItemRes> selectedItems;
    private Class targetActivity;
    private ViewPager viewPager;
    /**
     * Non-null and not disposed while a preparation runs. RxJava marks it disposed once the stream
     * completes, which lets the next click through.
     */
    private Disposable prepareDisposable;

    public SingleGalleryActivity() {
        this.titleResIds = new int[]{2131821119};
        this.selectedItems = new ArrayList<DMMediaItemRes>();
        this.targetActivity = VideoMainActivity.class;
    }

    private void initAdContainer() {
        this.adContainer = this.findViewById(2131296368);
    }

    private void setupExtras() {
    }

    @Override
    protected String getBackAdId() {
        return "gallery_act";
    }

    @Override
    protected String getInterstitialAdId() {
        return "gallery_act";
    }

    @Override
    protected void initState(final Bundle bundle) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentAndInit(2131493153, bundle);
        this.initAdContainer();
        this.setupExtras();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the main-thread callback from starting an activity or setting a result
        // after this screen is gone.
        if (prepareDisposable != null) {
            prepareDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {
        // Defaults to 1, which starts targetActivity; any other value returns the selection
        // through setResult.
        this.mode = this.getIntent().getIntExtra("MODE_DATA", 1);
        (this.adapter = new EffectPagerAdapter(this.getSupportFragmentManager())).setListener(new LocalMediaAdapter.LocalMediaListener() {
            @Override
            public void onItemClick(final LocalMediaItem localMediaItem) {
                // Drops clicks while an earlier preparation is still running, so only one hand-off
                // happens at a time.
                if (prepareDisposable != null && !prepareDisposable.isDisposed()) {
                    return;
                }
                DMMediaItemRes mediaRes;
                if (localMediaItem.isVideo()) {
                    mediaRes = FrameExtractor.createVideoRes(SingleGalleryActivity.this, localMediaItem.getPath());
                } else {
                    mediaRes = FrameExtractor.createImageRes(SingleGalleryActivity.this, localMediaItem.getPath());
                }
                // A null resource or path means the click adds nothing and starts no preparation.
                if (mediaRes != null && mediaRes.getPath() != null) {
                    selectedItems.add(mediaRes);

                    prepareDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(final ObservableEmitter<Integer> emitter) {
                            // Runs on the IO scheduler; the single value 15 it emits is the only
                            // value the consumer acts on.
                            FrameExtractor.prepareItems(SingleGalleryActivity.this, selectedItems);
                            emitter.onNext(15);
                            emitter.onComplete();
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {

                        @Override
                        public void accept(final Integer n) {
                            if (n == 15) {
                                // keep only the most recently selected item
                                if (selectedItems.size() > 1) {
                                    DMMediaItemRes lastItem = selectedItems.get(selectedItems.size() - 1);
                                    selectedItems.clear();
                                    selectedItems.add(lastItem);
                                }
                                final Intent intent = new Intent();
                                // Both modes send the list under "video_and_image"; mode 1 also
                                // forwards this screen's own "extra_function" extra.
                                intent.putParcelableArrayListExtra("video_and_image", selectedItems);
                                if (mode == 1) {
                                    intent.setClass(SingleGalleryActivity.this, targetActivity);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("extra_function", getIntent().getStringExtra("extra_function"));
                                    startActivity(intent);
                                } else {
                                    setResult(RESULT_OK, intent);
                                }
                                SingleGalleryActivity.this.finishWithoutAd();
                            }
                        }
                    });
                }
            }
        });
        // viewPager is assigned in initListener, so initListener must run before initView or this
        // line throws.
        this.viewPager.setAdapter(this.adapter);
    }

    @Override
    protected void initListener() {
        this.viewPager = findViewById(R.id.viewPager);
        this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
    }
}
