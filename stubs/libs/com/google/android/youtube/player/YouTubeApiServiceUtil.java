// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the check that
// the player service is available; the stand-in player always is. Written from the app's callers.
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
