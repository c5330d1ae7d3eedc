// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the result of
// starting the player service. Here the service is always there, so SUCCESS is the only value.
// Written from the app's callers.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
