/*
 * Builds a black full-screen frame holding a centred VideoView. The view is sized to the largest
 * box with the clip's aspect that fits the display. Playback then starts with the standard media
 * controller and pauses whenever the activity pauses.
 */
package com.sytetix.beautyui.gpuimage.sample.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the clip named by the "movie_name" extra, as large as the screen allows at the aspect of
 * the "video_width" and "video_height" extras.
 */
public class ActivityMediaPlayerTest extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("movie_name");
        // If either dimension is missing (0), the view keeps the full screen size.
        int videoWidth = getIntent().getIntExtra("video_width", 0);
        int videoHeight = getIntent().getIntExtra("video_height", 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying in long. A wider clip fills the width
            // and gets a shorter height; otherwise it fills the height. Example: a 1920x1080 clip
            // on a 1080x1920 screen gives 1920*1920 > 1080*1080, so the height becomes
            // 1080*1080/1920 = 607.
            if ((long) videoWidth * height > (long) videoHeight * width) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        setContentView(root);

        videoView.setMediaController(new MediaController(this));
        // Without a path the view stays empty, though the controller is still attached.
        if (path != null) {
            videoView.setVideoPath(path);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }
}
