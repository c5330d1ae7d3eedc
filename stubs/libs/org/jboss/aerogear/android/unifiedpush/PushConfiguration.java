// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush): a push
// configuration made by RegistrarManager.config(name, type); asRegistrar() builds its registrar
// and keeps it in RegistrarManager under that name. Written from the app's callers.
package org.jboss.aerogear.android.unifiedpush;

public abstract class PushConfiguration {

    String name;

    protected abstract PushRegistrar buildRegistrar();

    public PushRegistrar asRegistrar() {
        PushRegistrar registrar = buildRegistrar();
        RegistrarManager.registrars.put(name, registrar);
        return registrar;
    }
}
