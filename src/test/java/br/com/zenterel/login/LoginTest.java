package br.com.zenterel.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.SplashActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.utils.Conexao;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, forgot password, reset/change password; and their branches. */
public class LoginTest extends AppTest {

    private static final String EMAIL_ANA = "ana.souza@zenterel.example";

    // the login screen: weekday, date and branches; without a connection the spinner says so and a touch retries
    @Test
    public void inicioMostraDataEFiliaisETentaDeNovo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LoginFragAct login = next(splash, LoginFragAct.class);

        Date hoje = new Date();
        assertEquals(new SimpleDateFormat("EEEE").format(hoje).toUpperCase(), texto(login, R.id.textView2));
        assertEquals(new SimpleDateFormat("dd 'de' MMMM 'de' yyyy").format(hoje).toUpperCase(), texto(login, R.id.textView3));
        Spinner spinner = login.findViewById(R.id.spinner);
        assertEquals("Tente Novamente", item(spinner, 0));
        esperaTexto(login, "Sem Conexão");

        shadowOf(cm).setActiveNetworkInfo(rede);
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        esperaFiliais(spinner);
        assertEquals("Matriz", item(spinner, 0));
        assertEquals("Barcarena", item(spinner, 1));
    }

    // the right matrícula, password and branch open the main screen and close the login
    @Test
    public void loginAbreTelaPrincipal() {
        LoginFragAct login = openLogin();
        typeLogin(login, "1002", "senha123", 0);
        next(login, ContainerActivity.class);
        assertTrue(login.isFinishing());
    }

    // login after a rotation: the new screen's form logs in and closes that screen
    @Test
    public void loginDepoisDeGirarATela() {
        ActivityController<LoginFragAct> tela = Robolectric.buildActivity(LoginFragAct.class).setup();
        esperaFiliais(tela.get().findViewById(R.id.spinner));
        LoginFragAct login = tela.recreate().get();
        esperaFiliais(login.findViewById(R.id.spinner));
        typeLogin(login, "1002", "senha123", 0);
        next(login, ContainerActivity.class);
        assertTrue(login.isFinishing());
    }

    // the login screen and its reset screen closed while their branch lists load
    @Test
    public void fechadaEnquantoCarregaFiliais() {
        PausedExecutorService tarefas = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tarefas);                       // the lists arrive after the close
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginFragAct.class)
                .putExtra("redefinir_senha", true);
        ActivityController<LoginFragAct> tela = Robolectric.buildActivity(LoginFragAct.class, intent).setup();
        Spinner login = tela.get().findViewById(R.id.spinner);
        Spinner redefinir = tela.get().findViewById(R.id.spinnerFilial);
        tela.pause().stop().destroy();
        tarefas.runAll();
        esperaFiliais(login);
        esperaFiliais(redefinir);
    }

    // a password with a "/" (given by the administrator's registration) is sent encoded and logs in
    @Test
    public void senhaComBarraEntra() {
        ContainerActivity main = loginAsAdmin();
        AlertDialog cadastro = cadastroPreenchido(main, "3003", "abc/123", "Rui Costa", 1);
        cadastro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Usuário cadastrado!".equals(ShadowToast.getTextOfLatestToast()));
        LoginFragAct login = Robolectric.buildActivity(LoginFragAct.class).setup().get();
        esperaFiliais(login.findViewById(R.id.spinner));
        typeLogin(login, "3003", "abc/123", 0);
        next(login, AlterarDadosActivity.class);                                // a first access
    }

    // refused logins: empty matrícula, empty password (nothing sent), wrong password (server's message),
    // an answer that is not JSON
    @Test
    public void loginRecusado() {
        LoginFragAct login = openLogin();
        typeLogin(login, "", "senha123", 0);
        esperaTexto(login, "Matrícula ou Senha Incorretos");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        typeLogin(login, "1002", "", 0);
        esperaTexto(login, "Matrícula ou Senha Incorretos");
        assertNull(ShadowToast.getLatestToast());

        typeLogin(login, "1002", "errada", 0);
        idleUntil(() -> "Matrícula ou senha inválida".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("ENTRAR", texto(login, R.id.btnEntrar));

        // a page that is not JSON (a proxy's error page, say) in place of the server's answer
        Backend.responderSemJson("Login");
        typeLogin(login, "1002", "senha123", 0);
        esperaTexto(login, "Erro de login");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // "Esqueci minha senha" sends the e-mail, says so and returns to the login form
    @Test
    public void esqueciMinhaSenhaEnviaEmail() {
        LoginFragAct login = openLogin();
        login.findViewById(R.id.tvEsqueciMinhaSenha).performClick();
        idleUntil(() -> login.getFragmentManager().findFragmentByTag("loginfrag") != null);
        Fragment form = login.getFragmentManager().findFragmentByTag("loginfrag");
        Spinner spinner = form.getView().findViewById(R.id.spinnerEMS);
        esperaFiliais(spinner);
        ((TextView) form.getView().findViewById(R.id.matricula)).setText("1002");
        ((TextView) form.getView().findViewById(R.id.email)).setText(EMAIL_ANA);
        form.getView().findViewById(R.id.btnAlterar).performClick();

        esperaTexto(login, "Verifique seu email!");
        assertNull(login.getFragmentManager().findFragmentByTag("loginfrag"));
        List<String> links = Backend.linksRedefinicao();
        assertEquals(1, links.size());
    }

    // offline: the forgot-password screen says so and stays open
    @Test
    public void esqueciMinhaSenhaSemConexao() {
        LoginFragAct login = openLogin();
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.tvEsqueciMinhaSenha).performClick();
        esperaTexto(login, "Sem Conexão");
        Fragment form = login.getFragmentManager().findFragmentByTag("loginfrag");
        assertEquals("Tente Novamente", item(form.getView().findViewById(R.id.spinnerEMS), 0));
        assertFalse(login.isFinishing());
    }

    // the e-mailed link opens the reset screen, which sets the new password (a "/" in it is sent encoded); the user then logs in
    @Test
    public void linkRedefineSenha() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Conexao.post(app.getString(R.string.urlendEmailRecoverPass) + "/" + EMAIL_ANA + "/1/1002/0");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Backend.linksRedefinicao().get(0)));
        assertEquals(LoginFragAct.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LoginFragAct login = Robolectric.buildActivity(LoginFragAct.class, link).setup().get();

        esperaFiliais(login.findViewById(R.id.spinner));
        redefine(login, "1002", "nova/456", "nova/456");
        esperaTexto(login, "Senha Atualizada!");
        assertNull(login.getFragmentManager().findFragmentByTag("redefinirfrag"));

        typeLogin(login, "1002", "nova/456", 0);
        next(login, ContainerActivity.class);

        // the same link again: the server refuses it and the screen says why
        LoginFragAct outra = Robolectric.buildActivity(LoginFragAct.class, link).setup().get();
        redefine(outra, "1002", "nova789", "nova789");
        esperaTexto(outra, "Link de redefinição inválido ou já utilizado.");
    }

    // a password change without a link (after a login): passwords that differ are refused; then the change sends
    // the current password as the old one, and the user logs in with the new one; once more, the
    // user leaving the screen before the answer: the login screen says it
    @Test
    public void trocaSemLinkComSenhasDiferentes() {
        loginAsUser();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginFragAct.class)
                .putExtra("redefinir_senha", true);
        LoginFragAct login = Robolectric.buildActivity(LoginFragAct.class, intent).setup().get();

        redefine(login, "1002", "nova456", "nova789");
        esperaTexto(login, "Senhas não são iguais.");
        redefine(login, "1002", "nova456", "nova456");
        esperaTexto(login, "Senha Atualizada!");

        esperaFiliais(login.findViewById(R.id.spinner));
        typeLogin(login, "1002", "nova456", 0);
        next(login, ContainerActivity.class);

        LoginFragAct outra = Robolectric.buildActivity(LoginFragAct.class, intent).setup().get();
        esperaFiliais(outra.findViewById(R.id.spinnerFilial));
        PausedExecutorService tarefas = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tarefas);                       // the answer comes after Back
        redefine(outra, "1002", "nova789", "nova789");
        outra.onBackPressed();
        tarefas.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        esperaTexto(outra, "Senha Atualizada!");
    }

    // an expired session (codigo 2): the feed's load sends the user back to the login screen
    @Test
    public void sessaoExpiradaVoltaAoLogin() {
        ContainerActivity main = loginAsUser();
        Backend.reset();
        main.findViewById(R.id.imgFeedGeral).performClick();
        next(main, LoginFragAct.class);
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    /** Types the reset form (branch: first in the list) and touches ALTERAR. */
    private static void redefine(Activity login, String matricula, String senha, String confirmacao) {
        Spinner spinner = login.findViewById(R.id.spinnerFilial);
        esperaFiliais(spinner);
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ((TextView) login.findViewById(R.id.edmat)).setText(matricula);
        ((TextView) login.findViewById(R.id.edSenha1)).setText(senha);
        ((TextView) login.findViewById(R.id.edConfSenha)).setText(confirmacao);
        login.findViewById(R.id.btnAlterar).performClick();
    }

    private static void esperaFiliais(final Spinner spinner) {
        idleUntil(() -> spinner.getAdapter().getCount() > 1);
    }

    private static Object item(Spinner spinner, int posicao) {
        return ((Map.Entry<?, ?>) spinner.getItemAtPosition(posicao)).getValue();
    }

    /** Waits for a text (a Snackbar's) to be shown on the activity's window. */
    private static void esperaTexto(final Activity a, final String texto) {
        idleUntil(() -> mostra(a.getWindow().getDecorView(), texto));
    }

    private static boolean mostra(View v, String texto) {
        if (v instanceof TextView && v.isShown() && texto.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (mostra(((ViewGroup) v).getChildAt(i), texto)) {
                    return true;
                }
            }
        }
        return false;
    }
}
