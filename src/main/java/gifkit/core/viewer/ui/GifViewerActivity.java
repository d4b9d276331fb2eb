/*
 * Shows one local GIF file, whose path comes from the launching intent's filePath extra, in the
 * layout's image view, loaded by Glide.
 */
package gifkit.core.viewer.ui;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

import org.videoplus.musicvideo.slideshowtemp.R;

/**
 * Shows the GIF of the extra filePath full screen.
 */
public class GifViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_viewer);
        String path = getIntent().getStringExtra("filePath");
        // With no filePath extra, the layout still shows but nothing is loaded into the image
        // view.
        if (path != null) {
            ImageView view = findViewById(R.id.gif_view);
            Glide.with(this).load(new File(path)).into(view);
        }
    }
}
