// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the activity a
// YouTubePlayerView lives in. Nothing to add to a plain Activity here. Written from the app's callers.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
