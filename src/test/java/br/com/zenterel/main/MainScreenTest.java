/*
 * Robolectric tests that log in through AppTest's helpers and drive the main container activity:
 * the drawer and its entries, what each role may do, the feed's paging, refresh and error paths,
 * likes, sharing, post editing and deletion, the author's card, the administrator's charts, user
 * registration, push and the message of the day. Every test starts from a login; entra also waits
 * for the first feed page and the message-of-the-day dialog before any step runs. The tests read
 * state that the app keeps in static fields, such as FeedFragment.adapter, numPage and footerview
 * and ContainerActivity.drawer and toolbar, rather than going through the views alone. They change
 * the server's answers through Backend's static controls (falhar, restaurar, reset,
 * responderSemJson). The helpers at the end find the feed fragment and its rows, pick dialog
 * options, drain started intents and run the main looper until a condition holds.
 */
package br.com.zenterel.main;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.activitys.CalendarioActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.ContatoActivity;
import br.com.zenterel.activitys.NovoPostActivity;
import br.com.zenterel.activitys.NovoPostCarronaAmigaActivity;
import br.com.zenterel.activitys.NovoPostGaleriaActivity;
import br.com.zenterel.activitys.PesquisaActivity;
import br.com.zenterel.activitys.PublicacaoActivity;
import br.com.zenterel.activitys.VideosActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.fragments.LoginFragment;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main screen, feed and administration after a login, against the
 * backend stand-in. First page of the general feed (seed): posts 1-10; page 2: posts 11-15.
 */
public class MainScreenTest extends AppTest {

    /**
     * Base of the REST path that chamar calls directly; chamar appends the service name, the three
     * session preferences and a trailing argument, each separated by a slash.
     */
    private static final String SERVICO = "http://127.0.0.1:8089/zenterel/rest/servico/";

    // ----------------------------------------------------------------- drawer and permissions

    @Test
    public void drawerHeaderAndEntries() {
        // The administrator's login, so the header below shows that user's name and e-mail.
        ContainerActivity main = entra(true);
        // Index 0 is the first header view that NavigationView inflated; the name, e-mail and
        // photo views live inside it.
        View cabecalho = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Carlos Almeida", texto(cabecalho, R.id.tvNomeMenu));
        assertEquals("carlos.almeida@zenterel.example", texto(cabecalho, R.id.tvEmailMenu));
        // his photo (the stand-in's: 96x96, #2E6DB4) in place of the placeholder
        ImageView foto = cabecalho.findViewById(R.id.profile_image);
        // Compares bitmaps by identity, so the check passes only once the header holds the very
        // Bitmap object in Util.FOTO_USUARIO. A decoded copy would not pass.
        idleUntil(() -> foto.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) foto.getDrawable()).getBitmap() == Util.FOTO_USUARIO);
        // (48, 48) is the centre of the 96x96 photo, which is filled with a single colour.
        assertEquals(0xFF2E6DB4, Util.FOTO_USUARIO.getPixel(48, 48));

        // Each entry pairs a drawer button with the post ids its feed must show, in order. The
        // last entry returns to the general feed, so the loop ends on the first page of ten posts.
        Object[][] feeds = {{R.id.btnPalavraPresidente, new Integer[]{1, 10}}, {R.id.btnNoticias, new Integer[]{2, 8}},
                {R.id.btnGaleria, new Integer[]{4, 5}}, {R.id.btnCaronaAmiga, new Integer[]{6}},
                {R.id.btnClassificacao, new Integer[]{7}}, {R.id.imgFeedGeral, new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}}};
        // Each click replaces the feed, and esperaPosts waits for exactly that id list, so a feed
        // left over from the previous button fails the test.
        for (Object[] f : feeds) {
            main.findViewById((Integer) f[0]).performClick();
            esperaPosts((Integer[]) f[1]);
        }
        // the "new post" button opens the editor of the feed's type
        main.findViewById(R.id.btnGaleria).performClick();
        esperaPosts(4, 5);
        // The fab opens the editor that matches the current feed. The integer extra keyed "7" must
        // carry the value paired with that feed: 5 here, 6 for the ride feed, 2 for news.
        main.findViewById(R.id.fab).performClick();
        assertEquals(5, iniciada(NovoPostGaleriaActivity.class).getIntExtra("7", -1));
        main.findViewById(R.id.btnCaronaAmiga).performClick();
        esperaPosts(6);
        main.findViewById(R.id.fab).performClick();
        assertEquals(6, iniciada(NovoPostCarronaAmigaActivity.class).getIntExtra("7", -1));
        main.findViewById(R.id.btnNoticias).performClick();
        esperaPosts(2, 8);
        main.findViewById(R.id.fab).performClick();
        assertEquals(2, iniciada(NovoPostActivity.class).getIntExtra("7", -1));

        // These entries only need to start the right activity; of them, only the calendar is
        // checked for its "7" extra.
        main.findViewById(R.id.btnContatos).performClick();
        iniciada(ContatoActivity.class);
        main.findViewById(R.id.btnPesquisa).performClick();
        iniciada(PesquisaActivity.class);
        main.findViewById(R.id.btnCalendario).performClick();
        assertEquals(8, iniciada(CalendarioActivity.class).getIntExtra("7", -1));
        main.findViewById(R.id.btnVideos).performClick();
        iniciada(VideosActivity.class);
        main.findViewById(R.id.imgConfig).performClick();
        iniciada(AlterarDadosActivity.class);
        main.findViewById(R.id.btnRhOnline).performClick();
        // RH Online hands a VIEW intent to the system; the intent is read from the activity's
        // shadow and not through iniciada.
        Intent rh = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rh.getAction());
        assertEquals("http://203.0.113.10:4415/rhonline/", rh.getDataString());

        // Publicações: the chosen magazine is loaded into the feed
        main.findViewById(R.id.btnPublicacoes).performClick();
        // The Publicações screen, started from main; its buttons act back on main's feed.
        PublicacaoActivity publicacoes = next(main, PublicacaoActivity.class);
        publicacoes.findViewById(R.id.btnRevistaFoco).performClick();
        // The chosen magazine replaces the feed with a single post, id 11.
        esperaPosts(11);

        // Logout must start the login screen and finish main.
        main.findViewById(R.id.imgSair).performClick();
        iniciada(LoginFragAct.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void administratorPermissions() {
        ContainerActivity main = entra(true);
        // The end drawer holds the administration panel; for an administrator it is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ContainerActivity.drawer.getDrawerLockMode(GravityCompat.END));
        assertTrue(ContainerActivity.toolbar.getMenu().findItem(R.id.adm).isVisible());
        main.findViewById(R.id.btnPalavraPresidente).performClick();
        esperaPosts(1, 10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        main.findViewById(R.id.btnNoticias).performClick();
        esperaPosts(2, 8);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // Galeria: posts 4 (own) and 5 (Mariana's); the administrator edits another user's post too
        main.findViewById(R.id.btnGaleria).performClick();
        esperaPosts(4, 5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // Row 1 of the Galeria feed is post 5, which belongs to another user; the actions icon is
        // shown on it all the same.
        View linha = linha(main, 1);
        assertEquals(View.VISIBLE, linha.findViewById(R.id.imgAcaoPost).getVisibility());
        linha.findViewById(R.id.imgAcaoPost).performClick();
        // escolhe picks the option by its text in the list dialog the icon opened.
        escolhe("Editar");
        Intent editar = iniciada(NovoPostGaleriaActivity.class);
        // Editing passes the post id under "idposteditar" and its title under "titulo_post"; the
        // default of 0 makes a missing extra fail.
        assertEquals(5, editar.getIntExtra("idposteditar", 0));
        assertEquals("Visita técnica", editar.getStringExtra("titulo_post"));
    }

    @Test
    public void standardUserPermissions() {
        ContainerActivity main = entra(false);
        // A standard user cannot open the administration drawer, and the toolbar hides the adm
        // item.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ContainerActivity.drawer.getDrawerLockMode(GravityCompat.END));
        assertFalse(ContainerActivity.toolbar.getMenu().findItem(R.id.adm).isVisible());
        View fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // the actions menu only on her own posts (3 and 6)
        for (int i = 0; i < 6; i++) {
            // User id 2 is the logged-in user, so a row shows its actions icon exactly when its
            // post is hers. Only the first six rows are checked.
            boolean propria = posts().get(i).getIdusuario() == 2;
            assertEquals(propria ? View.VISIBLE : View.GONE, linha(main, i).findViewById(R.id.imgAcaoPost).getVisibility());
        }
        // Each entry holds a button, the fab visibility expected in that feed and the feed's post
        // ids. The fab is hidden in the first three feeds and shown in the last two.
        Object[][] botoes = {{R.id.btnPalavraPresidente, View.GONE, new Integer[]{1, 10}},
                {R.id.btnNoticias, View.GONE, new Integer[]{2, 8}}, {R.id.btnGaleria, View.GONE, new Integer[]{4, 5}},
                {R.id.btnCaronaAmiga, View.VISIBLE, new Integer[]{6}}, {R.id.btnClassificacao, View.VISIBLE, new Integer[]{7}}};
        for (Object[] b : botoes) {
            main.findViewById((Integer) b[0]).performClick();
            esperaPosts((Integer[]) b[2]);
            // Checked after the posts arrive, because the fab's visibility is set when the feed
            // changes.
            assertEquals(b[1], fab.getVisibility());
        }
    }

    // ----------------------------------------------------------------------------------- feed

    @Test
    public void feedPagingRefreshAndMessageOfTheDay() {
        ContainerActivity main = entra(false);
        // entra waited for this dialog, so it is the first one shown in the test.
        AlertDialog mensagem = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // An AlertDialog from the support library keeps its title in the appcompat alertTitle view
        // and not in android.R.id.title.
        assertEquals("Mensagem do dia", ((TextView) mensagem.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Bom dia! Cuide da sua segurança e da dos colegas.", ((TextView) mensagem.findViewById(android.R.id.message)).getText().toString());
        // The dialog is dismissed so later steps act on the feed behind it.
        mensagem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the calendar entry changes ContainerActivity.tppost but not the feed on screen
        main.findViewById(R.id.btnCalendario).performClick();
        iniciada(CalendarioActivity.class);

        // scrolling through the first page: each post's time in 24-hour form; the 10th row asks page 2
        for (int i = 0; i < 10; i++) {
            View linha = linha(main, i);
            assertEquals(hora(posts().get(i)), ((TextView) linha.findViewById(R.id.textView56)).getText().toString());
        }
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);

        // a publication's row opens it
        ListView lista = lista(main);
        // Position 10 holds post 11. The row view comes from the adapter, because performItemClick
        // only needs a view, a position and an id.
        lista.performItemClick(lista.getAdapter().getView(10, null, lista), 10, 10);
        assertEquals(11, iniciada(PublicacaoActivity.class).getIntExtra("idpost", 0));

        // without a connection a pull says so and stops; the list and its paging stay as they were
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored right after the offline pull.
        NetworkInfo rede = cm.getActiveNetworkInfo();
        // A null active network is how the shadowed ConnectivityManager reports that there is no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        atualiza(main);
        shadowOf(cm).setActiveNetworkInfo(rede);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
        // The offline pull leaves the page counter alone: two pages are loaded, so numPage is
        // still 2.
        assertEquals(2, FeedFragment.numPage);

        // pull to refresh reloads the first page
        atualiza(main);
        // An online pull drops page 2 and shows the first ten posts again.
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
    }

    @Test
    public void failedPageIsLoadedAgainFromTheFooter() {
        ContainerActivity main = entra(false);
        // From here on, the feed service answers with an error until restaurar is called.
        Backend.falhar("FindFeed");
        // The row is fetched only to scroll to it; scrolling there requests page 2, which fails.
        linha(main, 9);                                        // the 10th row asks page 2: a server error
        TextView rodape = FeedFragment.footerview.findViewById(R.id.tvFooter);
        // After the failure the footer turns into a retry prompt instead of a loading indicator.
        idleUntil(() -> "Clique para carregar.".equals(rodape.getText().toString()));
        // The first page stays as it was.
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

        Backend.restaurar("FindFeed");
        // Clicking the footer at position 10, just after the last row, retries page 2 with the
        // service restored.
        lista(main).performItemClick(FeedFragment.footerview, 10, 10);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);

        // a refresh that fails keeps the list; the footer loads the first page again, then the next
        Backend.falhar("FindFeed");
        atualiza(main);
        Backend.restaurar("FindFeed");
        // The footer is now at position 15, after the fifteen rows.
        lista(main).performItemClick(FeedFragment.footerview, 15, 15);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // Scrolling to row 9 again requests page 2, which shows the paging started over.
        linha(main, 9);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
    }

    // the main screen opened without a connection, then with a page that is not JSON in place of
    // the server's answers: the screen says so (the message of the day's error too) and stays up
    @Test
    public void messageOfTheDayAndFeedThatFail() {
        // Logs in without entra, so no main screen exists yet and each activity below is built
        // under the network state the test sets.
        loginAsUser();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // setup() takes the activity through create, start and resume, so the feed and the message
        // of the day are requested while offline.
        ContainerActivity semRede = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        // The message is searched for in the whole window tree with mostra, since the test does
        // not hold a reference to the view that shows it.
        idleUntil(() -> mostra(semRede.getWindow().getDecorView(), "Sem Conexão"));

        shadowOf(cm).setActiveNetworkInfo(rede);
        // The feed service now answers with a body that is not JSON.
        Backend.responderSemJson("FindFeed");
        ContainerActivity main = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        SwipeRefreshLayout atualizando = main.findViewById(R.id.swipe_refresh_layout);
        // The screen must show the error and also stop the refresh indicator; a spinner left
        // running would fail the check.
        idleUntil(() -> mostra(main.getWindow().getDecorView(), "Erro ao carregar mensagem do dia") && !atualizando.isRefreshing());
    }

    @Test
    public void emptyFeed() {
        ContainerActivity main = entra(false);
        main.findViewById(R.id.btnPublicacoes).performClick();
        PublicacaoActivity publicacoes = next(main, PublicacaoActivity.class);
        // This magazine has no posts.
        publicacoes.findViewById(R.id.btnRevistaZenterelIpixuna).performClick();
        // With no arguments, esperaPosts waits for an empty list.
        esperaPosts();
        assertEquals(View.GONE, FeedFragment.footerview.getVisibility());
        // The ListView count includes its footer, so 1 means no post rows, with only the hidden
        // footer left.
        assertEquals(1, lista(main).getCount());
    }

    @Test
    public void expiredSessionGoesBackToLogin() {
        ContainerActivity main = entra(false);
        // The row is taken while the session is valid, so the click after the reset acts on a view
        // that is already on screen.
        View linha = linha(main, 2);
        // After the reset the server no longer accepts the app's session, and the next call must
        // send the user back to login.
        Backend.reset();
        linha.findViewById(R.id.imgCurtir).performClick();
        iniciada(LoginFragAct.class);
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        // Besides the toast and the login screen, main must finish so that Back cannot return to
        // it.
        assertTrue(main.isFinishing());

        // A refresh meets the same expired session and opens login again.
        atualiza(main);
        iniciada(LoginFragAct.class);
    }

    // ---------------------------------------------------------------------------------- likes

    @Test
    public void likeAndUnlike() {
        ContainerActivity main = entra(false);
        // post 3: liked by users 1 and 4
        View linha = linha(main, 2);
        linha.findViewById(R.id.imgCurtir).performClick();
        // The row is looked up again on each check, because the list may rebind its views; the
        // count goes from 2 to 3.
        idleUntil(() -> "3".equals(texto(linha(main, 2), R.id.tvCurtidas)));
        // icone gives the drawable's source resource, so the filled icon is compared by resource
        // id.
        assertEquals(R.drawable.feed_ic_like_hover, icone(linha(main, 2), R.id.imgCurtir));

        // The refresh reloads from the server, which shows that the like was saved there and not
        // only on screen.
        atualiza(main);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertTrue(posts().get(2).isCurtiu());
        assertEquals("3", posts().get(2).getNumeroCurtidas());

        linha(main, 2).findViewById(R.id.imgCurtir).performClick();
        // Unliking brings the count back from 3 to 2 and restores the plain icon.
        idleUntil(() -> "2".equals(texto(linha(main, 2), R.id.tvCurtidas)));
        assertEquals(R.drawable.feed_ic_like, icone(linha(main, 2), R.id.imgCurtir));
        atualiza(main);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertFalse(posts().get(2).isCurtiu());
    }

    // -------------------------------------------------------------------------------- sharing

    @Test
    public void shareWithAndWithoutImage() {
        ContainerActivity main = entra(false);
        // Granted so the app can write the image it attaches to the share.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // post 2 has an image: its text and the image
        idleUntil(() -> ((ImageView) linha(main, 1).findViewById(R.id.imgFoto_noticia)).getDrawable() != null);
        linha(main, 1).findViewById(R.id.imgCompartilhar).performClick();
        // iniciadas drains everything started so far; exactly one intent proves a single share
        // with text and stream together.
        List<Intent> comImagem = iniciadas();
        assertEquals(1, comImagem.size());
        assertEquals(Intent.ACTION_SEND, comImagem.get(0).getAction());
        assertEquals("A nova linha da unidade Barcarena começa a operar na próxima semana.", comImagem.get(0).getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM carries the Uri of the image that goes with the text.
        assertNotNull(comImagem.get(0).getParcelableExtra(Intent.EXTRA_STREAM));

        // post 1 has none: one share, with the picture of its row
        linha(main, 0).findViewById(R.id.imgCompartilhar).performClick();
        List<Intent> semImagem = iniciadas();
        assertEquals(1, semImagem.size());
        assertEquals("Obrigado a todos pelo empenho neste trimestre. Seguimos juntos!", semImagem.get(0).getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(semImagem.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ------------------------------------------------------------------------------ own posts

    @Test
    public void deleteAndEditOwnPost() {
        ContainerActivity main = entra(false);
        // post 6: her ride, edited in the ride editor with its data
        linha(main, 5).findViewById(R.id.imgAcaoPost).performClick();
        escolhe("Editar");
        Intent carona = iniciada(NovoPostCarronaAmigaActivity.class);
        assertEquals(6, carona.getIntExtra("idposteditar", 0));
        assertEquals("Carona: Centro - Unidade Barcarena", carona.getStringExtra("titulo_post"));

        // post 3: edited in the text editor, then deleted
        linha(main, 2).findViewById(R.id.imgAcaoPost).performClick();
        escolhe("Editar");
        Intent texto = iniciada(NovoPostActivity.class);
        assertEquals(3, texto.getIntExtra("idposteditar", 0));
        // A text post opens NovoPostActivity; its "7" extra is 7 and the post's text goes in
        // "texto_post".
        assertEquals(7, texto.getIntExtra("7", 0));
        assertEquals("Hoje às 15h no refeitório, venham todos!", texto.getStringExtra("texto_post"));

        linha(main, 2).findViewById(R.id.imgAcaoPost).performClick();
        escolhe("Deletar");
        // Deleting asks for confirmation in a second dialog, which is accepted here.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Post 3 leaves the list at once, without a reload, so the page shows nine posts.
        esperaPosts(1, 2, 4, 5, 6, 7, 8, 9, 10);
        atualiza(main);
        // Reloaded from the server, the first page holds ten again: post 11 moves up to fill the
        // gap.
        esperaPosts(1, 2, 4, 5, 6, 7, 8, 9, 10, 11);
    }

    // -------------------------------------------------------------------------- author's card

    @Test
    public void authorCardAndAddToContacts() {
        ContainerActivity main = entra(false);
        main.findViewById(R.id.btnPalavraPresidente).performClick();
        esperaPosts(1, 10);
        View fab = main.findViewById(R.id.fab);
        // The standard user has no fab in this feed; the card must give that state back when it
        // closes.
        assertEquals(View.GONE, fab.getVisibility());

        // Tapping the author's name opens the profile card inside the feed fragment's own view.
        linha(main, 0).findViewById(R.id.tvNomeUsuario).performClick();
        View card = feed(main).getView();
        // The job title is waited for because the card is filled from a server answer.
        idleUntil(() -> "Gerente".equals(texto(card, R.id.tvCargoProfile)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.rrProfile).getVisibility());
        assertEquals("Carlos Almeida", texto(card, R.id.tvNomeProfile));
        assertEquals("91988887777", texto(card, R.id.tvTelefoneProfile));
        assertEquals("carlos.almeida@zenterel.example", texto(card, R.id.tvEmailProfile));

        // The contact is added through the system contacts insert intent, with name, phone and
        // e-mail as Insert extras.
        card.findViewById(R.id.btnAdicionarContato).performClick();
        Intent contato = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contato.getAction());
        assertEquals("Carlos Almeida", contato.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("91988887777", contato.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("carlos.almeida@zenterel.example", contato.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        // closing the card gives back the button as the feed had it
        card.findViewById(R.id.imgFecharProfile).performClick();
        // Closing the card hides the rrProfile panel again.
        idleUntil(() -> card.findViewById(R.id.rrProfile).getVisibility() == View.GONE);
        assertEquals(View.GONE, fab.getVisibility());
    }

    // ----------------------------------------------------------------------------- statistics

    @Test
    public void administratorStatistics() throws Exception {
        ContainerActivity main = entra(true);
        // The adm menu item opens the administration panel in the end drawer.
        shadowOf(main).clickMenuItem(R.id.adm);
        Date agora = new Date();
        // Each report's path argument is today's date in the format that report takes: day,
        // month/year, year, or week-of-year/year.
        String dia = new SimpleDateFormat("dd-MM-yyyy").format(agora);
        String mesAno = new SimpleDateFormat("MM/yyyy").format(agora);
        String ano = new SimpleDateFormat("yyyy").format(agora);
        // The week number comes from the default Calendar, so it follows the locale's rules for
        // the first week of the year.
        String semana = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + "/" + ano;

        // Each call picks a tab and a button, then compares the chart with the server's answer.
        // The lambda turns each answer's "referencia" into the label the chart must show, for
        // example "14" into "14h".
        grafico(main, R.id.tvAcesso, R.id.tvHora, "HitsPerHour/" + dia, r -> r + "h");
        grafico(main, R.id.tvAcesso, R.id.tvDia, "HitsPerDay/" + mesAno, r -> "Dia: " + r);
        grafico(main, R.id.tvAcesso, R.id.tvMes, "HitsPerMonth/" + ano, MainScreenTest::mes);
        grafico(main, R.id.tvAcesso, R.id.tvAno, "HitsPerYear", r -> r);
        grafico(main, R.id.tvUsuarios, R.id.tvSemanaCadastro, "QtdAccessByWeek/" + semana, r -> r);
        grafico(main, R.id.tvUsuarios, R.id.tvMesCadastro, "QtdAccessByMonth/" + mesAno, r -> r);
        grafico(main, R.id.tvUsuarios, R.id.tvAnoCadastro, "QtdAccessByYear/" + ano, r -> r);
        // Profile "1" is labelled SO_ADM and any other value PADRAO.
        grafico(main, R.id.tvUsuarios, R.id.tvAtivPerfil, "EntriesByProfile", r -> r.equals("1") ? "SO_ADM" : "PADRAO");
        grafico(main, R.id.tvCadastros, R.id.tvSemanaCadastro, "EntriesByWeek/" + mesAno, r -> r + "ª");
        // Month numbers are zero-padded before the name lookup, so "3" becomes "03" and then that
        // month's name.
        grafico(main, R.id.tvCadastros, R.id.tvMesCadastro, "EntriesByMonth/" + ano, r -> mes(String.format("%02d", Integer.parseInt(r))));
        grafico(main, R.id.tvCadastros, R.id.tvAnoCadastro, "EntriesByYear", r -> r);
        grafico(main, R.id.tvCadastros, R.id.tvAtivPerfil, "Users", r -> r);
    }

    // ---------------------------------------------------------------------- user registration

    @Test
    public void registerUserWithPhoto() throws Exception {
        ContainerActivity main = entra(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A filled registration form; the last argument is the branch id, 2 according to the note.
        AlertDialog cadastro = cadastroPreenchido(main, "3001", "novo123", "Joana Reis", 2);  // Barcarena (id 2)

        cadastro.findViewById(R.id.imgFotoNovoUsuario).performClick();
        escolhe("Escolher da Galeria");
        // The gallery is started for a result; the test answers it in place of a gallery app.
        ShadowActivity.IntentForResult galeria = shadowOf(main).getNextStartedActivityForResult();
        // A real JPEG in the cache directory, so the app can decode the chosen file.
        File escolhida = imagem(new File(main.getCacheDir(), "galeria.jpg"));
        shadowOf(main).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(escolhida)));
        // Runs the main looper so the picked photo reaches the form before the name is cleared.
        ocioso();
        // a required field left empty: the form stays open with what was typed
        ((EditText) cadastro.findViewById(R.id.edNome)).setText("");
        cadastro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ocioso();
        assertEquals("Preencha o nome", ShadowToast.getTextOfLatestToast());
        assertTrue(cadastro.isShowing());
        ((EditText) cadastro.findViewById(R.id.edNome)).setText("Joana Reis");
        cadastro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second save succeeds, and the user is created along with the photo.
        idleUntil(() -> "Usuário cadastrado!".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject nova = null, admin = null;
        // Reads every contact straight from the server with the app's session, to check what was
        // stored.
        for (JsonElement c : chamar(main, "FindAll", "Contato")) {
            // Names come back encoded and are read through Util.decodeMessage.
            String nome = Util.decodeMessage(c.getAsJsonObject().get("nomeUsuario").getAsString());
            if (nome.equals("Joana Reis")) nova = c.getAsJsonObject();
            if (nome.equals("Carlos Almeida")) admin = c.getAsJsonObject();
        }
        assertEquals("Estagiário", nova.get("nomeCargo").getAsString());
        // usuarioImagem true shows the gallery photo was sent with the registration.
        assertTrue(nova.get("usuarioImagem").getAsBoolean());
        // The administrator's own record reports versao 1 after the registration.
        assertEquals(1, admin.get("versao").getAsInt());

        // the new user logs in at her branch (a first access)
        iniciadas();
        // Clears LoginFragment's static form so the login screen builds a fresh one.
        novoLogin();
        LoginFragAct login = openLogin();
        typeLogin(login, "3001", "novo123", 1);
        // The new user's first access lands on the screen for changing her data.
        iniciada(AlterarDadosActivity.class);
    }

    @Test
    public void cameraPhotoLeavesTheFeedWorking() throws Exception {
        ContainerActivity main = entra(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app, so the app offers the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The app's external directory is created beforehand, since the capture file is placed
        // under it.
        new File(Environment.getExternalStorageDirectory(), "Android/data/br.com.zenterel").mkdirs();
        // Midia answers the MediaStore authority, which the app queries when it hands the camera a
        // file to write.
        Robolectric.setupContentProvider(Midia.class, MediaStore.AUTHORITY);

        main.findViewById(R.id.rrNovoUsuario).performClick();
        AlertDialog cadastro = dialogo();
        cadastro.findViewById(R.id.imgFotoNovoUsuario).performClick();
        escolhe("Tirar Foto");
        ShadowActivity.IntentForResult foto = shadowOf(main).getNextStartedActivityForResult();
        // EXTRA_OUTPUT is where the app expects the photo; the test writes a JPEG there, as a
        // camera would.
        Uri saida = foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        imagem(new File(saida.getPath()));
        // A null data intent: the app must read the photo from the file it named.
        shadowOf(main).receiveResult(foto.intent, Activity.RESULT_OK, null);
        ocioso();
        assertNotNull(((ImageView) cadastro.findViewById(R.id.imgFotoNovoUsuario)).getDrawable());
        // a camera app that answers with an empty intent: the photo is read from its file all the same
        ((ImageView) cadastro.findViewById(R.id.imgFotoNovoUsuario)).setImageDrawable(null);
        cadastro.findViewById(R.id.imgFotoNovoUsuario).performClick();
        escolhe("Tirar Foto");
        foto = shadowOf(main).getNextStartedActivityForResult();
        imagem(new File(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // An empty, non-null intent, as some camera apps return, must also fall back to the file.
        shadowOf(main).receiveResult(foto.intent, Activity.RESULT_OK, new Intent());
        ocioso();
        assertNotNull(((ImageView) cadastro.findViewById(R.id.imgFotoNovoUsuario)).getDrawable());
        // The form is cancelled; only the photo handling was under test.
        cadastro.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // After the camera round trip the feed must still refresh, and it must still show the
        // administrator's actions icon.
        atualiza(main);
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(View.VISIBLE, linha(main, 0).findViewById(R.id.imgAcaoPost).getVisibility());
    }

    // ----------------------------------------------------------------------------------- push

    @Test
    public void sendPush() {
        ContainerActivity main = entra(true);
        main.findViewById(R.id.rrPush).performClick();
        AlertDialog push = dialogo();
        ((EditText) push.findViewById(R.id.ed_texto_msg)).setText("Reunião às 15h + café");
        push.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Push Enviado".equals(ShadowToast.getTextOfLatestToast()));
        // The text, with its accents and "+", must reach the server unchanged and be the only push
        // sent.
        assertEquals(Arrays.asList("Reunião às 15h + café"), Backend.pushes());
    }

    // --------------------------------------------------------------------- message of the day

    @Test
    public void editAndCreateMessageOfTheDay() throws Exception {
        ContainerActivity main = entra(true);
        // edit the running message: the editor shows it as written; its window moves to the past
        AlertDialog editor = editorMensagem(main);
        editor.findViewById(R.id.btnEditarMensagem).performClick();
        // The editor is filled from the server after the click, so the test waits for the title.
        idleUntil(() -> texto(editor, R.id.ed_titulo_msg).length() > 0);
        assertEquals("Mensagem do dia", texto(editor, R.id.ed_titulo_msg));
        assertEquals("Bom dia! Cuide da sua segurança e da dos colegas.", texto(editor, R.id.ed_texto_msg));
        ((EditText) editor.findViewById(R.id.ed_data_inicio_msg)).setText("01/02/2020");
        ((EditText) editor.findViewById(R.id.ed_data_msg)).setText("03/02/2020");
        salvar(editor);

        // a new message from today to tomorrow; without its end date the editor stays open
        AlertDialog nova = editorMensagem(main);
        ((EditText) nova.findViewById(R.id.ed_titulo_msg)).setText("Aviso & lembrete");
        ((EditText) nova.findViewById(R.id.ed_texto_msg)).setText("Hoje às 15h: 100% presença?");
        ((EditText) nova.findViewById(R.id.ed_data_inicio_msg)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        // Only the end date is missing: saving must show a toast and keep the editor open.
        nova.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ocioso();
        assertEquals("Preencha a data fim", ShadowToast.getTextOfLatestToast());
        assertTrue(nova.isShowing());
        ((EditText) nova.findViewById(R.id.ed_data_msg)).setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86400000L)));
        salvar(nova);

        // the next start shows the new one, in its window, once
        int mostrados = ShadowDialog.getShownDialogs().size();
        // Clears the login form so loginAsAdmin runs in the same way as at the start of a test.
        novoLogin();
        loginAsAdmin();
        idleUntil(() -> ShadowDialog.getShownDialogs().size() > mostrados);
        AlertDialog mensagem = dialogo();
        assertEquals("Aviso & lembrete", ((TextView) mensagem.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Hoje às 15h: 100% presença?", ((TextView) mensagem.findViewById(android.R.id.message)).getText().toString());
        // After idling again the count must have grown by exactly one, so the new message is shown
        // once.
        ocioso();
        assertEquals(mostrados + 1, ShadowDialog.getShownDialogs().size());
    }

    // ------------------------------------------------------------------------------- helpers

    /** The device's media provider, as far as a camera intent with a file to write asks it (scan_file). */
    public static class Midia extends ContentProvider {
        /**
         * Returns EXTRA_STREAM set to a file Uri for the path passed as the call's argument; the
         * method name and extras are not read.
         */
        @Override
        public Bundle call(String metodo, String arquivo, Bundle extras) {
            Bundle saida = new Bundle();
            saida.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arquivo)));
            return saida;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider register; the other overrides answer with null or
            // 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Logs in; the feed's first page and the message of the day are on screen. */
    private static ContainerActivity entra(boolean administrador) {
        // Logs in with AppTest's helper for the chosen role.
        ContainerActivity main = administrador ? loginAsAdmin() : loginAsUser();
        esperaPosts(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        // The message-of-the-day dialog appears after the feed, so a test can start only after
        // both.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return main;
    }

    /** The login form of a new process (as AppTest does before each test). */
    private static void novoLogin() throws Exception {
        // LoginFragment keeps its form in a static field named "view". Setting it to null through
        // reflection, with null as the target because the field is static, makes the next login
        // inflate a new one.
        Field form = LoginFragment.class.getDeclaredField("view");
        form.setAccessible(true);
        form.set(null, null);
    }

    /** Pulls the feed on screen to refresh it and waits for the answer (the list on screen stays until then). */
    private static void atualiza(ContainerActivity main) {
        // Calls onRefresh directly, as a swipe gesture would, without going through the
        // SwipeRefreshLayout's touch handling.
        feed(main).onRefresh();
        SwipeRefreshLayout atualizando = feed(main).getView().findViewById(R.id.swipe_refresh_layout);
        // Done once the indicator stops, whether the refresh succeeded or failed.
        idleUntil(() -> !atualizando.isRefreshing());
    }

    /** Whether the view, or one inside it, shows this text (a Snackbar's, say). */
    private static boolean mostra(View v, String texto) {
        // Depth-first search: a TextView matches on its exact text, and otherwise each child is
        // searched in turn.
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The loop condition also checks the type, so a view that is not a ViewGroup has no
        // children to search and the method returns false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (mostra(((ViewGroup) v).getChildAt(i), texto)) {
                return true;
            }
        }
        return false;
    }

    private static void ocioso() {
        // Moves the main looper's clock forward 100 ms and runs every task due by then, including
        // delayed posts and layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The feed on screen: the last one put in the content area. */
    private static FeedFragment feed(ContainerActivity main) {
        // Assumes the feed is the last fragment added; anything else there fails the cast.
        List<Fragment> fragmentos = main.getFragmentManager().getFragments();
        return (FeedFragment) fragmentos.get(fragmentos.size() - 1);
    }

    private static ListView lista(ContainerActivity main) {
        return feed(main).getView().findViewById(R.id.listView);
    }

    private static List<Post> posts() {
        List<Post> l = new ArrayList<>();
        // Reads FeedFragment's static adapter, which holds the posts without the footer.
        for (int i = 0; i < FeedFragment.adapter.getCount(); i++) {
            l.add(FeedFragment.adapter.getItem(i));
        }
        return l;
    }

    private static List<Integer> ids() {
        List<Integer> l = new ArrayList<>();
        for (Post p : posts()) {
            l.add(p.getIdpost());
        }
        return l;
    }

    /** Waits for the feed on screen to hold these posts, in this order. */
    private static void esperaPosts(Integer... esperados) {
        try {
            // Waits for the adapter to exist and to hold exactly these ids in this order. An empty
            // list matches an empty feed.
            idleUntil(() -> FeedFragment.adapter != null && ids().equals(Arrays.asList(esperados)));
        } catch (AssertionError e) {
            // If the wait gives up, the check is repeated with assertEquals, so the failure shows
            // the expected ids and the actual ones (null if there is no adapter yet).
            assertEquals(Arrays.asList(esperados), FeedFragment.adapter == null ? null : ids());
        }
    }

    /** The row of a position, scrolled into view. */
    private static View linha(ContainerActivity main, int posicao) {
        ListView lista = lista(main);
        // setSelection scrolls the position into view, and idling lets the list lay out its rows.
        lista.setSelection(posicao);
        ocioso();
        // Children are indexed from the first visible row: position 9 with row 5 at the top is
        // child 4.
        return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
    }

    private static String texto(Object onde, int id) {
        // Accepts an Activity, an AlertDialog or a View; any other type fails the cast to View.
        View v = onde instanceof Activity ? ((Activity) onde).findViewById(id)
                : onde instanceof AlertDialog ? ((AlertDialog) onde).findViewById(id) : ((View) onde).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static int icone(View linha, int id) {
        // The shadow records the resource id the drawable was inflated from, which lets the test
        // tell icons apart.
        return shadowOf(((ImageView) linha.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog dialogo() {
        // Idles first, so a dialog just opened by a click is the latest one.
        ocioso();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Touches an option of the list dialog on screen. */
    private static void escolhe(String opcao) {
        ListView opcoes = dialogo().getListView();
        for (int i = 0; i < opcoes.getCount(); i++) {
            // Options are matched by their toString text. After a click the looper is idled so the
            // chosen action runs, and a missing option fails with its name.
            if (opcoes.getItemAtPosition(i).toString().equals(opcao)) {
                opcoes.performItemClick(opcoes.getAdapter().getView(i, null, opcoes), i, i);
                ocioso();
                return;
            }
        }
        throw new AssertionError("sem a opção " + opcao);
    }

    /** The activities started since the last look, in order. */
    private static List<Intent> iniciadas() {
        ocioso();
        List<Intent> l = new ArrayList<>();
        Intent i;
        // Each getNextStartedActivity removes one intent from the application's queue, so the loop
        // empties it in order.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            l.add(i);
        }
        return l;
    }

    private static Intent iniciada(Class<?> tela) {
        // peek leaves the intent queued while waiting; the next line then takes it off. A wrong
        // class fails the check.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tela.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String hora(Post p) {
        try {
            // dtpost comes in US English with a 12-hour clock and AM/PM, and the row shows it with
            // a 24-hour clock: "03:15:00 PM" becomes "15:15".
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US).parse(p.getDtpost()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A small picture file, as a gallery or a camera leaves it. */
    private static File imagem(File f) throws Exception {
        // A 120x90 bitmap of one colour, saved as JPEG at quality 90, gives the app a file it can
        // decode.
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** The stand-in's answer to a call, with the session of the app. */
    private static JsonArray chamar(ContainerActivity main, String nome, String resto) {
        try {
            // The session segments are read from the app's own preferences, so the call runs as
            // the logged-in user.
            String json = Conexao.post(SERVICO + nome + "/" + Util.getPreferencia(main, "UsuarioLogado") + "/"
                    + Util.getPreferencia(main, "matricula") + "/" + Util.getPreferencia(main, "senhaantiga") + "/" + resto);
            // The list the checks read is the "objeto" array of the answer.
            return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("objeto");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a statistic and checks that the chart shows the stand-in's counts and labels for it. */
    private static void grafico(ContainerActivity main, int aba, int botao, String relatorio, Function<String, String> rotulo) {
        View painel = main.findViewById(R.id.nav_view_rigth);
        PieChart chart = painel.findViewById(R.id.chart);
        // Kept to detect, by identity, when the chart gets new data after the clicks.
        PieData antes = chart.getData();
        painel.findViewById(aba).performClick();
        painel.findViewById(botao).performClick();
        // split with a limit of 2 keeps later slashes in the argument: "QtdAccessByWeek/7/..."
        // calls FindAdministrativeReportQtdAccessByWeek with "7/...". A name without a slash, such
        // as "HitsPerYear", gets an empty argument.
        JsonArray resposta = chamar(main, "FindAdministrativeReport" + relatorio.split("/", 2)[0],
                relatorio.contains("/") ? relatorio.split("/", 2)[1] : "");
        // When the server has no rows the app only shows a toast. The toast is reset so that a
        // later empty report does not pass on this one.
        if (resposta.size() == 0) {
            idleUntil(() -> "Sem retorno.".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            return;
        }
        // Waits for a new PieData object; an empty answer never sets one, which is why it returns
        // earlier.
        idleUntil(() -> chart.getData() != antes);
        List<String> rotulos = new ArrayList<>();
        List<Float> valores = new ArrayList<>();
        for (JsonElement e : resposta) {
            rotulos.add(rotulo.apply(e.getAsJsonObject().get("referencia").getAsString()));
            valores.add(e.getAsJsonObject().get("qtdacessos").getAsFloat());
        }
        List<Float> noGrafico = new ArrayList<>();
        for (Entry e : chart.getData().getDataSet().getYVals()) {
            noGrafico.add(e.getVal());
        }
        // Labels and values must match the answer in order; the report name is the failure
        // message.
        assertEquals(relatorio, rotulos, chart.getData().getXVals());
        assertEquals(relatorio, valores, noGrafico);
    }

    private static String mes(String mm) {
        try {
            // Parses the month number and formats it as the full month name in the default locale,
            // with the first letter upper-cased.
            String m = new SimpleDateFormat("MMMM").format(new SimpleDateFormat("MM").parse(mm));
            return Character.toUpperCase(m.charAt(0)) + m.substring(1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog editorMensagem(ContainerActivity main) {
        // The rrMensagemDoDia entry opens the editor as a dialog, which dialogo returns.
        main.findViewById(R.id.rrMensagemDoDia).performClick();
        return dialogo();
    }

    private static void salvar(AlertDialog editor) {
        // Resets toasts so the wait below cannot match a "Mensagem salva!" left by an earlier
        // save.
        ShadowToast.reset();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Mensagem salva!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
