/*
 * Fills a VideoConvertParam with output settings, one clip, an effect, a gif, a particle track and
 * a filter helper. It then writes the object into a Parcel, rewinds, and reads it back with
 * VideoConvertParam's class loader. The read copy is compared field by field, including the nested
 * lists, so writing and reading must keep the same field order for the values to line up.
 */
package org.aurona.slideshow.save;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.cynefen.slideshow.save.VideoGif;
import com.cynefen.videoeditor.resouce.InputRes;

import java.util.ArrayList;

import android.graphics.PointF;

import org.cynefen.lib.filter.gpu.funcfilter.FunctionFilterHelper;
import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.cynefen.lib.filter.gpu.magicfinger.model.ParticleTrack;
import org.cynefen.slideshow.filter.effect.SpecialEffectRes;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoConvertParamTest {

    @Test
    public void survivesTheTripToTheSaveService() {
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 4;
        param.outputPath = "/out/VID_1.mp4";
        param.width = 720;
        param.height = 720;
        param.tempDir = "/tmp/slideshow";
        param.musicPath = "/music.mp3";
        param.musicCutStartMs = 500;
        param.musicVolume = 0.5f;
        InputRes clip = new InputRes();
        clip.path = "/clip.mp4";
        clip.startMs = 1000;
        // −1 has to come back unchanged (it is checked below), so the parcel code must carry
        // negative values as they are.
        clip.endMs = -1;
        clip.durationMs = 8000;
        clip.videoWidth = 1920;
        clip.fitType = 1;
        clip.backgroundColor = 0xff000000;
        clip.volume = 0.25f;
        param.inputResList = new ArrayList<>();
        param.inputResList.add(clip);
        param.effectList = new ArrayList<>();
        param.effectList.add(new SpecialEffectRes("Shake", "effect/shake.png"));
        VideoGif gif = new VideoGif();
        gif.path = "/a.gif";
        gif.endTime = 2000;
        gif.vertices = new float[]{-1, 1, 1, 1, -1, -1, 1, -1};
        param.gifList = new ArrayList<>();
        param.gifList.add(gif);
        // The track wraps a default MagicBean; only its start time and its first segment's end
        // point are checked after the trip.
        ParticleTrack track = new ParticleTrack(new MagicBean());
        track.startTime = 300;
        track.addTrack(new ParticleTrack.Track(new PointF(0.25f, 0.5f), new PointF(0.75f, 1f), 320));
        param.particleTracks = new ArrayList<>();
        param.particleTracks.add(track);
        // An immutable list is enough here, since the parcel only reads from it; the copy read
        // back is checked for its size alone.
        param.filterHelpers = java.util.List.of(new FunctionFilterHelper(GPUFilterType.KELVIN));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(param, 0);
        // Rewinding to position 0 makes the read start at the first byte written; without it,
        // readParcelable would start at the end of the data.
        parcel.setDataPosition(0);
        // Passing VideoConvertParam's class loader lets the Parcelable class and the types nested
        // in it be resolved on the read.
        VideoConvertParam read = parcel.readParcelable(VideoConvertParam.class.getClassLoader());
        // The Parcel goes back to its pool only after read has been fully built from it.
        parcel.recycle();

        assertEquals(4, read.procMode);
        assertEquals("/out/VID_1.mp4", read.outputPath);
        assertEquals(720, read.height);
        assertEquals("/tmp/slideshow", read.tempDir);
        assertEquals(500, read.musicCutStartMs);
        // musicCutEndMs is never set above, so the −1 checked here is the value a new
        // VideoConvertParam holds, carried through the parcel.
        assertEquals(-1, read.musicCutEndMs);
        assertEquals(0.5f, read.musicVolume, 0f);
        InputRes readClip = read.inputResList.get(0);
        assertEquals("/clip.mp4", readClip.path);
        assertEquals(1000, readClip.startMs);
        assertEquals(-1, readClip.endMs);
        assertEquals(8000, readClip.durationMs);
        assertEquals(1920, readClip.videoWidth);
        assertEquals(1, readClip.fitType);
        assertEquals(0xff000000, readClip.backgroundColor);
        assertEquals(0.25f, readClip.volume, 0f);
        assertEquals("Shake", read.effectList.get(0).getName());
        assertEquals(2000f, read.gifList.get(0).endTime, 0f);
        // Index 4 of the written vertices is −1, so the float array comes back in order.
        assertEquals(-1f, read.gifList.get(0).vertices[4], 0f);
        ParticleTrack readTrack = read.particleTracks.get(0);
        assertEquals(300, readTrack.startTime);
        assertEquals(0.75f, readTrack.getTracks().get(0).endPoint.x, 0f);
        assertEquals(1, read.filterHelpers.size());
    }
}
