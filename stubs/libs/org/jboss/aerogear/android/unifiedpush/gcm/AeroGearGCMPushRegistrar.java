// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush.gcm): the
// registrar of an AeroGearGCMPushConfiguration. There is no push server here, so register(...) only
// records the registration (with the configuration's alias) and reports success. Written from the
// app's callers.
package org.jboss.aerogear.android.unifiedpush.gcm;

import android.content.Context;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.PushRegistrar;

public class AeroGearGCMPushRegistrar implements PushRegistrar {

    private final AeroGearGCMPushConfiguration configuration;
    private boolean registered;
    private String alias;

    public AeroGearGCMPushRegistrar(AeroGearGCMPushConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void register(Context context, Callback<Void> callback) {
        registered = true;
        alias = configuration.getAlias();
        callback.onSuccess(null);
    }

    public AeroGearGCMPushConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isRegistered() {
        return registered;
    }

    /** The alias registered by register(...), or null before it. */
    public String getAlias() {
        return alias;
    }
}
