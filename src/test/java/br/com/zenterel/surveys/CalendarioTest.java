/*
 * Drives the calendar screen through its UI as a logged-in administrator or user and checks what
 * it shows against the events Backend serves for the current month. Static helpers open the screen
 * from the main drawer, wait for its list and progress dialogs to settle, read the list rows and
 * the month view's marks, tap days, and fill and post the form. The tests chain them in that
 * order: rows and marks are read only after esperarLista or idleUntil has let loading finish. The
 * fields hoje, mes and ano fix the month for the expected dates and marks. The tests cover
 * listing, filtering, add, edit and delete, required fields, a failed save, a failed load and an
 * expired session.
 */
package br.com.zenterel.surveys;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.activitys.CalendarioActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;
import standin.Backend;
import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.vo.DateData;

import static br.com.zenterel.surveys.PesquisaTest.clicar;
import static br.com.zenterel.surveys.PesquisaTest.confirmar;
import static br.com.zenterel.surveys.PesquisaTest.opcao;
import static br.com.zenterel.surveys.PesquisaTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

public class CalendarioTest extends AppTest {

    /**
     * Set when the instance is built; JUnit 4 builds a new instance for each test method, so each
     * test reads its own today.
     */
    private final Calendar hoje = Calendar.getInstance();
    /**
     * Calendar.MONTH counts from zero, so the +1 gives the 1–12 form used in the dates (January
     * becomes 1).
     */
    private final int mes = hoje.get(Calendar.MONTH) + 1;
    private final int ano = hoje.get(Calendar.YEAR);

    /**
     * Opens the screen from the drawer, takes the CalendarioActivity that main started, and waits
     * for its list, so callers can read it at once.
     */
    static CalendarioActivity abrirCalendario(ContainerActivity main) {
        PesquisaTest.abrirDoMenu(main, R.id.btnCalendario);
        CalendarioActivity ca = next(main, CalendarioActivity.class);
        esperarLista(ca);
        return ca;
    }

    /** Waits for the events to be loaded (their progress dialog closed). */
    static void esperarLista(CalendarioActivity ca) {
        // Waiting on both conditions means rows are read only once the adapter exists and the
        // loading dialog has also closed.
        final ListView lista = ca.findViewById(R.id.listView4);
        idleUntil(() -> lista.getAdapter() != null && dialogosAbertos() == 0);
    }

    /** The rows of the event list: "# type" for a section header, "title dd/MM/yyyy" for an event. */
    static List<String> linhas(CalendarioActivity ca) {
        ListView l = ca.findViewById(R.id.listView4);
        List<String> t = new ArrayList<>();
        // Each row is built fresh with getView and a null convertView, so this reads what the
        // adapter renders, not what is on screen. A row holding tvTituloCalendario is a header;
        // any other row joins its title and date with a space, e.g. "Reunião geral 10/03/…".
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            TextView h = v.findViewById(R.id.tvTituloCalendario);
            t.add(h != null ? "# " + h.getText() : ((TextView) v.findViewById(R.id.tvItemCalendarioTitulo)).getText()
                    + " " + ((TextView) v.findViewById(R.id.tvItemCalendarioData)).getText());
        }
        return t;
    }

    /** The marked days of the month view, day -> colour. */
    static Map<String, String> marcas(CalendarioActivity ca) {
        // The TreeMap keeps keys sorted, so a failed assertEquals prints both maps in the same
        // order.
        Map<String, String> m = new TreeMap<>();
        for (DateData d : ((MCalendarView) ca.findViewById(R.id.calendar)).getMarkedDates().getAll()) {
            // The mask drops the alpha byte, so an opaque 0xFFFF8844 prints as "#FF8844". The keys
            // are compared with the unpadded day/month/year keys that esperadas builds.
            m.put(d.toString(), String.format("#%06X", 0xFFFFFF & d.getMarkStyle().getColor()));
        }
        return m;
    }

    /** The marks expected: the event days, then today. */
    Map<String, String> esperadas(int... diasComEvento) {
        // Event days get "#FDE7D9". Today is put last, so on an event day it overwrites that
        // colour: if today is the 18th, "18/m/yyyy" maps to "#DCDCDC".
        Map<String, String> m = new TreeMap<>();
        for (int d : diasComEvento) m.put(d + "/" + mes + "/" + ano, "#FDE7D9");
        m.put(hoje.get(Calendar.DATE) + "/" + mes + "/" + ano, "#DCDCDC");
        return m;
    }

    static void tocarDia(CalendarioActivity ca, int dia) {
        // Scans the month view's adapter and clicks a freshly built view for each non-null item
        // whose day equals dia. Null items are skipped.
        MCalendarView cal = ca.findViewById(R.id.calendar);
        for (int i = 0; i < cal.getAdapter().getCount(); i++) {
            DateData d = (DateData) cal.getAdapter().getItem(i);
            if (d != null && d.getDay() == dia) cal.getAdapter().getView(i, null, cal).performClick();
        }
        // Idling 20 ms runs the work the click posted, so the label, the list filter and the marks
        // are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    String data(int dia) {
        // Zero-padded, unlike the mark keys: dia 5 with mes 3 gives "05/03/" followed by the year.
        return String.format("%02d/%02d/%d", dia, mes, ano);
    }

    /**
     * The type is chosen by Spinner position. The looper is idled before typing so that any work
     * the selection posts runs first.
     */
    static void escrever(CalendarioActivity ca, int tipo, String titulo, String texto) {
        ((Spinner) ca.findViewById(R.id.spTipo)).setSelection(tipo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ((TextView) ca.findViewById(R.id.edTitulo)).setText(titulo);
        ((TextView) ca.findViewById(R.id.edTexto)).setText(texto);
    }

    static void postar(CalendarioActivity ca) {
        // button2 is the Postar button of the form. Idling lets its validation snackbar or save
        // start before the caller checks.
        ca.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Returns the index of the first row starting with inicio, or fails with the whole row list so
     * a mismatch is readable.
     */
    static int linha(CalendarioActivity ca, String inicio) {
        List<String> l = linhas(ca);
        for (int i = 0; i < l.size(); i++) if (l.get(i).startsWith(inicio)) return i;
        throw new AssertionError(inicio + " not in " + l);
    }

    /** The month's events and their days marked; a tapped day filters; a month change; add, edit, delete. */
    @Test
    public void eventosDoMes() {
        CalendarioActivity ca = abrirCalendario(loginAsAdmin());
        String mesPt = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(hoje.getTime());
        // The screen capitalises only the first letter of the pt-BR month name, e.g. "março"
        // becomes "Março".
        assertEquals(mesPt.substring(0, 1).toUpperCase() + mesPt.substring(1), ((TextView) ca.findViewById(R.id.tvMesC)).getText().toString());
        // Three section headers, each followed by the single event of that section, on days 10, 18
        // and 25.
        assertEquals("[# Eventos Gerais, Reunião geral " + data(10) + ", # Aniversariantes do mês, Aniversariantes " + data(18)
                + ", # Feriados, Feriado " + data(25) + "]", linhas(ca).toString());
        assertEquals(esperadas(10, 18, 25), marcas(ca));

        tocarDia(ca, 18);
        // The tapped day shows unpadded in the label, and the list keeps only that day's section.
        // The day's mark turns "#FF8844" while it is selected.
        assertEquals("Novo evento no dia: 18/" + mes + "/" + ano, ((TextView) ca.findViewById(R.id.tvDataSelecionada)).getText().toString());
        assertEquals("[# Aniversariantes do mês, Aniversariantes " + data(18) + "]", linhas(ca).toString());
        assertEquals("#FF8844", marcas(ca).get("18/" + mes + "/" + ano));

        // a new event on a day without any
        tocarDia(ca, 12);
        // Day 12 has no events, so the filtered list is empty before the new event is added.
        assertEquals("[]", linhas(ca).toString());
        ca.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, ca.findViewById(R.id.rrCadastro).getVisibility());
        escrever(ca, 1, "Treinamento", "Sala 2");
        postar(ca);
        esperarLista(ca);
        // Six rows before plus the new event gives seven, so the list is back to the whole month.
        // The new event is expected at row 2.
        idleUntil(() -> linhas(ca).size() == 7);
        assertEquals("Treinamento " + data(12), linhas(ca).get(2));
        assertEquals(esperadas(10, 12, 18, 25), marcas(ca));

        // edit it
        clicar(ca.findViewById(R.id.listView4), 2);
        opcao("Editar");
        assertEquals("Treinamento", ((TextView) ca.findViewById(R.id.edTitulo)).getText().toString());
        assertEquals("Novo evento no dia: " + data(12), ((TextView) ca.findViewById(R.id.tvDataSelecionada)).getText().toString());
        ((TextView) ca.findViewById(R.id.edTitulo)).setText("Treinamento de segurança");
        postar(ca);
        // The wait is on the new title, not the count, because an edit leaves the list at seven
        // rows.
        idleUntil(() -> linhas(ca).contains("Treinamento de segurança " + data(12)));
        assertEquals(7, linhas(ca).size());

        // delete it: its day is no longer marked
        clicar(ca.findViewById(R.id.listView4), linha(ca, "Treinamento"));
        opcao("Deletar");
        // A null text only touches the dialog's positive button, with nothing typed.
        confirmar(null);
        snackbar(ca, "Evento excluido!");
        idleUntil(() -> linhas(ca).size() == 6);
        esperarLista(ca);
        // With the event gone, day 12 drops out of the marks and the set returns to the three
        // seeded days plus today.
        assertEquals(esperadas(10, 18, 25), marcas(ca));

        // another month
        ArrayList<View> proximo = new ArrayList<>();
        // The month view's next arrow is found by its content description, as an accessibility
        // tool would find it.
        ca.findViewById(R.id.calendar).findViewsWithText(proximo, "next month", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        proximo.get(0).performClick();
        // Cloned so hoje is not moved; adding one month to December rolls into January of the next
        // year, which is why the year label is checked too.
        Calendar depois = (Calendar) hoje.clone();
        depois.add(Calendar.MONTH, 1);
        String proximoPt = new SimpleDateFormat("MMMM", new Locale("pt", "BR")).format(depois.getTime());
        assertEquals(proximoPt.substring(0, 1).toUpperCase() + proximoPt.substring(1), ((TextView) ca.findViewById(R.id.tvMesC)).getText().toString());
        assertEquals(String.valueOf(depois.get(Calendar.YEAR)), ((TextView) ca.findViewById(R.id.tvAnoC)).getText().toString());
    }

    /** Postar asks for a date, a type, a title and a text; Cancelar leaves the day's event mark. */
    @Test
    public void camposObrigatorios() {
        CalendarioActivity ca = abrirCalendario(loginAsAdmin());
        ca.findViewById(R.id.fab).performClick();
        snackbar(ca, "Selecione a data do evento");
        postar(ca);
        snackbar(ca, "Selecione uma data!");
        // Picks 10 when today is the 18th, so the tapped day always has an event and is never
        // today.
        tocarDia(ca, hoje.get(Calendar.DATE) == 18 ? 10 : 18); // a day with an event, not today
        postar(ca);
        snackbar(ca, "Selecione o tipo!");
        escrever(ca, 2, "", "");
        postar(ca);
        snackbar(ca, "Informa o título do post!");
        ((TextView) ca.findViewById(R.id.edTitulo)).setText("Aniversariantes");
        postar(ca);
        snackbar(ca, "Informa a mensagem!");
        // The Cancelar button closes the form. The marks must match the untouched set, including
        // the tapped day's event colour.
        ca.findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, ca.findViewById(R.id.rrLista).getVisibility());
        assertEquals(esperadas(10, 18, 25), marcas(ca));
    }

    /** A failed save keeps the form's date and event: Postar tries again with them. */
    @Test
    public void falhaAoSalvarMantemFormulario() throws Exception {
        CalendarioActivity ca = abrirCalendario(loginAsAdmin());
        // Row 1 is the first event, since row 0 is the "Eventos Gerais" header.
        clicar(ca.findViewById(R.id.listView4), 1);
        opcao("Editar");
        // meanwhile the event is removed by another administrator's app
        Conexao.post(ca.getString(R.string.urlRemovePost) + "/" + Util.getPreferencia(ca, "UsuarioLogado") + "/"
                + Util.getPreferencia(ca, "filial") + "/" + Util.getPreferencia(ca, "matricula") + "/"
                + Util.getPreferencia(ca, "senhaantiga") + "/Post/13");
        // The edited event no longer exists on the server, so this save fails.
        postar(ca);
        snackbar(ca, "Erro ao salvar post!");
        // The dialog is kept so the second Postar can be shown to open a new one, proving the form
        // kept what it needs to save again.
        Dialog primeira = ShadowDialog.getLatestDialog();
        postar(ca);
        assertNotSame("Postar saves again", primeira, ShadowDialog.getLatestDialog());
        idleUntil(() -> dialogosAbertos() == 0);
        assertEquals(View.VISIBLE, ca.findViewById(R.id.rrCadastro).getVisibility());
    }

    /** The events failed to load: a tapped day still closes its progress dialog. */
    @Test
    public void diaTocadoSemEventos() {
        // Set before login, so the screen's first load of events fails.
        Backend.falhar("FindCalendar");
        ContainerActivity main = loginAsAdmin();
        PesquisaTest.abrirDoMenu(main, R.id.btnCalendario);
        CalendarioActivity ca = next(main, CalendarioActivity.class);
        // There is no loaded list to wait for, so only the dialogs are awaited. The tap then must
        // not leave its own dialog open either.
        idleUntil(() -> dialogosAbertos() == 0);
        tocarDia(ca, 12);
        idleUntil(() -> dialogosAbertos() == 0);
    }

    /** codigo 2 when the calendar loads: back to the login screen with the server's message, its progress dialog closed. */
    @Test
    public void sessaoExpirada() {
        ContainerActivity main = loginAsUser();
        // Reset after login, so the calendar's load gets codigo 2 while the main screen is already
        // open.
        Backend.reset();
        PesquisaTest.abrirDoMenu(main, R.id.btnCalendario);
        CalendarioActivity ca = next(main, CalendarioActivity.class);
        next(ca, LoginFragAct.class);
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        // The add button stays hidden when the load ends in an expired session.
        assertEquals(View.GONE, ca.findViewById(R.id.fab).getVisibility());
        idleUntil(() -> dialogosAbertos() == 0);
    }
}
