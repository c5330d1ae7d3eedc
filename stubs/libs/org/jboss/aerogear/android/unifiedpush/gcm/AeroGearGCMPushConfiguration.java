// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush.gcm): the settings
// of a push registration, set with the fluent setters; asRegistrar() gives an
// AeroGearGCMPushRegistrar. Written from the app's callers.
package org.jboss.aerogear.android.unifiedpush.gcm;

import org.jboss.aerogear.android.unifiedpush.PushConfiguration;
import org.jboss.aerogear.android.unifiedpush.PushRegistrar;

import java.net.URI;

public class AeroGearGCMPushConfiguration extends PushConfiguration {

    private URI pushServerURI;
    private String[] senderIds;
    private String variantID;
    private String secret;
    private String alias;

    public AeroGearGCMPushConfiguration setPushServerURI(URI pushServerURI) {
        this.pushServerURI = pushServerURI;
        return this;
    }

    public URI getPushServerURI() {
        return pushServerURI;
    }

    public AeroGearGCMPushConfiguration setSenderIds(String... senderIds) {
        this.senderIds = senderIds;
        return this;
    }

    public String[] getSenderIds() {
        return senderIds;
    }

    public AeroGearGCMPushConfiguration setVariantID(String variantID) {
        this.variantID = variantID;
        return this;
    }

    public String getVariantID() {
        return variantID;
    }

    public AeroGearGCMPushConfiguration setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public String getSecret() {
        return secret;
    }

    public AeroGearGCMPushConfiguration setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Nothing is checked here, so asRegistrar() succeeds without a server URI, sender ids, variant
     * or secret; AeroGear's configuration throws IllegalStateException when one of these is
     * missing.
     */
    @Override
    protected PushRegistrar buildRegistrar() {
        return new AeroGearGCMPushRegistrar(this);
    }
}
