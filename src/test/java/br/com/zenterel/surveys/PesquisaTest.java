/*
 * Exercises the survey area through the UI against Backend: listing, deleting, answering, creating
 * and editing surveys, result charts, and failures such as server errors, non-JSON answers and
 * expired sessions. The static package-level helpers are shared: CalendarioTest imports clicar,
 * opcao, confirmar and snackbar and calls abrirDoMenu. Navigation helpers open screens and return
 * the started activity. List helpers tap or long-press rows by position. Dialog helpers wait for
 * the top AlertDialog before acting. Reader helpers render each adapter row afresh into strings
 * that the tests compare whole. Most steps wait with idleUntil, so the order of calls in a test is
 * the order the screens appear.
 */
package br.com.zenterel.surveys;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.activitys.CadastrarPesquisaActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.PerguntaActivity;
import br.com.zenterel.activitys.PesquisaActivity;
import br.com.zenterel.activitys.ResultadoPesquisaActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Resposta;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PesquisaTest extends AppTest {

    // ---------------------------------------------------------------- helpers (kept here, private to the area)

    /** Opens the drawer of the main screen and clicks its entry, as a user does. */
    static void abrirDoMenu(ContainerActivity main, int entrada) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Idles 500 ms so the drawer has finished opening before its entry is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(entrada).performClick();
    }

    /**
     * Waits only for an adapter, not for dialogs, unlike esperarLista in CalendarioTest.
     */
    static PesquisaActivity abrirPesquisas(ContainerActivity main) {
        abrirDoMenu(main, R.id.btnPesquisa);
        PesquisaActivity pa = next(main, PesquisaActivity.class);
        final ListView lista = pa.findViewById(R.id.listView6);
        idleUntil(() -> lista.getAdapter() != null);
        return pa;
    }

    /** The texts of a view, its id given, in each row the adapter builds. */
    static List<String> textos(AdapterView<?> lista, int id) {
        // A row without that view adds null, so the result always has one element per adapter row
        // and indexes match positions.
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            TextView tv = lista.getAdapter().getView(i, null, lista).findViewById(id);
            t.add(tv == null ? null : tv.getText().toString());
        }
        return t;
    }

    static void clicar(AdapterView<?> lista, int pos) {
        // Builds the row view and calls performItemClick with its position and id, so the list's
        // item click listener runs as for a real tap.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, lista.getItemIdAtPosition(pos));
    }

    static void pressionar(AdapterView<?> lista, int pos) {
        // Calls the long-click listener directly, which requires the list to have one set.
        lista.getOnItemLongClickListener().onItemLongClick(lista,
                lista.getAdapter().getView(pos, null, lista), pos, lista.getItemIdAtPosition(pos));
    }

    /** Flat list position of a group, or of a child once its group is open (a tap on the group opens it). */
    static int grupo(ExpandableListView e, int g) {
        // Flat positions shift as groups expand or collapse, so they are computed at the moment of
        // use, never stored.
        return e.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
    }

    static int filho(ExpandableListView e, int g, int c) {
        // Taps the group only while it is collapsed, so an open group is not tapped again before
        // its child's flat position is read.
        if (!e.isGroupExpanded(g)) clicar(e, grupo(e, g));
        return e.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
    }

    /** Taps "ADICIONAR PERGUNTA", types the question, then each answer under its "Adicionar". */
    static void novaPergunta(ExpandableListView e, String pergunta, String... respostas) {
        // In the form strings the last group is "ADICIONAR PERGUNTA" and each question's last
        // child is "Adicionar". With two questions there are three groups, so g is 2. After the
        // question is confirmed, group g is the new question.
        int g = e.getExpandableListAdapter().getGroupCount() - 1;
        clicar(e, grupo(e, g));
        confirmar(pergunta);
        for (String r : respostas) {
            // The child count is read again on each pass, because each confirmed answer sits
            // before "Adicionar" and the count grows.
            clicar(e, filho(e, g, e.getExpandableListAdapter().getChildrenCount(g) - 1));
            confirmar(r);
        }
    }

    /** What the form shows: "question (count line): answer, ... | ...". */
    static String formulario(ExpandableListView e) {
        // Each group gives "title (count line):", then its children after a space, separated by ",
        // ", and groups are joined by " | ". An empty form gives "ADICIONAR PERGUNTA ():".
        ExpandableListAdapter a = e.getExpandableListAdapter();
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            View v = a.getGroupView(g, false, null, e);
            s.append(g == 0 ? "" : " | ").append(((TextView) v.findViewById(R.id.tvTitulo)).getText())
                    .append(" (").append(((TextView) v.findViewById(R.id.tvqtd)).getText()).append("):");
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                s.append(c == 0 ? " " : ", ").append(((TextView) a.getChildView(g, c, false, null, e).findViewById(R.id.tvItem)).getText());
            }
        }
        return s.toString();
    }

    /**
     * A long press opens the options dialog; Editar starts the form, which is returned once
     * started.
     */
    static CadastrarPesquisaActivity editar(PesquisaActivity pa, int pos) {
        pressionar(pa.findViewById(R.id.listView6), pos);
        opcao("Editar");
        return next(pa, CadastrarPesquisaActivity.class);
    }

    static void salvar(CadastrarPesquisaActivity c) {
        // Saves from the options menu, then waits until the form finishes, which is how a
        // successful save ends.
        shadowOf(c).clickMenuItem(R.id.salvar);
        idleUntil(c::isFinishing);
    }

    /** The alert dialog now on top, once it shows. */
    static AlertDialog dialogo() {
        // The latest dialog may be some other kind or one already dismissed, so the wait needs
        // both an AlertDialog and a showing one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an option of the "OPÇÕES:" dialog. */
    static void opcao(String texto) {
        ListView lv = dialogo().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Compares each item's toString with the text and clicks the first match. No match
            // fails with the option's name.
            if (texto.equals(lv.getAdapter().getItem(i).toString())) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + texto);
    }

    /** Types in the dialog's text field (if any) and touches its positive button. */
    static void confirmar(String texto) {
        Dialog d = dialogo();
        // Null skips typing, for yes/no confirmations. A non-null text needs the dialog to hold
        // edAlternativa.
        if (texto != null) ((TextView) d.findViewById(R.id.edAlternativa)).setText(texto);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits for the snackbar of the activity to show the text. */
    static void snackbar(Activity a, String texto) {
        idleUntil(() -> {
            // Looks up the design library's snackbar text in the decor view and waits until it
            // reads exactly texto, so only a snackbar now shown with that text passes.
            TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return t != null && texto.equals(t.getText().toString());
        });
    }

    static void escolher(PerguntaActivity pg, String resposta) {
        // Clicks each radio child whose text equals the answer.
        RadioGroup rg = pg.findViewById(R.id.rgOpcoesResposta);
        for (int i = 0; i < rg.getChildCount(); i++) {
            if (((TextView) rg.getChildAt(i)).getText().toString().equals(resposta)) rg.getChildAt(i).performClick();
        }
    }

    /** The labels and values of the bar chart of each question on the results screen. */
    static List<String> graficos(ResultadoPesquisaActivity r) {
        final ListView lista = r.findViewById(R.id.listView7);
        idleUntil(() -> lista.getAdapter() != null);
        List<String> g = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View row = lista.getAdapter().getView(i, null, lista);
            // For each bar, the label is taken from the chart's x values at that bar's x index and
            // the value is cut to an int, e.g. "Em parte=2".
            BarData data = ((HorizontalBarChart) row.findViewById(R.id.chart)).getData();
            StringBuilder s = new StringBuilder(((TextView) row.findViewById(R.id.tvPergunta)).getText());
            for (BarEntry e : data.getDataSet().getYVals()) {
                s.append(" | ").append(data.getXVals().get(e.getXIndex())).append('=').append((int) e.getVal());
            }
            g.add(s.toString());
        }
        return g;
    }

    // ---------------------------------------------------------------- tests

    /** The surveys from the server; an administrator deletes one, and the rows left open their own survey. */
    @Test
    public void listaEApaga() {
        PesquisaActivity pa = abrirPesquisas(loginAsAdmin());
        ListView lista = pa.findViewById(R.id.listView6);
        assertEquals("[Clima organizacional, Refeitório]", textos(lista, R.id.tvTitulo).toString());
        // The label follows the count: 2 gives "PERGUNTAS" and 1 gives "PERGUNTA".
        assertEquals("[2, 1]", textos(lista, R.id.tvNumPerguntas).toString());
        assertEquals("[PERGUNTAS, PERGUNTA]", textos(lista, R.id.tvLabelPergunta).toString());
        assertEquals(View.VISIBLE, pa.findViewById(R.id.fab).getVisibility());

        pressionar(lista, 0);
        opcao("Deletar");
        confirmar(null);
        snackbar(pa, "Pesquisa removida!");
        // Waits on both the count and the dialogs, so the list is read after the reload has fully
        // ended.
        idleUntil(() -> lista.getAdapter().getCount() == 1 && dialogosAbertos() == 0);
        assertEquals("[Refeitório]", textos(lista, R.id.tvTitulo).toString());
        // the row left is the survey it shows
        clicar(lista, 0);
        PerguntaActivity pg = next(pa, PerguntaActivity.class);
        assertEquals("Como você avalia o cardápio?", ((TextView) pg.findViewById(R.id.tvPergunta)).getText().toString());
    }

    /** A user answers question by question; the votes reach the server and the survey is marked answered. */
    @Test
    public void respondePesquisa() {
        ContainerActivity main = loginAsUser();
        PesquisaActivity pa = abrirPesquisas(main);
        ListView lista = pa.findViewById(R.id.listView6);
        // The add button is hidden for a user; listaEApaga checks it is shown for an
        // administrator.
        assertEquals(View.GONE, pa.findViewById(R.id.fab).getVisibility());
        clicar(lista, 0);
        PerguntaActivity pg = next(pa, PerguntaActivity.class);
        TextView botao = pg.findViewById(R.id.btnVotar);
        // On the first of two questions the button counts; once one answer is given, the last
        // question's button reads "VOTAR".
        assertEquals("Responder 1/2", botao.getText().toString());
        escolher(pg, "Em parte");
        botao.performClick();
        assertEquals("VOTAR", botao.getText().toString());
        assertEquals("Qual benefício você prefere?", ((TextView) pg.findViewById(R.id.tvPergunta)).getText().toString());
        escolher(pg, "Vale-cultura");
        botao.performClick();
        ResultadoPesquisaActivity r = next(pg, ResultadoPesquisaActivity.class);
        // The tallies include the votes just sent, e.g. Vale-cultura=1 from this user.
        assertEquals("[Você está satisfeito com o ambiente de trabalho? | Sim=1 | Não=0 | Em parte=2, "
                + "Qual benefício você prefere? | Vale-cultura=1 | Academia=1 | Curso de idiomas=0]", graficos(r).toString());

        // back on the list, the survey is marked; a user who answered it gets nothing more by tapping it
        PesquisaActivity pa2 = abrirPesquisas(main);
        ListView lista2 = pa2.findViewById(R.id.listView6);
        // Only the answered survey shows the check mark.
        assertEquals(View.VISIBLE, lista2.getAdapter().getView(0, null, lista2).findViewById(R.id.imgCheck).getVisibility());
        assertEquals(View.GONE, lista2.getAdapter().getView(1, null, lista2).findViewById(R.id.imgCheck).getVisibility());
        clicar(lista2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Tapping the answered survey starts no activity for a user.
        assertNull(shadowOf(pa2).getNextStartedActivity());
    }

    /** A new survey with questions and answers; unsaved ones removed from the form; one push. */
    @Test
    public void criaPesquisa() {
        ContainerActivity main = loginAsAdmin();
        PesquisaActivity pa = abrirPesquisas(main);
        pa.findViewById(R.id.fab).performClick();
        CadastrarPesquisaActivity c = next(pa, CadastrarPesquisaActivity.class);
        ((TextView) c.findViewById(R.id.edTitulo)).setText("Transporte");
        ((TextView) c.findViewById(R.id.edTexto)).setText("Sobre o ônibus da empresa.");
        ExpandableListView e = c.findViewById(R.id.expandableListView2);
        // This question and its answer are deleted before saving, to show unsaved items leave the
        // form.
        novaPergunta(e, "Rascunho", "x");
        novaPergunta(e, "Qual linha você usa?", "Linha 1", "Linha 2");
        // a question and an answer not saved yet leave the form; a new question has its own answers
        pressionar(e, grupo(e, 0));
        opcao("Deletar");
        confirmar(null);
        novaPergunta(e, "Qual horário prefere?", "6h", "7h", "8h");
        // Child 1 of group 1 is "7h", so "6h" and "8h" remain.
        pressionar(e, filho(e, 1, 1));
        opcao("Deletar");
        confirmar(null);
        // The count line counts real answers only: "Adicionar" is not counted, so three answers
        // minus one gives 2.
        String esperado = "Qual linha você usa? (Quantidade de alternativas: 2): Linha 1, Linha 2, Adicionar"
                + " | Qual horário prefere? (Quantidade de alternativas: 2): 6h, 8h, Adicionar | ADICIONAR PERGUNTA ():";
        assertEquals(esperado, formulario(e));
        ((SwitchCompat) c.findViewById(R.id.switch_new)).setChecked(true);
        salvar(c);
        snackbar(c, "Pesquisa Salva.");
        // After the first push arrives, 500 ms more gives any second push time to appear before
        // the count is checked.
        idleUntil(() -> !Backend.pushes().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, Backend.pushes().size()); // once per survey
        // The push carries the title and a URL-encoded text.
        assertTrue(Backend.pushes().get(0).contains(": Transporte - Sobre%20o%20%C3%B4nibus"));

        PesquisaActivity pa2 = abrirPesquisas(main);
        ListView lista = pa2.findViewById(R.id.listView6);
        assertEquals("[Clima organizacional, Refeitório, Transporte]", textos(lista, R.id.tvTitulo).toString());
        // Listed third with two questions, and its reopened form must match the form as it was
        // saved.
        assertEquals("2", textos(lista, R.id.tvNumPerguntas).get(2));
        CadastrarPesquisaActivity c2 = editar(pa2, 2);
        assertEquals(esperado, formulario(c2.findViewById(R.id.expandableListView2)));
    }

    /** An administrator edits a survey: changes, removes and adds questions and answers; no push. */
    @Test
    public void editaPesquisa() {
        ContainerActivity main = loginAsAdmin();
        CadastrarPesquisaActivity c = editar(abrirPesquisas(main), 0);
        TextView titulo = c.findViewById(R.id.edTitulo);
        assertEquals("Clima organizacional", titulo.getText().toString());
        ExpandableListView e = c.findViewById(R.id.expandableListView2);
        assertEquals("Você está satisfeito com o ambiente de trabalho? (Quantidade de alternativas: 3): Sim, Não, Em parte, Adicionar"
                + " | Qual benefício você prefere? (Quantidade de alternativas: 3): Vale-cultura, Academia, Curso de idiomas, Adicionar"
                + " | ADICIONAR PERGUNTA ():", formulario(e));
        titulo.setText("Clima na empresa");
        // Group 1 is deleted first, so group 0 keeps its index for the edits that follow.
        pressionar(e, grupo(e, 1));
        opcao("Deletar");
        confirmar(null);
        snackbar(c, "Pergunta removida!");
        pressionar(e, grupo(e, 0));
        opcao("Editar");
        confirmar("Você gosta do ambiente de trabalho?");
        // Child 2 of group 0 is "Em parte", renamed "Às vezes". Deleting child 1 ("Não") then
        // leaves Sim and Às vezes, so child 2 becomes "Adicionar", which the click uses to add
        // "Nunca".
        pressionar(e, filho(e, 0, 2));
        opcao("Editar");
        confirmar("Às vezes");
        pressionar(e, filho(e, 0, 1));
        opcao("Deletar");
        confirmar(null);
        snackbar(c, "Resposta removida!");
        clicar(e, filho(e, 0, 2));
        confirmar("Nunca");
        novaPergunta(e, "Alguma sugestão?", "Não", "Sim");
        salvar(c);
        snackbar(c, "Pesquisa Salva.");

        CadastrarPesquisaActivity c2 = editar(abrirPesquisas(main), 0);
        assertEquals("Clima na empresa", ((TextView) c2.findViewById(R.id.edTitulo)).getText().toString());
        assertEquals("Você gosta do ambiente de trabalho? (Quantidade de alternativas: 3): Sim, Às vezes, Nunca, Adicionar"
                + " | Alguma sugestão? (Quantidade de alternativas: 2): Não, Sim, Adicionar | ADICIONAR PERGUNTA ():",
                formulario(c2.findViewById(R.id.expandableListView2)));
        // Editing a survey sends no push.
        assertTrue(Backend.pushes().isEmpty());
    }

    /** An administrator who answered a survey taps it and sees a bar chart per question. */
    @Test
    public void resultadoEmGraficos() {
        ContainerActivity main = loginAsAdmin();
        PesquisaActivity pa = abrirPesquisas(main);
        // Row 1 is Refeitório, not yet answered by this administrator, so the tap opens its
        // question. Once voted, the same tap opens the results.
        clicar(pa.findViewById(R.id.listView6), 1);
        PerguntaActivity pg = next(pa, PerguntaActivity.class);
        TextView botao = pg.findViewById(R.id.btnVotar);
        assertEquals("VOTAR", botao.getText().toString());
        escolher(pg, "Regular");
        botao.performClick();
        next(pg, ResultadoPesquisaActivity.class);

        PesquisaActivity pa2 = abrirPesquisas(main);
        clicar(pa2.findViewById(R.id.listView6), 1);
        ResultadoPesquisaActivity r = next(pa2, ResultadoPesquisaActivity.class);
        assertEquals("[Como você avalia o cardápio? | Bom=0 | Regular=1 | Ruim=0]", graficos(r).toString());
        assertEquals("Refeitório", ((TextView) r.findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("Sua opinião sobre o cardápio.", ((TextView) r.findViewById(R.id.tvTexto)).getText().toString());
    }

    /** An answer must be chosen for each question, and the screen is left only when all are answered. */
    @Test
    public void respostaObrigatoria() {
        PesquisaActivity pa = abrirPesquisas(loginAsUser());
        clicar(pa.findViewById(R.id.listView6), 0);
        PerguntaActivity pg = next(pa, PerguntaActivity.class);
        TextView botao = pg.findViewById(R.id.btnVotar);
        // Voting with no choice shows a snackbar and leaves the counter on 1/2.
        botao.performClick();
        snackbar(pg, "Escolha uma das opções de resposta!");
        assertEquals("Responder 1/2", botao.getText().toString());
        // Going up is refused while questions are unanswered, so the screen stays open.
        shadowOf(pg).clickMenuItem(android.R.id.home);
        snackbar(pg, "É obrigatorio responder a todas as perguntas!");
        assertFalse(pg.isFinishing());
    }

    /** An answer another administrator removed meanwhile fails to save: the survey is not said to be saved. */
    @Test
    public void respostaNaoSalvaEAvisada() throws Exception {
        CadastrarPesquisaActivity c = editar(abrirPesquisas(loginAsAdmin()), 0);
        ExpandableListView e = c.findViewById(R.id.expandableListView2);
        pressionar(e, filho(e, 0, 2));
        opcao("Editar");
        confirmar("Às vezes");
        // the other administrator's app removes that answer
        Conexao.post(c.getString(R.string.urlRemove) + "/" + Util.getPreferencia(c, "UsuarioLogado") + "/"
                + Util.getPreferencia(c, "filial") + "/" + Util.getPreferencia(c, "matricula") + "/"
                + Util.getPreferencia(c, "senhaantiga") + "/Resposta/" + ((Resposta) e.getExpandableListAdapter().getChild(0, 2)).getIdresposta());
        shadowOf(c).clickMenuItem(R.id.salvar);
        snackbar(c, "Erro ao salvar pesquisa.");
        // Even on failure the form finishes and no dialog is left open.
        idleUntil(() -> c.isFinishing() && dialogosAbertos() == 0);
    }

    /** codigo 2 while saving a survey: back to the login screen, and the survey is not said to be saved. */
    @Test
    public void sessaoExpiradaAoSalvar() {
        PesquisaActivity pa = abrirPesquisas(loginAsAdmin());
        pa.findViewById(R.id.fab).performClick();
        CadastrarPesquisaActivity c = next(pa, CadastrarPesquisaActivity.class);
        ((TextView) c.findViewById(R.id.edTitulo)).setText("Transporte");
        novaPergunta(c.findViewById(R.id.expandableListView2), "Qual linha você usa?", "Linha 1");
        // Reset after the form is filled, so the save gets codigo 2.
        Backend.reset();
        salvar(c);
        next(c, LoginFragAct.class);
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        snackbar(c, "Erro ao salvar pesquisa.");
    }

    /** A survey saved before its questions: listed with 0 and its form ready for them; a save the server fails is said. */
    @Test
    public void pesquisaSemPerguntas() {
        ContainerActivity main = loginAsAdmin();
        PesquisaActivity pa = abrirPesquisas(main);
        pa.findViewById(R.id.fab).performClick();
        CadastrarPesquisaActivity c = next(pa, CadastrarPesquisaActivity.class);
        digitar(c, R.id.edTitulo, "Transporte");
        // Failing the call for the first save only: restaurar re-enables it before the second form
        // is saved.
        Backend.falhar("SaveSearch");
        salvar(c);
        snackbar(c, "Erro ao salvar pesquisa.");
        Backend.restaurar("SaveSearch");
        pa.findViewById(R.id.fab).performClick();
        CadastrarPesquisaActivity c2 = next(pa, CadastrarPesquisaActivity.class);
        digitar(c2, R.id.edTitulo, "Transporte");
        salvar(c2);
        snackbar(c2, "Pesquisa Salva.");

        PesquisaActivity pa2 = abrirPesquisas(main);
        ListView lista = pa2.findViewById(R.id.listView6);
        assertEquals("[Clima organizacional, Refeitório, Transporte]", textos(lista, R.id.tvTitulo).toString());
        assertEquals("0", textos(lista, R.id.tvNumPerguntas).get(2));
        // A survey saved without questions reopens with only the "ADICIONAR PERGUNTA" group.
        assertEquals("ADICIONAR PERGUNTA ():", formulario(editar(pa2, 2).findViewById(R.id.expandableListView2)));
    }

    /** A vote answered by a page that is not JSON: the vote's "Aguarde" closes (the app goes on). */
    @Test
    public void votoSemJson() {
        PesquisaActivity pa = abrirPesquisas(loginAsUser());
        clicar(pa.findViewById(R.id.listView6), 1);
        PerguntaActivity pg = next(pa, PerguntaActivity.class);
        escolher(pg, "Regular");
        // Set after the choice and just before the vote, so only the vote's answer is not JSON.
        Backend.responderSemJson("SaveUserAnswer");
        pg.findViewById(R.id.btnVotar).performClick();
        idleUntil(() -> dialogosAbertos() == 0);
    }

    /** codigo 2 on the result, the vote and the list: back to login, and no "Aguarde" left open. */
    @Test
    public void sessaoExpiradaNasPesquisas() {
        ContainerActivity main = loginAsUser();
        PesquisaActivity pa = abrirPesquisas(main);
        ListView lista = pa.findViewById(R.id.listView6);
        clicar(lista, 0);
        PerguntaActivity clima = next(pa, PerguntaActivity.class);
        // A second question screen is opened from the same list while the first stays open, for
        // use after the reset.
        clicar(lista, 1);
        PerguntaActivity refeitorio = next(pa, PerguntaActivity.class);
        escolher(refeitorio, "Regular");
        refeitorio.findViewById(R.id.btnVotar).performClick();
        // Waits until the vote has started the results screen before resetting, so the vote
        // succeeds and only the results load gets codigo 2.
        idleUntil(() -> shadowOf(refeitorio).peekNextStartedActivity() != null);
        Backend.reset();
        next(next(refeitorio, ResultadoPesquisaActivity.class), LoginFragAct.class);
        idleUntil(() -> dialogosAbertos() == 0);

        TextView botao = clima.findViewById(R.id.btnVotar);
        escolher(clima, "Sim");
        botao.performClick();
        escolher(clima, "Academia");
        // Answering the second question sends the vote, which now gets codigo 2.
        botao.performClick();
        next(clima, LoginFragAct.class);
        idleUntil(() -> dialogosAbertos() == 0);

        abrirDoMenu(main, R.id.btnPesquisa);
        // The list's own load also gets codigo 2 and returns to login.
        next(next(main, PesquisaActivity.class), LoginFragAct.class);
        idleUntil(() -> dialogosAbertos() == 0);
    }
}
