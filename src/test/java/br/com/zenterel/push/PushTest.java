package br.com.zenterel.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.gcm.AeroGearGCMPushConfiguration;
import org.jboss.aerogear.android.unifiedpush.gcm.AeroGearGCMPushRegistrar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import br.com.zenterel.AppTest;
import br.com.zenterel.NotifyingHandler;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration at login, and a pushed message that becomes a notification. */
public class PushTest extends AppTest {

    private static final String PUSH_REGISTAR_NAME = "myPushRegistar";

    @Before
    public void semHandlers() {
        // the stand-in's handler lists are static: handlers left by earlier tests go away
        RegistrarManager.getMainThreadHandlers().clear();
        RegistrarManager.getBackgroundThreadHandlers().clear();
    }

    // a successful login registers with the alias matricula#filial
    @Test
    public void loginRegistraPushComAlias() {
        // a registrar not yet registered, in place of any left by earlier tests
        RegistrarManager.config(PUSH_REGISTAR_NAME, AeroGearGCMPushConfiguration.class).asRegistrar();
        loginAsUser();
        AeroGearGCMPushRegistrar registrar = (AeroGearGCMPushRegistrar) RegistrarManager.getRegistrar(PUSH_REGISTAR_NAME);
        assertTrue(registrar.isRegistered());
        assertEquals("1002#1", registrar.getAlias());
    }

    // with no handler registered, the receiver's default handler (manifest) posts the notification
    @Test
    public void pushSemHandlerNotifica() {
        recebe("Reuni%C3%A3o%20%C3%A0s%2015h%20no%20audit%C3%B3rio");
        confereNotificacao("Reunião às 15h no auditório");
    }

    // with the main screen open, it is the registered handler that posts the notification
    @Test
    public void pushComTelaPrincipalNotifica() {
        ContainerActivity main = loginAsUser();
        assertEquals(1, RegistrarManager.getMainThreadHandlers().size());
        assertTrue(RegistrarManager.getMainThreadHandlers().contains(main));
        recebe("Bom%20dia%2C%20equipe%21");
        confereNotificacao("Bom dia, equipe!");
    }

    /** A push as the system delivers it: the broadcast the manifest's receiver listens for. */
    private static void recebe(String alert) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("alert", alert));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification shows the decoded text and, touched, opens SplashActivity. */
    private static void confereNotificacao(String texto) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotifyingHandler.NOTIFICATION_ID);
        assertEquals(texto, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        try {
            n.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent aberta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), aberta.getComponent().getClassName());
    }
}
