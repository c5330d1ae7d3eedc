/*
 * Tests for creating and editing text posts, run against a simulated backend and driven through
 * the feed's add button and each row's options menu. Each test logs in, opens a feed from the
 * drawer, fills an editor and saves it. It then checks the result in the feed, which reloads
 * asynchronously, so the checks poll until it catches up. Photos come from one-colour JPEGs and
 * are checked by the centre pixel of the shown image. Backend state carries over within a test:
 * the push list, the error injected for one call, and resets that expire the session.
 */
package br.com.zenterel.posts;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.NovoPostActivity;
import br.com.zenterel.activitys.NovoPostCarronaAmigaActivity;
import br.com.zenterel.activitys.NovoPostGaleriaActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.utils.Util;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text posts: new ones and edits, reached from the feed's button and rows. */
public class NovoPostTest extends PostsTest {

    /**
     * Colours in 0xRRGGBB form: foto fills a JPEG with one of them, and daCor accepts an image
     * whose centre pixel is within 8 of it on each channel.
     */
    private static final int AZUL = 0x1E4FA0, VERDE = 0x2E9E3E;

    /** From the drawer entry's feed, the button opens the new-post screen; fills it (photo of colour cor, 0 for none) and posts. */
    private static void publicar(ContainerActivity main, int entrada, String tela, int tipo,
                                 String titulo, String texto, int cor, boolean push) throws Exception {
        ListView feed = entrada(main, entrada);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        assertEquals(tela, ((Toolbar) novo.findViewById(R.id.toolbar)).getTitle().toString());
        SwitchCompat enviarPush = novo.findViewById(R.id.switch_new);
        // Type 7, the general feed's post, hides the push switch; every other type shows it.
        assertEquals(tipo == 7 ? View.GONE : View.VISIBLE, enviarPush.getVisibility());
        digitar(novo, R.id.edTitulo, titulo);
        digitar(novo, R.id.edTexto, texto);
        if (cor != 0) {
            novo.findViewById(R.id.container_foto_post).performClick();
            daGaleria(novo, foto(cor));
            assertEquals(View.VISIBLE, novo.findViewById(R.id.imgCancelarAnexo).getVisibility());
        }
        enviarPush.setChecked(push);
        novo.findViewById(R.id.button2).performClick();
        // Saving is asynchronous, and the editor finishes only after the backend answers; polling
        // isFinishing waits for that round trip.
        idleUntil(novo::isFinishing);
        assertEquals(0, dialogosAbertos());
        // idDoPost polls until a row whose decoded title matches appears; the new post's id is
        // only known from there.
        int id = idDoPost(feed, titulo);
        Post post = post(feed, id);
        assertEquals(tipo, post.getIdtppost());
        // Texts are stored encoded, so the comparison goes through Util.decodeMessage.
        assertEquals(texto, Util.decodeMessage(post.getTexto()));
        assertEquals(cor != 0, post.isImagem());
        if (cor != 0) {
            // With an always-true condition, esperarPost only finds the row's position; the row's
            // image loads later, so esperarFoto polls for its colour.
            esperarFoto(feed, esperarPost(feed, id, p -> true), R.id.imgFoto_noticia, cor);
        }
    }

    /** New posts of types 1, 2, 4 and 7, with and without a photo and a push; each shows in the feed. */
    @Test
    public void novoPost() throws Exception {
        ContainerActivity main = loginAsAdmin();
        feed(main);
        publicar(main, R.id.btnPalavraPresidente, "Palavra do Presidente", 1,
                "Reunião de resultados", "Quinta-feira às 10h, 100% de presença + café.", AZUL, true);
        // Only the first publication turned push on, so exactly one push exists, worded as "Novo
        // Post de <author>: <title> - <text>".
        assertEquals(1, Backend.pushes().size());
        assertEquals("Novo Post de Carlos Almeida: Reunião de resultados - Quinta-feira às 10h, 100% de presença + café.",
                Util.decodeMessage(Backend.pushes().get(0)));
        publicar(main, R.id.btnNoticias, "Notícias", 2, "Refeitório reformado", "Reabre na segunda.", 0, false);
        publicar(main, R.id.btnClassificacao, "Classificados", 4, "Vendo notebook", "Usado, com carregador.", VERDE, false);
        publicar(main, R.id.imgFeedGeral, "Usuário", 7, "Achados e perdidos", "Chave encontrada na portaria.", 0, false);
        // Three later posts with push off leave the count at one.
        assertEquals(1, Backend.pushes().size());
    }

    /** A photo from the camera (which answers with an intent) in a new post, and in a ride being edited. */
    @Test
    public void fotoDaCamera() throws Exception {
        ContainerActivity main = loginAsUser();
        feed(main);
        ListView feed = entrada(main, R.id.btnClassificacao);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        // Registers an app for ACTION_IMAGE_CAPTURE and a MediaStore provider; without them "Tirar
        // Foto" has nothing to start.
        camera(novo);
        // asked for the camera permission, the request is interrupted (empty results): nothing opens
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        novo.findViewById(R.id.container_foto_post).performClick();
        escolher("Tirar Foto");
        // Request code 10 with an empty grant array is what an interrupted permission request
        // delivers; the screen must open nothing.
        novo.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[0]);
        // Grants camera and storage again, so the next pick goes through.
        permissoes();
        digitar(novo, R.id.edTitulo, "Vendo bicicleta");
        digitar(novo, R.id.edTexto, "Aro 29.");
        novo.findViewById(R.id.container_foto_post).performClick();
        // daCamera writes the photo to the EXTRA_OUTPUT URI and answers with an empty intent, so
        // the editor must read the file from the URI it handed out.
        daCamera(novo, AZUL);
        assertTrue(daCor(AZUL, novo.findViewById(R.id.imgFile)));
        novo.findViewById(R.id.button2).performClick();
        idleUntil(novo::isFinishing);
        esperarFoto(feed, esperarPost(feed, idDoPost(feed, "Vendo bicicleta"), p -> true), R.id.imgFoto_noticia, AZUL);
    }

    /** Opens the editor of the post from its feed row's options. */
    static <T extends android.app.Activity> T editar(ContainerActivity main, ListView feed, int pos, Class<T> tela) {
        View acao = linha(feed, pos).findViewById(R.id.imgAcaoPost);
        // The options icon must be visible before it is clicked; the test fails otherwise.
        assertEquals(View.VISIBLE, acao.getVisibility());
        acao.performClick();
        escolher("Editar");
        T editor = next(main, tela);
        // Waits for the options list, and any loading dialog, to close before the editor is used.
        idleUntil(() -> dialogosAbertos() == 0);
        return editor;
    }

    /** Editing an own text post: new text, photo replaced, then photo removed. */
    @Test
    public void editarPost() throws Exception {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        // Post id 3 is an existing text post with a photo, so the editor opens prefilled.
        NovoPostActivity editor = editar(main, feed, posicao(feed, 3), NovoPostActivity.class);
        assertEquals("Bolo de aniversário", texto(editor, R.id.edTitulo));
        assertEquals("Hoje às 15h no refeitório, venham todos!", texto(editor, R.id.edTexto));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imgCancelarAnexo).getVisibility());
        assertTrue(daCor(0xD62728, editor.findViewById(R.id.imgFile)));

        // The literal "%40" must come back unchanged after saving and decoding, so the save path
        // must not turn it into '@'.
        final String texto = "Mudou para as 16h. Wi-Fi da sala: bolo%40festa";
        digitar(editor, R.id.edTexto, texto);
        editor.findViewById(R.id.container_foto_post).performClick();
        daGaleria(editor, foto(VERDE));
        editor.findViewById(R.id.button2).performClick();
        idleUntil(editor::isFinishing);
        // The feed can still show the old text for a while, so the wait is on the new text, not
        // just on the id.
        int pos = esperarPost(feed, 3, p -> texto.equals(Util.decodeMessage(p.getTexto())));
        // A replaced photo leaves exactly one image id, not the old one plus the new one.
        assertEquals(1, post(feed, 3).getIdImagemList().length);
        esperarFoto(feed, pos, R.id.imgFoto_noticia, VERDE);

        // the editor shows the text as it was saved; the photo is removed
        editor = editar(main, feed, pos, NovoPostActivity.class);
        assertEquals(texto, texto(editor, R.id.edTexto));
        editor.findViewById(R.id.imgCancelarAnexo).performClick();
        editor.findViewById(R.id.button2).performClick();
        idleUntil(editor::isFinishing);
        // Removing the attachment must clear both the image flag and the id list.
        esperarPost(feed, 3, p -> !p.isImagem() && p.getIdImagemList() == null);
    }

    /** Required fields: a post's title and text, a ride's five fields; nothing is sent without them. */
    @Test
    public void camposObrigatorios() {
        ContainerActivity main = loginAsUser();
        feed(main);
        entrada(main, R.id.btnClassificacao);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        // Validation order: an empty title is reported first, then the empty text.
        novo.findViewById(R.id.button2).performClick();
        assertEquals("Informa o título do post!", snackbar(novo));
        digitar(novo, R.id.edTitulo, "Vendo notebook");
        novo.findViewById(R.id.button2).performClick();
        assertEquals("Informa a mensagem!", snackbar(novo));
        assertFalse(novo.isFinishing());
        assertEquals(0, dialogosAbertos());
        // Closes the unsent editor before the ride editor is opened from the same main screen.
        novo.finish();

        entrada(main, R.id.btnCaronaAmiga);
        main.findViewById(R.id.fab).performClick();
        NovoPostCarronaAmigaActivity carona = next(main, NovoPostCarronaAmigaActivity.class);
        // Ride checks run in this order: departure, arrival, date, time, seats; each click reports
        // only the first missing field.
        carona.findViewById(R.id.button2).performClick();
        assertEquals("Informa o local de saída!", snackbar(carona));
        digitar(carona, R.id.edLocalSaida, "Centro");
        carona.findViewById(R.id.button2).performClick();
        assertEquals("Informa o local de chegada!", snackbar(carona));
        digitar(carona, R.id.edLocalChegada, "Porto");
        carona.findViewById(R.id.button2).performClick();
        assertEquals("Informe a data!", snackbar(carona));
        GaleriaCaronaTest.data(carona, 2031, 3, 7);
        carona.findViewById(R.id.button2).performClick();
        assertEquals("Informe a hora!", snackbar(carona));
        GaleriaCaronaTest.hora(carona, 7, 5);
        carona.findViewById(R.id.button2).performClick();
        assertEquals("Informa o número de vagas!", snackbar(carona));
        assertFalse(carona.isFinishing());
        assertEquals(0, dialogosAbertos());
        // No failed save sent anything, so no push exists.
        assertEquals(0, Backend.pushes().size());
    }

    /** An expired session (codigo 2) on saving a post, then a ride: back to the login screen, no dialog left. */
    @Test
    public void sessaoExpirada() throws Exception {
        ContainerActivity main = loginAsUser();
        feed(main);
        entrada(main, R.id.btnClassificacao);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        digitar(novo, R.id.edTitulo, "Vendo notebook");
        digitar(novo, R.id.edTexto, "Usado, com carregador.");
        // After Backend.reset() the logged-in session is gone, and the save gets the
        // expired-session answer.
        Backend.reset();
        novo.findViewById(R.id.button2).performClick();
        // The editor sends the user to the login screen through main, and both activities finish.
        assertEquals(LoginFragAct.class.getName(), iniciada(main));
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(novo.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(0, dialogosAbertos());

        // Main has finished, so a fresh process is needed before logging in again.
        freshProcess();
        main = loginAsUser();
        feed(main);
        entrada(main, R.id.btnCaronaAmiga);
        main.findViewById(R.id.fab).performClick();
        NovoPostCarronaAmigaActivity carona = next(main, NovoPostCarronaAmigaActivity.class);
        digitar(carona, R.id.edLocalSaida, "Centro");
        digitar(carona, R.id.edLocalChegada, "Porto");
        GaleriaCaronaTest.data(carona, 2031, 3, 7);
        GaleriaCaronaTest.hora(carona, 7, 5);
        digitar(carona, R.id.edVagas, "2");
        Backend.reset();
        carona.findViewById(R.id.button2).performClick();
        assertEquals(LoginFragAct.class.getName(), iniciada(main));
        assertTrue(carona.isFinishing());
        assertEquals(0, dialogosAbertos());
        assertEquals(0, Backend.pushes().size());
    }

    /** A text post, a ride and a gallery deleted (from the feed) while being edited: saving shows the error, the editor stays. */
    @Test
    @SuppressWarnings("unchecked")
    public void postApagadoDuranteAEdicao() {
        ContainerActivity main = loginAsAdmin();
        ListView feed = feed(main);
        // Each case holds a post id, the editor class it opens in, and the expected snackbar; the
        // gallery editor words its error differently.
        Object[][] casos = {{1, NovoPostActivity.class, "Erro ao salvar post!"},
                {6, NovoPostCarronaAmigaActivity.class, "Erro ao salvar post!"}, {4, NovoPostGaleriaActivity.class, "Erro ao editar post!"}};
        for (Object[] caso : casos) {
            final int id = (Integer) caso[0];
            Activity editor = editar(main, feed, posicao(feed, id), (Class<Activity>) caso[1]);
            // The row is deleted from the feed while its editor stays open underneath.
            linhaDoPost(feed, id).findViewById(R.id.imgAcaoPost).performClick();
            escolher("Deletar");
            confirmar();
            // Waits until the row has left the feed, so the delete has reached the backend before
            // the editor saves.
            idleUntil(() -> posicao(feed, id) < 0);
            editor.findViewById(R.id.button2).performClick();
            // The error appears only after the progress dialog closes, so both conditions are
            // polled together.
            idleUntil(() -> dialogosAbertos() == 0 && caso[2].equals(snackbar(editor)));
            assertFalse(editor.isFinishing());
        }
    }

    /** An upload that fails (the server answers 500): the post is saved without its photo and the screen closes. */
    @Test
    public void uploadQueFalha() throws Exception {
        ContainerActivity main = loginAsUser();
        feed(main);
        ListView feed = entrada(main, R.id.btnClassificacao);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        digitar(novo, R.id.edTitulo, "Vendo notebook");
        digitar(novo, R.id.edTexto, "Usado, com carregador.");
        novo.findViewById(R.id.container_foto_post).performClick();
        daGaleria(novo, foto(AZUL));
        // Only the image upload fails; the post itself still saves.
        Backend.falhar("UploadPostImage");
        novo.findViewById(R.id.button2).performClick();
        idleUntil(novo::isFinishing);
        assertEquals(0, dialogosAbertos());
        Post post = post(feed, idDoPost(feed, "Vendo notebook"));
        // The saved post must carry neither the image flag nor any image id.
        assertFalse(post.isImagem());
        assertNull(post.getIdImagemList());
    }
}
