/*
 * Draws animated GIFs over the video frame at the current time. For each GIF shown at that time, a
 * Movie is decoded once and cached, and a failed decode is cached too. The frame for the time
 * since the GIF's start, looped over its duration, is rendered into a reusable ARGB bitmap and
 * handed with its quad to the base sticker drawing. Call setTime before each draw; destroy
 * recycles the cached bitmaps.
 */
package show.editor.anim.gif.gpu.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;

import com.cynefen.slideshow.save.VideoGif;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.convert.sticker.StickerFilter;

/**
 * Passes the frame through and draws each GIF that is shown at the current time (startTime to
 * endTime, ms) on its quad: vertices are top left, top right, bottom left, bottom right in
 * output coordinates (-1..1). The GIF plays from its start time and loops.
 */
public class GifFilter extends StickerFilter {
    private final Context context;
    /**
     * setGifs copies the list, so later changes to the caller's list are not seen.
     */
    private List<VideoGif> gifs = new ArrayList<>();
    /**
     * A null value marks a file that failed to decode, so it is not decoded again on every frame;
     * containsKey tells that apart from a GIF not tried yet.
     */
    private final Map<VideoGif, Movie> movies = new HashMap<>();
    /**
     * One bitmap per GIF, sized to the movie and redrawn each frame.
     */
    private final Map<VideoGif, Bitmap> frames = new HashMap<>();
    private long time;

    public GifFilter(Context context) {
        this.context = context;
    }

    public void setGifs(List<VideoGif> gifs) {
        this.gifs = new ArrayList<>(gifs);
    }

    public void setTime(long ms) {
        time = ms;
    }

    @Override
    protected void drawOverlays() {
        super.drawOverlays();
        for (VideoGif gif : gifs) {
            // Both ends of the window are inclusive: a GIF from 1000 to 3000 shows at exactly
            // 3000.
            if (gif.path == null || gif.vertices == null || time < gif.startTime || time > gif.endTime) {
                continue;
            }
            Movie movie = movies.get(gif);
            if (movie == null && !movies.containsKey(gif)) {
                movie = Movie.decodeFile(gif.path);
                movies.put(gif, movie);
            }
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                continue;
            }
            Bitmap frame = frames.get(gif);
            boolean created = frame == null;
            if (created) {
                frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                frames.put(gif, frame);
            }
            // A duration of 0 becomes 1 so the modulo cannot divide by zero; the GIF then stays on
            // its first frame. With startTime 1000, time 3500 and duration 1000, the movie is set
            // to 500.
            int duration = movie.duration() > 0 ? movie.duration() : 1;
            movie.setTime((int) ((time - (long) gif.startTime) % duration));
            // Cleared first, so transparent parts of the GIF don't keep the previous frame's
            // pixels.
            frame.eraseColor(Color.TRANSPARENT);
            movie.draw(new Canvas(frame), 0, 0);
            // A bitmap drawn for the first time goes to drawBitmap alone; a reused one is passed
            // to updateBitmap after its pixels change.
            if (!created) {
                updateBitmap(frame);
            }
            float[] v = gif.vertices;
            // Reorders the corners from top-left, top-right, bottom-left, bottom-right to
            // bottom-left, bottom-right, top-left, top-right.
            drawBitmap(frame, new float[]{v[4], v[5], v[6], v[7], v[0], v[1], v[2], v[3]});
        }
    }

    @Override
    public void destroy() {
        // The bitmaps are recycled before the maps are cleared; the next draw after destroy
        // creates new ones.
        for (Bitmap frame : frames.values()) {
            frame.recycle();
        }
        frames.clear();
        movies.clear();
        super.destroy();
    }
}
