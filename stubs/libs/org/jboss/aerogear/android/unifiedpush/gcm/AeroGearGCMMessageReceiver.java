// Stand-in for AeroGear Android Push 2.x (org.jboss.aerogear.android.unifiedpush.gcm): receives a
// push message (action com.google.android.c2dm.intent.RECEIVE) and hands its extras to the
// handlers registered in RegistrarManager: the main-thread handlers here (onReceive runs on the
// main thread), the background ones on a worker thread. When none is registered, it makes the
// default handler named by this receiver's meta-data DEFAULT_MESSAGE_HANDLER_KEY in the manifest
// and hands it the message. Written from the app's callers.
package org.jboss.aerogear.android.unifiedpush.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;

import java.util.List;

public class AeroGearGCMMessageReceiver extends BroadcastReceiver {

    public static final String DEFAULT_MESSAGE_HANDLER_KEY = "DEFAULT_MESSAGE_HANDLER_KEY";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Bundle message = intent.getExtras();
        List<MessageHandler> mainThreadHandlers = RegistrarManager.getMainThreadHandlers();
        List<MessageHandler> backgroundThreadHandlers = RegistrarManager.getBackgroundThreadHandlers();

        if (mainThreadHandlers.isEmpty() && backgroundThreadHandlers.isEmpty()) {
            try {
                ActivityInfo info = context.getPackageManager().getReceiverInfo(
                        new ComponentName(context, getClass()), PackageManager.GET_META_DATA);
                String name = info.metaData.getString(DEFAULT_MESSAGE_HANDLER_KEY);
                MessageHandler handler = (MessageHandler) Class.forName(name).newInstance();
                handler.onMessage(context, message);
            } catch (Exception e) {
                Log.e("AeroGearGCMMessageReceiver", "default message handler", e);
            }
            return;
        }

        for (MessageHandler handler : mainThreadHandlers) {
            handler.onMessage(context, message);
        }
        for (final MessageHandler handler : backgroundThreadHandlers) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.onMessage(context, message);
                }
            }).start();
        }
    }
}
