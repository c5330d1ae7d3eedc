/*
 * Checks that the splash screen, once two seconds of main-looper time have passed, starts the
 * login activity and finishes itself, and that a login activity built from that same intent
 * inflates its Entrar button. It runs under ZenterelTestRunner.
 */
package br.com.zenterel;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import br.com.zenterel.activitys.SplashActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ZenterelTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the paused main looper by two seconds of fake time, so anything the splash
        // posted with a delay of up to two seconds runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginFragAct.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        LoginFragAct login = Robolectric.buildActivity(LoginFragAct.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.btnEntrar));
    }
}
