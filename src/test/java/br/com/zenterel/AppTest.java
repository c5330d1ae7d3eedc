package br.com.zenterel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.SplashActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.LoginFragment;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs in this JVM with its seed state, and the app
 * is driven through its real screens, from SplashActivity, as a user drives it.
 * Seed users: 1001/admin123 (administrator, branch 1), 1002/senha123 (standard, branch 1),
 * 1003/primeiro123 (first access, branch 2).
 */
@RunWith(ZenterelTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        Backend.start();
        Backend.reset();
        // a new process: the login form kept in a static field is built again
        Field view = LoginFragment.class.getDeclaredField("view");
        view.setAccessible(true);
        view.set(null, null);
    }

    /** Runs the main looper until the condition holds; the app's HTTP calls run on other threads. */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // a bounded step: a running animation keeps scheduling frames, so idle() may never end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            } catch (Exception ignored) {
            }
        }
        fail("timed out waiting for the screen");
    }

    /** The text of the activity's TextView (or EditText) with that id. */
    public static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the text into the activity's field with that id. */
    public static void digitar(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /** Opens the administrator's "Cadastrar usuário" form and fills it, profile PADRAO and job title Estagiário; OK is the caller's. */
    public static AlertDialog cadastroPreenchido(ContainerActivity main, String login, String senha, String nome, int filial) {
        main.findViewById(R.id.rrNovoUsuario).performClick();
        AlertDialog cadastro = (AlertDialog) ShadowDialog.getLatestDialog();
        final Spinner cargo = cadastro.findViewById(R.id.spCargo);
        idleUntil(() -> cargo.getCount() == 6);
        ((TextView) cadastro.findViewById(R.id.edLogin)).setText(login);
        ((TextView) cadastro.findViewById(R.id.edSenha)).setText(senha);
        ((TextView) cadastro.findViewById(R.id.edNome)).setText(nome);
        ((Spinner) cadastro.findViewById(R.id.spPerfil)).setSelection(2);      // PADRAO (id 2)
        cargo.setSelection(5);                                                 // Estagiário (id 7)
        ((Spinner) cadastro.findViewById(R.id.spFilial)).setSelection(filial);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));     // the spinners report their choice
        return cadastro;
    }

    /** How many progress dialogs are on screen (the message of the day, an AlertDialog, may come up at any time). */
    public static int dialogosAbertos() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                n++;
            }
        }
        return n;
    }

    /** Waits for the activity to start another one, and starts it as the system would. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The app's start: the splash screen, then the login screen with its branches loaded. */
    public static LoginFragAct openLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LoginFragAct login = next(splash, LoginFragAct.class);
        final Spinner spinner = login.findViewById(R.id.spinner);
        idleUntil(() -> spinner.getAdapter().getCount() > 1);
        return login;
    }

    /** Types matrícula and password on the login screen, picks the branch and touches ENTRAR. */
    public static void typeLogin(LoginFragAct login, String matricula, String senha, int branchPosition) {
        Spinner spinner = login.findViewById(R.id.spinner);
        spinner.setSelection(branchPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ((TextView) login.findViewById(R.id.matricula)).setText(matricula);
        ((TextView) login.findViewById(R.id.login)).setText(senha);
        login.findViewById(R.id.btnEntrar).performClick();
    }

    /** Logs in from the app's start and returns the main screen it opens. */
    public static ContainerActivity loginAs(String matricula, String senha, int branchPosition) {
        LoginFragAct login = openLogin();
        typeLogin(login, matricula, senha, branchPosition);
        return next(login, ContainerActivity.class);
    }

    public static ContainerActivity loginAsAdmin() {
        return loginAs("1001", "admin123", 0);
    }

    public static ContainerActivity loginAsUser() {
        return loginAs("1002", "senha123", 0);
    }
}
