/*
 * Builds its only view in code: a VideoView with a MediaController anchored to it. Playback starts
 * at once, and the activity itself is the error listener.
 */
package com.zenbera.videodownloader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenbera.videodownloader.utils.LauncherUtils;

/**
 * Plays the intent's URI; a video it cannot play goes to another app.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LauncherUtils.launchExternalApp(this, getIntent().getData());
        finish();
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true;
    }
}
