/*
 * Plays one YouTube video in a full-screen activity. onCreate reads the video id from the Intent
 * and starts the player view's initialization. The video is loaded in the success callback; a
 * failure only shows a toast.
 */
package br.com.zenterel.utils;

import android.os.Bundle;
import android.widget.Toast;

import br.com.zenterel.R;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubeFullActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final String API_KEY = "YOUR_API_KEY";

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_full);
        // The video id is read from the "VideoIdRemo" extra before initialize is called, so the
        // callback can use it.
        videoId = getIntent().getStringExtra("VideoIdRemo");
        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
        playerView.initialize(API_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When the player restored its own earlier state, loading the video again would restart it
        // from the beginning.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(getApplicationContext(), "Erro ao iniciar video", Toast.LENGTH_LONG).show();
    }
}
