/*
 * Drives the editors for gallery posts and ride shares, from the feed's floating button for new
 * posts and from a row for edits, and checks what reaches the feed. Photos are generated files of
 * a single color, and every image check compares a view's pixels with that color through daCor.
 * The gallery editor shows its photos in a GridView whose last cell adds a photo and whose other
 * cells replace theirs, each with its own cancel control. After saving, the tests wait on the
 * feed's Post objects and row images until the backend's state appears, with failures set per call
 * name through Backend.falhar and lifted through restaurar.
 */
package br.com.zenterel.posts;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.NovoPostCarronaAmigaActivity;
import br.com.zenterel.activitys.NovoPostGaleriaActivity;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.utils.Util;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gallery posts and ride shares: new ones from the feed's button, edits from the rows. */
public class GaleriaCaronaTest extends PostsTest {

    /**
     * RGB colors for the generated photos. Each is used at most once within a test, so a cell or
     * row image shows which file it came from.
     */
    private static final int AZUL = 0x1E4FA0, VERDE = 0x2E9E3E, AMARELO = 0xE8C21A, VERMELHO = 0xC0392B;

    /** The grid's cell at position, laid out. */
    private static View celula(final GridView grade, final int pos) {
        // A GridView only has children for cells that are laid out, and child indexes count from
        // the first visible position. For example, pos 3 with first visible 1 is child 2, and the
        // wait holds until that child exists.
        idleUntil(() -> grade.getChildCount() > pos - grade.getFirstVisiblePosition());
        return grade.getChildAt(pos - grade.getFirstVisiblePosition());
    }

    /** Touches the grid's cell (the last one adds a photo, the others replace theirs) and answers from the gallery. */
    private static void foto(NovoPostGaleriaActivity tela, int pos, File foto) {
        GridView grade = tela.findViewById(R.id.grid_galeria);
        // performItemClick takes the cell view, the position and an id, and the position is passed
        // as the id too.
        grade.performItemClick(celula(grade, pos), pos, pos);
        // Idling lets the click's work finish before daGaleria gives the photo.
        idle();
        daGaleria(tela, foto);
    }

    private static boolean celulaDaCor(GridView grade, int pos, int rgb) {
        return daCor(rgb, celula(grade, pos).findViewById(R.id.imgFile));
    }

    /** A new gallery post with several photos (one of them replaced before posting). */
    @Test
    public void novaGaleria() throws Exception {
        ContainerActivity main = loginAsAdmin();
        feed(main);
        final ListView feed = entrada(main, R.id.btnGaleria);
        main.findViewById(R.id.fab).performClick();
        NovoPostGaleriaActivity tela = next(main, NovoPostGaleriaActivity.class);
        GridView grade = tela.findViewById(R.id.grid_galeria);
        // The grid starts with only the add cell, so position 0 adds AZUL, and then position 1 is
        // the add cell for VERDE.
        foto(tela, 0, foto(AZUL));
        foto(tela, 1, foto(VERDE));
        // Position 1 now holds a photo, so this replaces VERDE with VERMELHO, and position 2
        // becomes the add cell.
        foto(tela, 1, foto(VERMELHO));
        assertTrue(celulaDaCor(grade, 1, VERMELHO));
        foto(tela, 2, foto(AMARELO));
        // Three photos plus the add cell.
        assertEquals(4, grade.getCount());
        digitar(tela, R.id.edTitulo, "Festa junina");
        digitar(tela, R.id.edTexto, "Fotos do arraial da unidade.");
        tela.findViewById(R.id.button2).performClick();
        idleUntil(tela::isFinishing);
        assertEquals(0, dialogosAbertos());

        // The title finds the new post's id, and esperarPost returns its feed position for the row
        // image checks.
        int pos = esperarPost(feed, idDoPost(feed, "Festa junina"), p -> true);
        Post post = post(feed, idDoPost(feed, "Festa junina"));
        // The saved type is 5, and only the three photos are sent, not the add cell.
        assertEquals(5, post.getIdtppost());
        assertEquals(3, post.getIdImagemList().length);
        // The row's three image views show the photos in grid order, with VERMELHO in place of
        // VERDE.
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_1, AZUL);
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_2, VERMELHO);
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_3, AMARELO);
    }

    /** Editing a gallery post: delete a photo, replace the one that takes its place, add one and replace it. */
    @Test
    public void editarGaleria() throws Exception {
        ContainerActivity main = loginAsAdmin();
        final ListView feed = feed(main);
        // The first image id from before the edit tells the wait below when the server holds the
        // edited list.
        final int primeiraAntes = post(feed, 4).getIdImagemList()[0];
        NovoPostGaleriaActivity tela = NovoPostTest.editar(main, feed, posicao(feed, 4), NovoPostGaleriaActivity.class);
        final GridView grade = tela.findViewById(R.id.grid_galeria);
        assertEquals("Confraternização", texto(tela, R.id.edTitulo));
        // Post 4 has three photos, so the grid has four cells.
        assertEquals(4, grade.getCount());
        assertTrue(celulaDaCor(grade, 0, 0x2CA02C));
        assertTrue(celulaDaCor(grade, 2, 0x9467BD));

        // Removing cell 0 shifts the others down, so the seed's second photo is now in cell 0.
        celula(grade, 0).findViewById(R.id.imgCancelarAnexo).performClick();
        idleUntil(() -> grade.getCount() == 3);
        assertTrue(celulaDaCor(grade, 0, 0xFF7F0E));
        // Replaces the photo that moved into cell 0. Cell 2 is the add cell, so VERDE is added
        // there and then replaced with AMARELO.
        foto(tela, 0, foto(AZUL));
        foto(tela, 2, foto(VERDE));
        foto(tela, 2, foto(AMARELO));
        assertTrue(celulaDaCor(grade, 0, AZUL));
        assertTrue(celulaDaCor(grade, 1, 0x9467BD));
        assertTrue(celulaDaCor(grade, 2, AMARELO));
        tela.findViewById(R.id.button2).performClick();
        idleUntil(tela::isFinishing);
        assertEquals(0, dialogosAbertos());

        // on the server: the kept photo, then the two sent
        int pos = esperarPost(feed, 4, p -> p.getIdImagemList() != null && p.getIdImagemList().length == 3
                && p.getIdImagemList()[0] != primeiraAntes);
        // The wait needs three images and a changed first id, because the old list also had three
        // images and only its first id tells the two apart.
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_1, 0x9467BD);
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_2, AZUL);
        esperarFoto(feed, pos, R.id.imgFoto_galeria3_3, AMARELO);
    }

    /** A save that gets no answer keeps the editor; then an upload that fails leaves the deletion done. */
    @Test
    public void editarGaleriaComFalhas() throws Exception {
        ContainerActivity main = loginAsAdmin();
        final ListView feed = feed(main);
        // The post's first image id before the edit, which the final wait needs to see change.
        final int primeira = post(feed, 4).getIdImagemList()[0];
        NovoPostGaleriaActivity tela = NovoPostTest.editar(main, feed, posicao(feed, 4), NovoPostGaleriaActivity.class);
        final GridView grade = tela.findViewById(R.id.grid_galeria);
        celula(grade, 0).findViewById(R.id.imgCancelarAnexo).performClick();
        idleUntil(() -> grade.getCount() == 3);
        // After the removal, cell 2 is the add cell, so this adds a photo.
        foto(tela, 2, foto(AZUL));
        // With SavePost failing, the editor stays open with its snackbar and no dialog, ready for
        // the retry below.
        Backend.falhar("SavePost");
        tela.findViewById(R.id.button2).performClick();
        idleUntil(() -> dialogosAbertos() == 0 && "Erro ao editar post!".equals(snackbar(tela)));
        Backend.restaurar("SavePost");
        // The retry saves but its upload fails, and the editor still finishes. The post ends with
        // 2 images, the two kept of three, without the new photo.
        Backend.falhar("UploadPostImage");
        tela.findViewById(R.id.button2).performClick();
        idleUntil(tela::isFinishing);
        esperarPost(feed, 4, p -> p.getIdImagemList().length == 2 && p.getIdImagemList()[0] != primeira);

        // a deletion that fails: the edit still ends
        NovoPostGaleriaActivity outra = NovoPostTest.editar(main, feed, posicao(feed, 4), NovoPostGaleriaActivity.class);
        // Removes a photo again, this time with the image deletion failing, and the test only
        // requires that the editor finishes.
        celula(outra.findViewById(R.id.grid_galeria), 0).findViewById(R.id.imgCancelarAnexo).performClick();
        Backend.falhar("RemoveImagePost");
        outra.findViewById(R.id.button2).performClick();
        idleUntil(outra::isFinishing);
    }

    /** A photo from the camera (which answers with an intent) in a new gallery and in a new ride. */
    @Test
    public void fotoDaCamera() throws Exception {
        ContainerActivity main = loginAsAdmin();
        feed(main);
        entrada(main, R.id.btnGaleria);
        main.findViewById(R.id.fab).performClick();
        NovoPostGaleriaActivity tela = next(main, NovoPostGaleriaActivity.class);
        camera(tela);
        GridView grade = tela.findViewById(R.id.grid_galeria);
        // Camera permission is denied before the first touch, which offers the Tirar Foto choice.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        grade.performItemClick(celula(grade, 0), 0, 0);
        idle();
        escolher("Tirar Foto");
        // Empty grant results, as Android gives for an interrupted request, must not add a cell,
        // since the grid below holds only one photo.
        tela.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[0]);  // interrupted
        permissoes();
        grade.performItemClick(celula(grade, 0), 0, 0);
        idle();
        daCamera(tela, VERDE);
        // After permissoes, the same touch ends with a camera photo in cell 0, so the grid has two
        // cells.
        assertEquals(2, grade.getCount());
        assertTrue(celulaDaCor(grade, 0, VERDE));
        tela.finish();

        entrada(main, R.id.btnCaronaAmiga);
        main.findViewById(R.id.fab).performClick();
        NovoPostCarronaAmigaActivity carona = next(main, NovoPostCarronaAmigaActivity.class);
        // The ride editor takes its one photo from a click on the photo container, and no choice
        // is made before the camera answers.
        carona.findViewById(R.id.container_foto_post).performClick();
        daCamera(carona, AMARELO);
        assertTrue(daCor(AMARELO, carona.findViewById(R.id.imgFile)));
    }

    /** Focuses the ride's date field and sets the date in its picker. */
    static void data(NovoPostCarronaAmigaActivity tela, int ano, int mes, int dia) {
        tela.findViewById(R.id.edData).requestFocus();
        idle();
        // The picker is taken as the latest dialog, so focusing the field must be what opens it.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so mes 3 is passed as 2.
        d.updateDate(ano, mes - 1, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Focuses the ride's time field and sets the time in its picker. */
    static void hora(NovoPostCarronaAmigaActivity tela, int h, int m) {
        // Focus moves to another field first, so edHora gains focus again even when it already
        // held it, as on the second call in carona.
        tela.findViewById(R.id.edVagas).requestFocus();
        tela.findViewById(R.id.edHora).requestFocus();
        idle();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours are given on a 24-hour clock.
        d.updateTime(h, m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A new ride (time picked twice), then editing a ride from its text. */
    @Test
    public void carona() {
        ContainerActivity main = loginAsUser();
        feed(main);
        ListView feed = entrada(main, R.id.btnCaronaAmiga);
        main.findViewById(R.id.fab).performClick();
        NovoPostCarronaAmigaActivity tela = next(main, NovoPostCarronaAmigaActivity.class);
        digitar(tela, R.id.edMotorista, "Ana Souza");
        digitar(tela, R.id.edLocalSaida, "Terminal rodoviário");
        digitar(tela, R.id.edLocalChegada, "Porto");
        data(tela, 2031, 3, 7);
        // The field shows day-month-year with a two-digit day and month.
        assertEquals("07-03-2031", texto(tela, R.id.edData));
        hora(tela, 6, 45);
        // Picking twice checks that the field keeps the second time, with leading zeros: 7 and 5
        // show as 07:05.
        hora(tela, 7, 5);
        assertEquals("07:05", texto(tela, R.id.edHora));
        digitar(tela, R.id.edVagas, "2");
        // The switch starts on for a new ride.
        assertTrue(((SwitchCompat) tela.findViewById(R.id.switch_new)).isChecked());
        tela.findViewById(R.id.button2).performClick();
        idleUntil(tela::isFinishing);
        assertEquals(0, dialogosAbertos());
        // The title is built from the start and end places.
        int id = idDoPost(feed, "Carona: Terminal rodoviário - Porto");
        // The post's text is built from the fields and decoded with Util.decodeMessage before
        // comparing.
        assertEquals("Carona oferecida pelo(a) Sr(a) Ana Souza. O local de saída será (a) Terminal rodoviário, às 07:05,"
                + " no dia 07-03-2031, o local de chegada será (a) Porto. O veículo possui 2 vaga(s).",
                Util.decodeMessage(post(feed, id).getTexto()));
        // The new ride with the switch on sends one push, whose text names the driver.
        assertEquals("Nova Carona Amiga publicada por Ana Souza: ", Util.decodeMessage(Backend.pushes().get(0)));

        // the ride of the seed, edited: its fields come back from its text
        NovoPostCarronaAmigaActivity editor = NovoPostTest.editar(main, feed, posicao(feed, 6), NovoPostCarronaAmigaActivity.class);
        // The editor fills every field back by reading the stored text of the seeded ride at
        // position 6.
        assertEquals("Ana Souza", texto(editor, R.id.edMotorista));
        assertEquals("Centro", texto(editor, R.id.edLocalSaida));
        assertEquals("Unidade Barcarena", texto(editor, R.id.edLocalChegada));
        assertEquals("07:30", texto(editor, R.id.edHora));
        assertEquals("3", texto(editor, R.id.edVagas));
        assertEquals("Saída pontual.", texto(editor, R.id.edObs));
        // The date is kept as it was read, because the expected text needs it and the edit does
        // not change it.
        String dia = texto(editor, R.id.edData);
        // hora moves focus away first, so the time field opens its picker again here.
        hora(editor, 8, 15);
        assertEquals("08:15", texto(editor, R.id.edHora));
        digitar(editor, R.id.edVagas, "1");
        ((SwitchCompat) editor.findViewById(R.id.switch_new)).setChecked(false);
        editor.findViewById(R.id.button2).performClick();
        idleUntil(editor::isFinishing);
        assertEquals(0, dialogosAbertos());
        // With the observation field filled, the text ends with OBS. and its value.
        final String texto = "Carona oferecida pelo(a) Sr(a) Ana Souza. O local de saída será (a) Centro, às 08:15, no dia " + dia
                + ", o local de chegada será (a) Unidade Barcarena. O veículo possui 1 vaga(s). OBS.: Saída pontual.";
        esperarPost(feed, 6, p -> texto.equals(Util.decodeMessage(p.getTexto())));
        // With the switch turned off, the edit sends no push, so the count stays at the new ride's
        // one.
        assertEquals(1, Backend.pushes().size());
    }
}
