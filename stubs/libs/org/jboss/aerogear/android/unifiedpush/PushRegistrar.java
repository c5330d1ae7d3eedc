// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush): registers the
// device for push messages. Written from the app's callers.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;

import org.jboss.aerogear.android.core.Callback;

public interface PushRegistrar {

    void register(Context context, Callback<Void> callback);
}
