// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush): the named push
// registrars, and the handlers that AeroGearGCMMessageReceiver hands the messages to (main-thread
// handlers first; background handlers, on a worker thread). Written from the app's callers.
package org.jboss.aerogear.android.unifiedpush;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps named registrars in a static map filled by PushConfiguration.asRegistrar, and two static
 * handler lists that AeroGearGCMMessageReceiver reads on each message; config needs a no-argument
 * constructor and wraps any failure in IllegalArgumentException.
 */
public class RegistrarManager {

    static final Map<String, PushRegistrar> registrars = new HashMap<>();
    private static final CopyOnWriteArrayList<MessageHandler> mainThreadHandlers = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<MessageHandler> backgroundThreadHandlers = new CopyOnWriteArrayList<>();

    public static <T extends PushConfiguration> T config(String name, Class<T> type) {
        try {
            T config = type.newInstance();
            config.name = name;
            return config;
        } catch (Exception e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public static PushRegistrar getRegistrar(String name) {
        return registrars.get(name);
    }

    public static void registerMainThreadHandler(MessageHandler handler) {
        mainThreadHandlers.addIfAbsent(handler);
    }

    public static void unregisterMainThreadHandler(MessageHandler handler) {
        mainThreadHandlers.remove(handler);
    }

    public static void registerBackgroundThreadHandler(MessageHandler handler) {
        backgroundThreadHandlers.addIfAbsent(handler);
    }

    public static void unregisterBackgroundThreadHandler(MessageHandler handler) {
        backgroundThreadHandlers.remove(handler);
    }

    public static List<MessageHandler> getMainThreadHandlers() {
        return mainThreadHandlers;
    }

    public static List<MessageHandler> getBackgroundThreadHandlers() {
        return backgroundThreadHandlers;
    }
}
