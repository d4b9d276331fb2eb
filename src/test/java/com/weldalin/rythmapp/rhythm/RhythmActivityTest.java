package com.weldalin.rythmapp.rhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalin.rythmapp.R;
import com.weldalin.rythmapp.rhythm.crop.ImageCropView;
import com.weldalin.rythmapp.rhythm.view.RhythmFilterView;
import com.weldalin.rythmapp.rhythm.view.RhythmMusicBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RhythmActivityTest {

    @Test
    public void screenOpensWithAnImageAndItsPanelsReachThePlayer() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RhythmActivity activity = Robolectric.buildActivity(RhythmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RhythmActivity.class).putExtra("rhythm_user", photo.getPath()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        FrameLayout top = activity.findViewById(R.id.top_container);
        FrameLayout bottom = activity.findViewById(R.id.bottom_container);
        assertTrue(top.getChildAt(0) instanceof ImageCropView);
        ((ImageCropView) top.getChildAt(0)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, top.getChildCount());

        activity.findViewById(R.id.btn_sound).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmMusicBar);
        activity.findViewById(R.id.btn_effect).performClick();
        assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof RhythmParticleView);
        activity.findViewById(R.id.btn_fliter).performClick();
        RhythmFilterView filters = (RhythmFilterView) bottom.getChildAt(bottom.getChildCount() - 1);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        activity.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        RecyclerView list = filters.findViewById(R.id.rv_music);
        list.getChildAt(3).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        activity.findViewById(R.id.surface_view).performClick();
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        int layers = decor.getChildCount();
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // the export progress shows as an overlay on the decor view
        assertEquals(layers + 1, decor.getChildCount());
    }
}
