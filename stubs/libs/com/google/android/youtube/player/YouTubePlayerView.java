// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): a view that
// "plays" a video by keeping its id and showing it as text. initialize(...) hands the listener a
// player at once. Written from the app's callers.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    private String videoId;

    public YouTubePlayerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                setText("YouTube: " + id);
            }
        }, false);
    }

    /** The id of the video last loaded, or null. */
    public String getVideoId() {
        return videoId;
    }
}
