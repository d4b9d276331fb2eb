package com.weldalin.rythmapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalin.rythmapp.activity.LauncherActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.online.OnlineStandInServer;

/**
 * Starts the app in its host (Robolectric), as the README's "Start" section runs it:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Not a test (no "Test" in its name, so the plain mvn test leaves it out): it prints the screens
 * that come up and the home tiles, and writes target/start-splash.png and target/start-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static OnlineStandInServer server;

    @BeforeClass
    public static void startOnlineStandIn() throws IOException {
        // Port 0 lets the server bind any free port; getBaseUrl then reports the one chosen.
        server = new OnlineStandInServer(Files.createTempDirectory("online").toFile()).start(0);
        // Set before start() builds any activity.
        System.setProperty("online.base.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopOnlineStandIn() {
        // Stops the server once after all tests in the class.
        server.stop();
    }

    @Test
    public void start() throws IOException {
        // setup() takes the activity through create, start and resume, so its views exist.
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("Screen: " + splash.getClass().getName());
        draw(splash, "target/start-splash.png");

        // Two seconds of main-looper time lets the launcher's delayed start of the next screen
        // fire.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the launcher's own intent gives the home screen the same extras a real
        // start would.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen: " + home.getClass().getName());
        List<String> tiles = new ArrayList<>();
        collectTiles(home.findViewById(android.R.id.content), tiles);
        System.out.println("Home tiles: " + String.join(", ", tiles));
        draw(home, "target/start-home.png");
    }

    /** The labels of the clickable text views, in layout order. */
    private static void collectTiles(View view, List<String> tiles) {
        // A clickable text view counts as a tile and its children are not searched; other groups
        // are walked depth first, so tiles come out in layout order.
        if (view instanceof TextView && view.hasOnClickListeners()) {
            tiles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    private static void draw(Activity activity, String path) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor is measured and laid out at a fixed 1080 by 1920, so the drawing has bounds
        // that do not depend on the host's display.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The stream is closed even if compress throws; PNG is lossless, so the quality value has
        // no effect.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(path).getPath());
    }
}
