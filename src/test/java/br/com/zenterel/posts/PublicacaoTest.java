/*
 * Tests for the publications screen and for the terms of use shown after a first login. One
 * activity class serves both to choose a magazine and to read a publication's PDF, and which views
 * it shows tells the two modes apart. Choosing a magazine replaces the feed with that magazine's
 * single post. Touching that post downloads its PDF, writes it to app storage and displays it. The
 * terms test walks a first-access login through the personal-data form to the terms screen.
 */
package br.com.zenterel.posts;

import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.PublicacaoActivity;
import br.com.zenterel.activitys.TermosDeUso;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Publications from the drawer, and the terms of use after a first access. */
public class PublicacaoTest extends PostsTest {

    /** A magazine button loads its feed; a publication's PDF is fetched, written and shown. */
    @Test
    public void publicacoes() throws Exception {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        // Each entry: drawer button, the id of the only post its feed must hold, and a fragment
        // the PDF must contain right after '(', the start of a PDF string literal.
        Object[][] revistas = {{R.id.btnRevistaFoco, 11, "Revista Foco - edi"}, {R.id.btnRevistaEspacoCaulim, 12, "Espa"}};
        for (Object[] revista : revistas) {
            main.findViewById(R.id.btnPublicacoes).performClick();
            PublicacaoActivity escolha = next(main, PublicacaoActivity.class);
            assertEquals(View.VISIBLE, escolha.findViewById(R.id.rrResvistas).getVisibility());
            assertEquals(View.GONE, escolha.findViewById(R.id.pdfView).getVisibility());
            escolha.findViewById((Integer) revista[0]).performClick();
            // Picking a magazine closes the chooser; the feed below reloads.
            assertTrue(escolha.isFinishing());
            feed(main);
            assertEquals(1, FeedFragment.adapter.getCount());
            assertEquals(revista[1], FeedFragment.adapter.getItem(0).getIdpost());

            tocar(feed, 0);
            PublicacaoActivity leitor = next(main, PublicacaoActivity.class);
            final PDFView pdf = leitor.findViewById(R.id.pdfView);
            // The same activity class now opens as the reader, with the PDF view shown.
            assertEquals(View.VISIBLE, pdf.getVisibility());
            // Waits until the download is written, the file is loaded into the view and the
            // progress dialog is closed.
            idleUntil(() -> pdf.getFile() != null && dialogosAbertos() == 0);
            File arquivo = pdf.getFile();
            // The file lands in the app's external data folder under PDFs, named Anexo followed by
            // digits and .pdf.
            assertTrue(arquivo.getPath().endsWith("/Android/data/br.com.zenterel/PDFs/" + arquivo.getName()));
            assertTrue(arquivo.getName().matches("Anexo\\d+\\.pdf"));
            // ISO-8859-1 maps each byte to one char, so the binary file can be searched as text.
            String conteudo = new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(conteudo.startsWith("%PDF-"));
            assertTrue(conteudo.contains("(" + revista[2]));
            leitor.finish();
        }

        // no answer: the progress dialog goes
        Backend.falhar("FindByid");
        tocar(feed, 0);
        PublicacaoActivity leitor = next(main, PublicacaoActivity.class);
        idleUntil(() -> dialogosAbertos() == 0);
        // With the fetch failing, the dialog still closes and no file is loaded.
        assertNull(((PDFView) leitor.findViewById(R.id.pdfView)).getFile());
    }

    /** A first access opens the data screen; once saved, the terms of use are shown; the button closes them. */
    @Test
    public void termosDeUso() {
        LoginFragAct login = openLogin();
        typeLogin(login, "1003", "primeiro123", 1);
        // This account's first access goes to the data form instead of the main screen.
        AlterarDadosActivity dados = next(login, AlterarDadosActivity.class);
        digitar(dados, R.id.ad_cpf, "444.555.666-77");
        digitar(dados, R.id.ad_telefone, "(91)3754-1200");
        digitar(dados, R.id.ad_celular, "(91)98877-6655");
        digitar(dados, R.id.ad_email, "bruno.lima@zenterel.example");
        digitar(dados, R.id.ad_base, "Porto");
        dados.findViewById(R.id.ad_btn_salvar).performClick();
        TermosDeUso termos = next(dados, TermosDeUso.class);
        assertTrue(dados.isFinishing());
        String esperado = Html.fromHtml(termos.getString(R.string.termosdeuso)).toString();
        // The length check keeps the comparison from passing on a near-empty resource.
        assertTrue(esperado.length() > 100);
        assertEquals(esperado, texto(termos, R.id.tvTermo));
        termos.findViewById(R.id.btnTermo).performClick();
        assertTrue(termos.isFinishing());
    }
}
