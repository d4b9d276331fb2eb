package com.cynefen.slideshow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.utils.ClassUtils;
import com.cynefen.slideshow.database.GifSQLiteDBHelper;
import com.cynefen.videoeditor.widget.VideoImageShowView;
import com.weldalin.rythmapp.MainActivity;
import com.weldalin.rythmapp.activity.LauncherActivity;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Helpers the tests share. */
public class GifTestSupport {

    /**
     * ARouter finds its generated route classes by reading the APK's dex files; under Robolectric
     * they are read from the class path instead.
     */
    @Implements(ClassUtils.class)
    public static class ShadowRouteClassUtils {
        @Implementation
        public static Set<String> getFileNameByPackageName(Context context, String packageName) throws Exception {
            Set<String> names = new HashSet<>();
            Enumeration<URL> dirs = ShadowRouteClassUtils.class.getClassLoader().getResources(packageName.replace('.', '/'));
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                String[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).list() : new String[0];
                for (String file : files) {
                    if (file.endsWith(".class")) {
                        names.add(packageName + "." + file.substring(0, file.length() - 6));
                    }
                }
            }
            return names;
        }
    }

    /** Runs the main looper (and waits for background work) until condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds a finger on view for ms of the main looper's time, then lifts it. */
    public static void hold(View view, long ms) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A stroke's track reaches the preview on its render thread, as the finger is held. */
    public static void awaitRenderThread(VideoImageShowView preview) throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        preview.getInputOperator().queueEvent(queued::countDown);
        assertTrue(queued.await(5, TimeUnit.SECONDS));
    }

    /** The app's start: the splash, its 2 s, and the home screen on the intent it starts. */
    public static MainActivity startHome() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** A finger tap on the item at position, as the RecyclerView receives it. */
    public static void tap(RecyclerView list, int position) throws InterruptedException {
        waitUntil(() -> !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()
                && list.findViewHolderForAdapterPosition(position) != null);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Empties the GIF tables: the database helper is a singleton that outlives each test. */
    public static void clearGifs(Context context) {
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase().delete("Gif_ResourceInfo", null, null);
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase().delete("Gif_HistoryInfo", null, null);
    }

    /** A Gif_ResourceInfo row of a downloaded GIF; url null for a local one. */
    public static void insertGif(Context context, String title, String path, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_data", path);
        values.put("url", url);
        values.put("download_state", 0);
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase().insert("Gif_ResourceInfo", null, values);
    }
}
