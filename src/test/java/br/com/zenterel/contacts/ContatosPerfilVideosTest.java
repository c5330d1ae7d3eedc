/*
 * Drives the contacts, own-data and password form, own photo and video screens from the main
 * ContainerActivity reached after an AppTest login helper, and each test waits on visible UI state
 * before asserting. Backend is told to fail, answer without JSON or reset before a screen opens,
 * so error and expired-session paths can be checked. The private helpers read what the screens
 * show: rows rebuilt from an adapter, form fields joined with "|", any window text found by a
 * breadth-first walk, and the centre pixel colour of an image, compared channel by channel with a
 * tolerance.
 */
package br.com.zenterel.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.ContatoActivity;
import br.com.zenterel.activitys.VideosActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.interfaces.Item;
import br.com.zenterel.modelo.ContatoVO;
import br.com.zenterel.utils.Util;
import br.com.zenterel.utils.YoutubeFullActivity;
import standin.Backend;

import com.google.android.youtube.player.YouTubePlayerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Contacts, own data and password, own photo and videos, from the drawer. */
public class ContatosPerfilVideosTest extends AppTest {

    // contacts
    @Test
    public void contatosEmSecoesBuscaDetalheLigarEmailEAdicionar() {
        ContainerActivity main = loginAsUser();
        main.findViewById(R.id.btnContatos).performClick();
        ContatoActivity contatos = next(main, ContatoActivity.class);
        final ListView list = contatos.findViewById(R.id.listView5);
        // Rows are read only after the activity has given the list an adapter, so linhas never
        // sees a list still waiting for its data.
        idleUntil(() -> list.getAdapter() != null);
        // linhas yields one string per text view per row: the EU header and the user's own name
        // come first, then each section letter is followed by its names, so "A, Ana Souza" means a
        // letter row and a contact row.
        assertEquals("[EU, Ana Souza, A, Ana Souza, B, Bruno Lima, C, Carlos Almeida, M, Mariana Costa]",
                linhas(list).toString());
        // Child 1 is the first contact row, right after the EU header; its photo arrives later, so
        // the test waits until cor finds a bitmap before checking the colour within perto's
        // tolerance.
        final ImageView fotoAna = list.getChildAt(1).findViewById(R.id.imgFotoContato);
        idleUntil(() -> cor(fotoAna) != null);
        assertCor(0xC2477A, cor(fotoAna));

        Toolbar toolbar = contatos.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("carl", false);
        assertEquals("[C, Carlos Almeida]", linhas(list).toString());
        // After filtering, the list must lay out again to exactly two children, and the photo must
        // load before the contact row can be clicked.
        idleUntil(() -> list.getChildCount() == 2 && cor(list.getChildAt(1).findViewById(R.id.imgFotoContato)) != null);
        // Position 1 is Carlos Almeida's row, not the C header at position 0; clicking it opens
        // the profile panel filled with his data.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, contatos.findViewById(R.id.rrProfile).getVisibility());
        assertEquals("Carlos Almeida|9132221000|91988887777|carlos.almeida@zenterel.example|Gerente",
                texto(contatos, R.id.tvNomeProfile) + "|" + texto(contatos, R.id.tvTelefoneProfile) + "|"
                        + texto(contatos, R.id.tvCelular) + "|" + texto(contatos, R.id.tvEmailProfile) + "|"
                        + texto(contatos, R.id.tvCargoProfile));

        TextView email = contatos.findViewById(R.id.tvEmailProfile);
        ((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class)[0].onClick(email);
        Intent mail = shadowOf(contatos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:carlos.almeida@zenterel.example", mail.getDataString());

        // CALL_PHONE is granted before the click, since the intent expected from the call button
        // is ACTION_CALL with the fixed-line number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        contatos.findViewById(R.id.btnLigar).performClick();
        Intent call = shadowOf(contatos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9132221000", call.getDataString());

        contatos.findViewById(R.id.btnAdicionarContato).performClick();
        Intent add = shadowOf(contatos).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("Carlos Almeida", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("9132221000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("carlos.almeida@zenterel.example", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The insert intent also carries a DATA list whose first ContentValues must hold the
        // contact's photo bytes.
        ArrayList<ContentValues> data = add.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        assertNotNull(data.get(0).getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
    }

    // names are read as plain text, so a two-word query and an accented name registered by the administrator are found
    @Test
    public void buscaPorDuasPalavrasEPorNomeAcentuado() {
        ContainerActivity main = loginAsAdmin();
        // An administrator registers a user with an accented name; the success toast must appear
        // before contacts are opened, so the new user is in the list.
        AlertDialog cadastro = cadastroPreenchido(main, "3002", "nova123", "Élida Araújo", 1);
        cadastro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Usuário cadastrado!".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.btnContatos).performClick();
        ContatoActivity contatos = next(main, ContatoActivity.class);
        final ListView list = contatos.findViewById(R.id.listView5);
        idleUntil(() -> list.getAdapter() != null);
        SearchView busca = (SearchView) ((Toolbar) contatos.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "ana s" matches across the space in "Ana Souza", so the query is compared with the whole
        // name, not word by word.
        busca.setQuery("ana s", false);
        assertEquals("[A, Ana Souza]", linhas(list).toString());
        // Lowercase accented queries still match, and the section letter shown is the accented É,
        // not E.
        busca.setQuery("élida", false);
        assertEquals("[É, Élida Araújo]", linhas(list).toString());
        busca.setQuery("araújo", false);
        assertEquals("[É, Élida Araújo]", linhas(list).toString());
    }

    // after a failed load: the contact search has nothing to filter; a job-title list that is not JSON is asked again at the next opening
    @Test
    public void depoisDeUmaFalhaDoServidor() {
        ContainerActivity main = loginAsAdmin();
        // FindAll fails and FindCargo returns a body that is not JSON; both are set before any
        // screen opens, so the contacts and form loads meet them.
        Backend.falhar("FindAll");
        Backend.responderSemJson("FindCargo");
        main.findViewById(R.id.btnContatos).performClick();
        ContatoActivity contatos = next(main, ContatoActivity.class);
        // Once every dialog has closed, a search on a list that never loaded must run without
        // throwing.
        idleUntil(() -> dialogosAbertos() == 0);
        ((SearchView) ((Toolbar) contatos.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery("ana", false);

        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        idleUntil(() -> dados.findViewById(R.id.progressBar2).getVisibility() == View.INVISIBLE);  // its tasks have ended
        // With FindCargo answering normally again, the second opening must fetch job titles anew;
        // a count of 5 shows the bad answer did not stay as the list.
        Backend.restaurar("FindCargo");
        main.findViewById(R.id.imgConfig).performClick();
        final Spinner cargos = next(main, AlterarDadosActivity.class).findViewById(R.id.spinner2);
        idleUntil(() -> cargos.getAdapter() != null);
        assertEquals(5, cargos.getCount());
    }

    // the form filled from the login, the job titles from the stand-in, data and password saved
    @Test
    public void alterarDadosESenha() {
        ContainerActivity main = loginAsAdmin();
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        final Spinner cargos = dados.findViewById(R.id.spinner2);
        idleUntil(() -> cargos.getAdapter() != null);
        // formulario joins the header and the field texts with "|"; the phone fields show their
        // masks and the password field one asterisk per character of the current password.
        assertEquals("Usuário: Carlos Almeida|Matrícula: 1001|Filial: Matriz|111.222.333-44|(91)3222-1000|"
                        + "(91)98888-7777|carlos.almeida@zenterel.example|Sede administrativa|********",
                formulario(dados));
        assertEquals(5, cargos.getCount());
        assertEquals("1=Gerente", cargos.getSelectedItem().toString());

        // Position 2 is the job title later read back as "Técnico" on the user's own contact.
        cargos.setSelection(2);
        digitar(dados, R.id.ad_telefone, "9133334444");
        digitar(dados, R.id.ad_base, "Porto novo");
        // The new password contains a "/", so every later request that sends it must keep it
        // inside one path segment.
        digitar(dados, R.id.ad_nova_senha, "nova/1234");
        digitar(dados, R.id.ad_confirma_nova_senha, "nova/1234");
        dados.findViewById(R.id.ad_btn_salvar).performClick();
        // A successful save finishes the form, so the wait ends only after the server has accepted
        // the data.
        idleUntil(dados::isFinishing);
        assertEquals("Dados atualizados com sucesso!", ShadowToast.getTextOfLatestToast());

        // the later calls go with the new password, its "/" kept in one path segment: the contact list loads and shows the new data
        main.findViewById(R.id.btnContatos).performClick();
        ContatoActivity contatos = next(main, ContatoActivity.class);
        final ListView list = contatos.findViewById(R.id.listView5);
        idleUntil(() -> list.getAdapter() != null);
        // Item 1 is the user's own contact under the EU header; its fixed phone and job title must
        // be the values just saved.
        ContatoVO.Contato eu = ((Item) list.getAdapter().getItem(1)).getContato();
        assertEquals("9133334444 Técnico", eu.getTelfixo() + " " + eu.getNomeCargo());

        // reopened, the form shows what was saved
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity outra = next(main, AlterarDadosActivity.class);
        // Reopened, the phone is masked from the saved digits, the base is the new text, and nine
        // asterisks match the nine characters of "nova/1234".
        assertEquals("Usuário: Carlos Almeida|Matrícula: 1001|Filial: Matriz|111.222.333-44|(91)3333-4444|"
                + "(91)98888-7777|carlos.almeida@zenterel.example|Porto novo|*********", formulario(outra));
    }

    @Test
    public void mascarasECamposObrigatorios() {
        ContainerActivity main = loginAsUser();
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        // For this user the phone starts empty, so the first save is refused on the phone before
        // any other field is checked.
        assertEquals("", texto(dados, R.id.ad_telefone));
        salvaSemEnviar(dados, "Informe seu telefone!");

        // Masks cut and format input: fourteen digits become (91)3222-1000, dropping the extra
        // 9999; eleven become (91)97777-6666; six CPF digits show as the partial 222.333.
        digitar(dados, R.id.ad_telefone, "91322210009999");
        digitar(dados, R.id.ad_celular, "91977776666");
        digitar(dados, R.id.ad_cpf, "222333");
        assertEquals("(91)3222-1000|(91)97777-6666|222.333", texto(dados, R.id.ad_telefone) + "|"
                + texto(dados, R.id.ad_celular) + "|" + texto(dados, R.id.ad_cpf));
        // A partial CPF is refused even though the phone and mobile are complete.
        salvaSemEnviar(dados, "Informe seu CPF!");

        digitar(dados, R.id.ad_cpf, "22233344455");
        assertEquals("222.333.444-55", texto(dados, R.id.ad_cpf));
        // Seven digits are too few for a mobile number, so the save is refused again.
        digitar(dados, R.id.ad_celular, "9197777");
        salvaSemEnviar(dados, "Informe seu celular!");
        digitar(dados, R.id.ad_celular, "91977776666");
        digitar(dados, R.id.ad_email, "");
        salvaSemEnviar(dados, "Informe seu email!");
        digitar(dados, R.id.ad_email, "ana.souza@zenterel.example");
        digitar(dados, R.id.ad_base, "");
        salvaSemEnviar(dados, "Informe sua base!");
    }

    @Test
    public void senhasQueDiferemOuRepetemAAntiga() {
        ContainerActivity main = loginAsUser();
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        // A valid phone lets validation reach the password fields.
        digitar(dados, R.id.ad_telefone, "9132221000");
        digitar(dados, R.id.ad_nova_senha, "nova1234");
        digitar(dados, R.id.ad_confirma_nova_senha, "nova4321");
        salvaSemEnviar(dados, "Senhas não são iguais.");
        // "senha123" is the user's current password, so the new one is refused even though both
        // fields agree.
        digitar(dados, R.id.ad_nova_senha, "senha123");
        digitar(dados, R.id.ad_confirma_nova_senha, "senha123");
        salvaSemEnviar(dados, "A senha não pode ser igual a senha antiga.");
    }

    // own photo: gallery (after a cancelled pick) and camera; the upload, then the menu header shows the photo
    @Test
    @Config(shadows = ContatosPerfilVideosTest.GaleriaReal.class)
    public void fotoDaGaleriaEDaCameraVaiAoServidorEAoMenu() throws Exception {
        // The header image in the drawer shows the user's server photo; the wait ends only when
        // its centre colour is near the expected one, not the placeholder.
        ContainerActivity main = loginAsAdmin();
        final ImageView menu = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.profile_image);
        idleUntil(() -> perto(0x2E6DB4, cor(menu)));                        // the photo, not the placeholder
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        idleUntil(() -> dados.findViewById(R.id.progressBar2).getVisibility() == View.INVISIBLE);  // the photo it had is shown

        Intent galeria = escolhe(dados, "Escolher da Galeria").intent;
        assertEquals(Intent.ACTION_CHOOSER, galeria.getAction());
        Intent pick = galeria.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        // A cancelled result is delivered through the shadow, and the form must say the capture
        // was cancelled.
        shadowOf(dados).receiveResult(galeria, Activity.RESULT_CANCELED, null);
        idleUntil(() -> mostra(dados, "Usuario cancelou a captura de imagem!"));

        galeria = escolhe(dados, "Escolher da Galeria").intent;
        // A real 400-pixel red PNG is written to the cache and returned by its file Uri; with the
        // GaleriaReal shadow the form decodes its actual pixels.
        File png = new File(dados.getCacheDir(), "galeria.png");
        FileOutputStream out = new FileOutputStream(png);
        imagem(400, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(dados).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil(() -> mostra(dados, "Foto atualizada com sucesso!"));
        assertCor(0xFF0000, cor(dados.findViewById(R.id.imgfotoProfile)));
        // voltaAoMenu restarts the main screen, which then shows the uploaded red photo in the
        // drawer header.
        voltaAoMenu(dados, main);
        idleUntil(() -> perto(0xFF0000, cor(menu)));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE, and CAMERA is
        // granted, before the form opens, so the "Tirar Foto" option can start the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.imgConfig).performClick();
        final AlterarDadosActivity dados2 = next(main, AlterarDadosActivity.class);
        idleUntil(() -> dados2.findViewById(R.id.progressBar2).getVisibility() == View.INVISIBLE);
        Intent foto = escolhe(dados2, "Tirar Foto").intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, foto.getAction());
        // The camera result carries a 160-pixel green bitmap in the "data" extra rather than a
        // Uri.
        shadowOf(dados2).receiveResult(foto, Activity.RESULT_OK, new Intent().putExtra("data", imagem(160, Color.GREEN)));
        idleUntil(() -> mostra(dados2, "Foto atualizada com sucesso!"));
        voltaAoMenu(dados2, main);
        idleUntil(() -> perto(0x00FF00, cor(menu)));
    }

    // an expired session (the stand-in restarted) sends the user back to login from each screen
    @Test
    public void sessaoExpiradaVoltaAoLogin() {
        ContainerActivity main = loginAsUser();
        main.findViewById(R.id.imgConfig).performClick();
        AlterarDadosActivity dados = next(main, AlterarDadosActivity.class);
        final Spinner cargos = dados.findViewById(R.id.spinner2);
        idleUntil(() -> cargos.getAdapter() != null);
        digitar(dados, R.id.ad_telefone, "9132221000");
        // Backend.reset makes the open session unknown, so the save, the contacts load and the
        // videos load must each send the user to login.
        Backend.reset();
        dados.findViewById(R.id.ad_btn_salvar).performClick();
        voltaAoLogin(dados);

        main.findViewById(R.id.btnContatos).performClick();
        ContatoActivity contatos = next(main, ContatoActivity.class);
        voltaAoLogin(contatos);
        // Dialogs left by the contacts screen must close before the next button is touched.
        idleUntil(() -> dialogosAbertos() == 0);

        main.findViewById(R.id.btnVideos).performClick();
        voltaAoLogin(next(main, VideosActivity.class));
    }

    // videos
    @Test
    public void videosDaPlaylistETocarUm() {
        ContainerActivity main = loginAsUser();
        main.findViewById(R.id.btnVideos).performClick();
        VideosActivity videos = next(main, VideosActivity.class);
        final ListView list = videos.findViewById(R.id.listViewTv);
        // Waiting for three items and more than one laid-out child ensures getChildAt(1) below is
        // a real row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && list.getChildCount() > 1);
        assertEquals("[Bem-vindo à Zenterel, Segurança no trabalho, Nossa história]", linhas(list).toString());
        final View linha = list.getChildAt(1);
        idleUntil(() -> cor(linha.findViewById(R.id.imgVideo)) != null);
        // Child 1 is the second video; its thumbnail loads asynchronously and must reach the
        // expected colour.
        assertCor(0xD62728, cor(linha.findViewById(R.id.imgVideo)));
        idleUntil(() -> linha.findViewById(R.id.imgPlay).getVisibility() == View.VISIBLE);

        list.performItemClick(linha, 1, 1);
        YoutubeFullActivity player = next(videos, YoutubeFullActivity.class);
        // Clicking the row opens the full-screen player with that video's id.
        assertEquals("ZtVid000002", ((YouTubePlayerView) player.findViewById(R.id.youtube_player)).getVideoId());
    }

    // the playlist kept from an earlier visit is one the stand-in does not know (any more)
    @Test
    public void playlistDesconhecidaDaErroEDepoisAPlaylistDoServidor() {
        ContainerActivity main = loginAsUser();
        // Both preferences are set to an old playlist before the screen opens, so the first load
        // asks for it and fails.
        Util.setPreferencia(main, "VIDEOSURL",
                "{\"codigo\":0,\"mensagem\":\"Sucesso\",\"objeto\":{\"url\":\"https://www.youtube.com/playlist?list=PLantiga\"}}");
        Util.setPreferencia(main, "VIDEOSPLAYLISTURL", "PLantiga");
        main.findViewById(R.id.btnVideos).performClick();
        VideosActivity videos = next(main, VideosActivity.class);
        final ListView list = videos.findViewById(R.id.listViewTv);
        // After the error toast, the list fills with three videos and the saved playlist id is
        // replaced by the server's current one.
        idleUntil(() -> ShadowToast.showedToast("Erro ao carregar os vídeos."));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("PLzenterelInstitucional", Util.getPreferencia(main, "VIDEOSPLAYLISTURL"));
    }

    // ------------------------------------------------------------------ helpers (this class only)

    /** Robolectric's MediaStore.Images.Media.getBitmap returns a blank bitmap; this runs the platform's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class GaleriaReal {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) {
            // The reflector's @Direct call runs the real platform method, which reads the Uri
            // through the ContentResolver and decodes it, so the written PNG's red pixels reach
            // the form.
            return reflector(Plataforma.class).getBitmap(cr, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Plataforma {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver cr, Uri uri);
        }
    }

    /** The text each row of the list shows (section letter, contact name or video title). */
    private static List<String> linhas(ListView list) {
        // Rows are rebuilt from the adapter, not read from the ListView's children, so items
        // scrolled off screen are read too.
        List<String> r = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View v = a.getView(i, null, list);
            // Header rows have tvLetra, contact rows tvNomeContato and video rows tvVideo; each id
            // found adds one string, so a row with two of them would add two.
            for (int id : new int[]{R.id.tvLetra, R.id.tvNomeContato, R.id.tvVideo}) {
                if (v.findViewById(id) != null) {
                    r.add(((TextView) v.findViewById(id)).getText().toString());
                }
            }
        }
        return r;
    }

    /**
     * The result starts with tvUsuario and appends each field in this order after a "|"; the
     * expected strings in the tests depend on that order.
     */
    private static String formulario(Activity a) {
        StringBuilder s = new StringBuilder(texto(a, R.id.tvUsuario));
        for (int id : new int[]{R.id.tvMatricula, R.id.tvFilial, R.id.ad_cpf, R.id.ad_telefone, R.id.ad_celular,
                R.id.ad_email, R.id.ad_base, R.id.ad_senha_antiga}) {
            s.append('|').append(texto(a, id));
        }
        return s.toString();
    }

    /** Touches SALVAR: the message shows, the progress dialog goes and nothing is sent. */
    private static void salvaSemEnviar(AlterarDadosActivity a, String mensagem) {
        // A refused save must leave no dialog open, keep the form open and keep the button
        // labelled SALVAR.
        a.findViewById(R.id.ad_btn_salvar).performClick();
        idleUntil(() -> mostra(a, mensagem));
        assertEquals(0, dialogosAbertos());
        assertFalse(a.isFinishing());
        assertEquals("SALVAR", texto(a, R.id.ad_btn_salvar));
    }

    /** Whether a view of the window shows this text (a Snackbar, for one). */
    private static boolean mostra(Activity a, String texto) {
        // Breadth-first walk from the decor view; the first TextView whose text equals the given
        // text ends it with true, and visibility is not checked.
        List<View> fila = new ArrayList<>();
        fila.add(a.getWindow().getDecorView());
        while (!fila.isEmpty()) {
            View v = fila.remove(0);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) {
                return true;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    fila.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return false;
    }

    /** Touches the photo, picks the option in the "Adicionar Foto!" dialog; returns what it started. */
    private static ShadowActivity.IntentForResult escolhe(AlterarDadosActivity a, String opcao) {
        // Touching the photo opens the option dialog; the latest dialog shown is taken to be it.
        a.findViewById(R.id.imgfotoProfile).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView opcoes = dialog.getListView();
        // Options are matched by their label; a passed view of null is enough for the list's item
        // click listener.
        for (int i = 0; i < opcoes.getAdapter().getCount(); i++) {
            if (opcoes.getAdapter().getItem(i).toString().equals(opcao)) {
                opcoes.performItemClick(null, i, i);
            }
        }
        // Returns the next activity started for result, which the caller answers through
        // receiveResult.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Back from the form to the main screen, as the system does: it finishes, the main one restarts. */
    private static void voltaAoMenu(Activity form, ContainerActivity main) {
        // The form finishes, then the main activity gets onRestart through the instrumentation,
        // which is what makes it show the new photo.
        form.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
    }

    private static void voltaAoLogin(Activity a) {
        // Waits until an activity has been started, then requires it to be the login screen and
        // the current screen to be finishing.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginFragAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private static Bitmap imagem(int lado, int cor) {
        // A square ARGB_8888 bitmap of one colour, so its centre pixel is that colour.
        Bitmap b = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        b.eraseColor(cor);
        return b;
    }

    /** The colour at the centre of the image the view shows, or null while it shows none. */
    private static Integer cor(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // A placeholder that is not a BitmapDrawable, or one without a bitmap, counts as no image,
        // which lets idleUntil keep waiting.
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Alpha is masked off, so 0xFFC2477A yields 0xC2477A and comparisons use RGB only.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    private static boolean perto(int esperada, Integer cor) {
        if (cor == null) {
            return false;
        }
        // Shifts 0, 8 and 16 compare blue, green and red; any channel differing by more than 12
        // fails, so expected 0xFF0000 against 0xF50A03 passes with differences of 10, 10 and 3.
        for (int s = 0; s < 24; s += 8) {
            if (Math.abs(((esperada >> s) & 0xFF) - ((cor >> s) & 0xFF)) > 12) {
                return false;
            }
        }
        return true;
    }

    private static void assertCor(int esperada, Integer cor) {
        // The failure message shows both colours in hex, or null when the view shows no image.
        assertTrue(Integer.toHexString(esperada) + " != " + (cor == null ? null : Integer.toHexString(cor)),
                perto(esperada, cor));
    }
}
