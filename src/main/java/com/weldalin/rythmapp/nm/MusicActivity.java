package com.weldalin.rythmapp.nm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Host of the music library (MusicFragment). Opened from the rhythm screen with "rhythm"=true, the
 * clip of a track is held to the rhythm's 25 s.
 */
public class MusicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MusicFragment fragment = new MusicFragment();
            fragment.setAnimateClip(getIntent().getBooleanExtra("rhythm", false));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }
}
