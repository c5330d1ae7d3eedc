/*
 * An Android screen that shows a month calendar of posts fetched from a server and lets users who
 * pass the SO_ADM permission check create, edit and delete them. onCreate wires the views, the
 * type spinner and the calendar listeners, and onResume calls carregarEventos. carregarEventos
 * fetches on a worker thread, marks each event date on the MCalendarView, records those dates in
 * listDataMardada and fills the sectioned list. Clicking a date toggles it as dataSelecionada and
 * filters the cached list through carregarEventosPorData, while the fab and Acoes open the
 * rrCadastro form that salvarPost sends before reloading. Marks use three styles: #DCDCDC for
 * today, #FDE7D9 for dates with events and #ff8844 for the selected date.
 */
package br.com.zenterel.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.CalendarioAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Calendario;
import br.com.zenterel.modelo.RespostaCalendario;
import br.com.zenterel.modelo.RespostaPost;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.LinkedHashMapAdapter;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.MarkStyle;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.listeners.OnMonthChangeListener;
import sun.bob.mcalendarview.vo.DateData;
import sun.bob.mcalendarview.vo.MarkedDates;

public class CalendarioActivity extends AppCompatActivity {
    private View view;
    private int tppost;
    /**
     * Zero means the form creates a new post. It is set from the "idposteditar" extra or by the
     * Editar action, sent as the last path segment by salvarPost, and reset to 0 after a
     * successful save or when the fab opens a blank form.
     */
    private int idpost = 0;
    private EditText edTitulo;
    private EditText edTexto;
    private Button btnPostar;
    private Button btnCancelar;
    private Toolbar toolbar;
    private TextView tvMesC;
    private TextView tvAnoC;
    private TextView tvDataSelecionada;
    private RelativeLayout rrBotoes;
    private RelativeLayout rrLista;
    private ListView listView;
    /**
     * Full event list from the last successful carregarEventos. carregarEventosPorData filters it
     * locally without another request. Until a fetch succeeds it is null, and the filter loop then
     * throws into a catch that only dismisses the progress dialog.
     */
    private List<Calendario> list;
    private RelativeLayout rrCadastro;
    private CalendarioAdapter mAdapter;
    /**
     * Static and assigned in onCreate. Listeners registered earlier, such as the cancel button,
     * read it only at click time, so they see the assigned button.
     */
    public static FloatingActionButton fab;
    private ProgressDialog ringProgressDialog;
    private boolean isSpand = true;
    /**
     * Date currently highlighted with #ff8844, or null when none is selected. validarCamposComuns
     * requires it, and salvarPost sends its day, month and year.
     */
    private DateData dataSelecionada = null;
    private MCalendarView expCalendarView;
    /**
     * Key of the chosen entry in the spinner's map. -1 is the placeholder entry, which
     * validarCamposComuns rejects.
     */
    private Integer spTipoSelecionado = -1;
    private Spinner spTipo;
    /**
     * Dates that carry at least one event, rebuilt on every carregarEventos. When a selection is
     * cleared, its date gets back the #FDE7D9 event mark if it appears here.
     */
    private List<DateData> listDataMardada = new ArrayList<>();
    /**
     * Captured once when the activity is constructed, so "today" for marking and travelTo is the
     * creation moment, even across later resumes.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.novo_post_calendario_novo);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // setStatusBarColor only exists from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }
        view = findViewById(R.id.root_novo_post);
        spTipo = (Spinner) view.findViewById(R.id.spTipo);
        btnPostar = (Button) findViewById(R.id.button2);
        btnCancelar = (Button) findViewById(R.id.button);
        edTitulo = (EditText) findViewById(R.id.edTitulo);
        edTexto = (EditText) findViewById(R.id.edTexto);
        tvMesC = (TextView) findViewById(R.id.tvMesC);
        tvAnoC = (TextView) findViewById(R.id.tvAnoC);
        rrCadastro = (RelativeLayout) findViewById(R.id.rrCadastro);
        rrLista = (RelativeLayout) findViewById(R.id.rrLista);
        tvDataSelecionada = (TextView) findViewById(R.id.tvDataSelecionada);
        listView = (ListView) findViewById(R.id.listView4);
        rrBotoes = (RelativeLayout) findViewById(R.id.rrBotoes);

        // LinkedHashMap keeps insertion order, so spinner position i matches the i-th key. For
        // example, position 2 yields key 9. getIndex in Acoes hard-codes the same order and must
        // change together with this map.
        final LinkedHashMap<Integer, String> dados = new LinkedHashMap<Integer, String>();
        dados.put(-1, "Selecione o tipo");
        dados.put(8, "Eventos Gerais");
        dados.put(9, "Aniversariantes do mês");
        dados.put(10, "Feriados");

        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<Integer, String>(getApplicationContext(), R.layout.spinner, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown_post);

        spTipo.setAdapter(adapter);
        spTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the key set into an array on every selection and indexes it by the
                // adapter position.
                spTipoSelecionado = (Integer) dados.keySet().toArray()[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        final Bundle bundle = this.getIntent().getExtras();

        // Restyling through initLayout and prefilling the title and text happen only when the
        // launching intent carries extras.
        if (bundle != null) {
            // The bundle key "7" supplies tppost.
            tppost = bundle.getInt("7");
            idpost = bundle.getInt("idposteditar");
            String titulo = bundle.getString("titulo_post");
            String texto = bundle.getString("texto_post");


            initLayout();

            if (titulo != null)
                edTitulo.setText(titulo);
            if (texto != null)
                edTexto.setText(texto);

        }
        expCalendarView = (MCalendarView) findViewById(R.id.calendar);
        expCalendarView.setMarkedStyle(1,
                Color.parseColor("#DCDCDC"));

        expCalendarView.hasTitle(false);
        // Calendar.MONTH is zero-based while DateData takes a 1-based month, hence the +1. For
        // example, Calendar.MONTH 2 is marked as month 3.
        expCalendarView.markDate(new DateData(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)).setMarkStyle(new MarkStyle(1, Color.parseColor("#DCDCDC"))));
        // getDescMes expects the zero-based Calendar index directly.
        tvMesC.setText(getDescMes(calendar.get(Calendar.MONTH)));
        tvAnoC.setText(String.format("%d", calendar.get(Calendar.YEAR)));
        expCalendarView.setOnMonthChangeListener(new OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                Log.d("ZenterelTAG", "111111111111111111setOnMonthChangeListener: " + month);
                // The listener reports a 1-based month, so 1 is subtracted before the lookup. For
                // example, month 3 becomes index 2, which is "Março".
                tvMesC.setText(getDescMes(month - 1));
                tvAnoC.setText(String.format("%d", year));
            }
        });

        expCalendarView.setOnDateClickListener(new OnDateClickListener() {

            @Override
            public void onDateClick(View view, DateData dateData) {

                // Moves the view to the clicked date and redraws before any mark changes.
                expCalendarView.travelTo(dateData).hasTitle(false).getAdapter().notifyDataSetChanged();


                Log.d("ZenterelTAG", "3333333333333333CLICK: " + dateData.getDay() + "/" + dateData.getMonth() + "/" + dateData.getYear());
                // Dates are compared through their "d/m/y" strings rather than by object, so a
                // click on the same day matches even when it arrives as a different DateData
                // instance.
                if (dataSelecionada != null) {
                    String ds1 = "" + dataSelecionada.getDay() + "/" + dataSelecionada.getMonth() + "/" + dataSelecionada.getYear();
                    String ds2 = "" + dateData.getDay() + "/" + dateData.getMonth() + "/" + dateData.getYear();
                    // A second click on the selected day deselects it. The orange mark is removed,
                    // the event mark is restored if the day has events, and the unfiltered list is
                    // refetched from the server.
                    if (ds1.equals(ds2)) {
                        expCalendarView.unMarkDate(dateData).getAdapter().notifyDataSetChanged();
                        //verifica se tem algum evento
                        if (listDataMardada.contains(dateData)) {
                            expCalendarView.markDate(dateData.setMarkStyle(new MarkStyle(1, Color.parseColor("#FDE7D9")))).getAdapter().notifyDataSetChanged();
                        }
                        dataSelecionada = null;
                        carregarEventos();
                    } else {
                        // Switching to another day drops the orange mark on the old day and
                        // restores its event mark. The new day is unmarked before being marked
                        // orange, so the new style replaces any existing mark.
                        tvDataSelecionada.setText("Novo evento no dia: " + dateData.getDay() + "/" + dateData.getMonth() + "/" + dateData.getYear());
                        expCalendarView.unMarkDate(dataSelecionada).getAdapter().notifyDataSetChanged();
                        expCalendarView.unMarkDate(dateData).getAdapter().notifyDataSetChanged();
                        //verifica se tem algum evento
                        if (listDataMardada.contains(dataSelecionada)) {
                            expCalendarView.markDate(dataSelecionada.setMarkStyle(new MarkStyle(1, Color.parseColor("#FDE7D9")))).getAdapter().notifyDataSetChanged();
                        }
                        expCalendarView.markDate(dateData.setMarkStyle(new MarkStyle(1, Color.parseColor("#ff8844")))).getAdapter().notifyDataSetChanged();
                        // The filter is run before dataSelecionada is updated, so the field still
                        // holds the previous date during the call.
                        carregarEventosPorData(dateData, dataSelecionada);
                        dataSelecionada = dateData;
                    }
                } else {
                    // First selection: there is no previous mark to restore, so only the clicked
                    // day is restyled and used to filter the list.
                    tvDataSelecionada.setText("Novo evento no dia: " + dateData.getDay() + "/" + dateData.getMonth() + "/" + dateData.getYear());
                    expCalendarView.unMarkDate(dateData).getAdapter().notifyDataSetChanged();

                    expCalendarView.markDate(dateData.setMarkStyle(new MarkStyle(1, Color.parseColor("#ff8844")))).getAdapter().notifyDataSetChanged();
                    carregarEventosPorData(dateData, dataSelecionada);
                    dataSelecionada = dateData;

                }
            }
        });

        if (btnPostar != null) {
            btnPostar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salvarPost();

                }
            });
        }
        if (btnCancelar != null) {
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel always hides the buttons and shows the fab. If the form is open, it
                    // returns to the list and clears the selection, restoring the event mark. If
                    // the form is closed, it leaves the screen.
                    rrBotoes.setVisibility(View.GONE);
                    fab.setVisibility(View.VISIBLE);
                    if (rrCadastro.getVisibility() == View.VISIBLE) {
                        rrCadastro.setVisibility(View.GONE);
                        rrLista.setVisibility(View.VISIBLE);
                        if (dataSelecionada != null) {
                            expCalendarView.unMarkDate(dataSelecionada).getAdapter().notifyDataSetChanged();
                            if (listDataMardada.contains(dataSelecionada)) {
                                expCalendarView.markDate(dataSelecionada.setMarkStyle(new MarkStyle(1, Color.parseColor("#FDE7D9")))).getAdapter().notifyDataSetChanged();
                            }

                        }
                        dataSelecionada = null;
                    } else {
                        finish();
                    }
                }
            });
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only users who pass the SO_ADM check get the edit and delete dialog for a tapped
                // row.
                if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                    Acoes((Calendario) mAdapter.getItem(position), position);
                }

            }
        });


        // Reaches into the static drawer held by ContainerActivity, so that activity must already
        // have set it.
        ContainerActivity.drawer.closeDrawer(Gravity.START);

        fab = (FloatingActionButton) findViewById(R.id.fab);


        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a date selected, the form is reset and idpost is set to 0, so saving
                    // creates a new post. Without one, the form still opens but the user is
                    // prompted to pick a date, which validation later enforces.
                    if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                        rrBotoes.setVisibility(View.VISIBLE);
                        rrLista.setVisibility(View.GONE);
                        rrCadastro.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.GONE);
                        if (dataSelecionada != null) {
                            spTipoSelecionado = -1;
                            spTipo.setSelection(0);
                            edTitulo.setText("");
                            edTexto.setText("");
                            idpost = 0;
                        } else {
                            Snackbar.make(view, "Selecione a data do evento", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            tvDataSelecionada.setText("Selecione uma data.");
                        }

                    }
                }
            });
        // The fab starts visible only for users who pass the SO_ADM check, this time called with
        // false as the third argument.
        if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, false)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs the calendar's removeAdd on its marked dates and redraws before refetching. Because
        // of this, every return to the screen reloads events from the server.
        MarkedDates m = expCalendarView.getMarkedDates();
        m.removeAdd();
        expCalendarView.getAdapter().notifyDataSetChanged();
        carregarEventos();
    }

    /**
     * Filters the cached list on the UI thread, with no network call, down to the events whose
     * dtfim falls on dateData. The events are then sorted by type and shown under section headers.
     */
    private void carregarEventosPorData(DateData dateData, DateData dtold) {
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando Eventos ...", true);
        ringProgressDialog.setCancelable(false);


        try {
            // sdf1 reads the server's date text in the "MMM dd, yyyy" US-locale form, and sdf2
            // gives the dd/MM/yyyy form used for comparing.
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

            // Parsing and reformatting pads the unpadded DateData values. For example, day 5 of
            // month 3 becomes "05/03/…", which matches the formatted dtfim strings compared below.
            String data = sdf2.format(sdf2.parse(dateData.getDay() + "/" + dateData.getMonth() + "/" + dateData.getYear()));
            List<Calendario> newList = new ArrayList<Calendario>();
            // Detaches the old adapter before a new one is built, so the list shows nothing while
            // the filter runs.
            listView.setAdapter(null);
            mAdapter = new CalendarioAdapter(getApplicationContext());
            String tituloaux = "";


            for (Calendario c : list) {

                Date datafim = sdf1.parse(c.getDtfim());
                String dtf = sdf2.format(datafim);
                if (!data.equals(dtf)) {
                    continue;
                }
                newList.add(c);
            }

            Collections.sort(newList, Calendario.TIPO_COMPARATOR);

            // A header is added whenever the type description changes from the previous item. A
            // header is emitted once per type only because the sort leaves equal types adjacent.
            // The header and the first item both wrap the same Calendario.
            for (Calendario c : newList) {
                if (!tituloaux.equals(getDescricao(c.getIdtppost()))) {
                    mAdapter.addSectionHeaderItem(c);
                    mAdapter.addItem(c);
                    tituloaux = getDescricao(c.getIdtppost());
                } else {
                    mAdapter.addItem(c);
                }
            }

            listView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // Resizes the list to its new rows before the dialog is dismissed.
            setListViewHeightBasedOnChildren(listView);
            ringProgressDialog.dismiss();

        } catch (Exception e) {
            // Any parse failure on a dtfim value aborts the whole filter, leaves the list detached
            // and just closes the dialog.
            ringProgressDialog.dismiss();
        }

    }

    /**
     * Gives the ListView a fixed height equal to its rows' summed heights plus a divider term, so
     * it is sized to its content instead of scrolling. Each row is built through getView and
     * measured with a 0,0 (unspecified) spec.
     */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount();

        for (int i = 0; i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // With at most 5 rows, tam is 10. Otherwise tam is the divider height itself. For example,
        // with a divider of 2, three rows of 100 give 300 + 2*9 = 318, and eight rows of 100 give
        // 800 + 2*1 = 802.
        int tam = listAdapter.getCount() <= 5 ? 10 : listView.getDividerHeight();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (tam - 1));
        listView.setLayoutParams(params);
    }


    /**
     * Reloads all events from the server on a worker thread. It rebuilds the date marks and
     * listDataMardada, fills a new adapter, and then shows the list and re-marks today on the UI
     * thread.
     */
    private void carregarEventos() {
        try {
            // If the dialog cannot be shown, a snackbar is shown and loading still continues.
            ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando Eventos ...", true);
            ringProgressDialog.setCancelable(false);
        } catch (Exception e1) {
            Snackbar.make(view, "Erro msg!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                RespostaCalendario rCalendarios = null;
                SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                SimpleDateFormat sd = new SimpleDateFormat("dd");
                SimpleDateFormat sm = new SimpleDateFormat("MM");
                SimpleDateFormat sy = new SimpleDateFormat("yyyy");
                try {
                    int ano = 0, mes = 0, dia = 0;
                    // The request path is the urlFindCalendar resource followed by four stored
                    // preferences. The last preference passes through Util.encodeMessage.
                    String retorno = Conexao.post(getResources().getString(R.string.urlFindCalendar)
                            + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/"
                            + Util.getPreferencia(getApplication(), "filial") + "/"
                            + Util.getPreferencia(getApplication(), "matricula") + "/"
                            + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga"))
                    );

                    // If the reply does not parse as RespostaCalendario, it is read as
                    // RetornoObjString. Code 2 shows its message, opens LoginFragAct in a new task
                    // and finishes this screen.
                    try {
                        rCalendarios = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaCalendario.class);
                    } catch (Exception e) {
                        final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        if (rObj != null && rObj.getCodigo() == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                    // A null or non-zero reply leaves list, the marks and the adapter as they
                    // were, and only closes the dialog.
                    if (rCalendarios == null || rCalendarios.getCodigo() != 0) {
                        ringProgressDialog.dismiss();
                        return;
                    }
                    mAdapter = new CalendarioAdapter(getApplicationContext());
                    String tituloaux = "";

                    list = new ArrayList<>();
                    for (Calendario c : rCalendarios.getObjeto()) {

                        list.add(c);
                    }

                    // Sorting by DT_COMPARATOR before marking lets the skip below compare each
                    // event only with the one before it, so each run of same-day events marks its
                    // day once.
                    Collections.sort(list, Calendario.DT_COMPARATOR);

                    // Old event marks are removed before listDataMardada is cleared, so deleted
                    // events lose their highlight.
                    for (DateData d : listDataMardada) {
                        expCalendarView.unMarkDate(d);
                    }
                    listDataMardada.clear();
                    for (Calendario c : list) {
                        // ano, mes and dia start at 0, so the first event is never skipped.
                        if (ano == Integer.parseInt(sy.format(sdf1.parse(c.getDtfim()))) && mes == Integer.parseInt(sm.format(sdf1.parse(c.getDtfim()))) && dia == Integer.parseInt(sd.format(sdf1.parse(c.getDtfim())))) {
                            continue;
                        }

                        ano = Integer.parseInt(sy.format(sdf1.parse(c.getDtfim())));
                        mes = Integer.parseInt(sm.format(sdf1.parse(c.getDtfim())));
                        dia = Integer.parseInt(sd.format(sdf1.parse(c.getDtfim())));
                        // Unmarking first lets the #FDE7D9 style replace a mark the day already
                        // had.
                        expCalendarView.unMarkDate(new DateData(ano, mes, dia));
                        expCalendarView.markDate(new DateData(ano, mes, dia).setMarkStyle(new MarkStyle(1, Color.parseColor("#FDE7D9"))));
                        listDataMardada.add(new DateData(ano, mes, dia));

                    }

                    // Re-sorted by type for the sectioned list, using the same header rule as
                    // carregarEventosPorData.
                    Collections.sort(list, Calendario.TIPO_COMPARATOR);
                    for (Calendario c : list) {
                        if (!tituloaux.equals(getDescricao(c.getIdtppost()))) {
                            mAdapter.addSectionHeaderItem(c);
                            mAdapter.addItem(c);
                            tituloaux = getDescricao(c.getIdtppost());
                        } else {
                            mAdapter.addItem(c);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Today is re-marked with #DCDCDC after the event marks, so an
                                // event on today shows the today style. The calendar then travels
                                // back to today.
                                final DateData dateData = new DateData(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));

                                expCalendarView.unMarkDate(dateData).getAdapter().notifyDataSetChanged();

                                expCalendarView.markDate(dateData.setMarkStyle(new MarkStyle(1, Color.parseColor("#DCDCDC"))));
                                expCalendarView.travelTo(dateData).hasTitle(false).getAdapter().notifyDataSetChanged();
                            } catch (Exception e) {
                                Snackbar.make(view, "Erro ao mostrar eventos no calendario!", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                            // The full list replaces any open form or filtered view, and its
                            // height is recomputed for the new rows.
                            rrLista.setVisibility(View.VISIBLE);
                            rrCadastro.setVisibility(View.GONE);
                            listView.setAdapter(mAdapter);
                            setListViewHeightBasedOnChildren(listView);
                            ringProgressDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    Snackbar.make(view, "Erro ao listar eventos!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    ringProgressDialog.dismiss();
                }
            }
        }).start();
    }


    /**
     * Shows a Deletar / Editar / Cancelar menu for a tapped event. Deleting is confirmed first and
     * then sent on a worker thread. Editing loads the event into the form so that salvarPost
     * updates it.
     */
    public void Acoes(final Calendario calendario, int posicao) {
        final CharSequence[] options = {"Deletar", "Editar", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("OPÇÕES:");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Deletar")) {
                    new AlertDialog.Builder(CalendarioActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Deseja realmente excluir este evento?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                // Same four-segment prefix as the fetch, followed by
                                                // "/Post/" and the event's idpost.
                                                String retorno = Conexao.post(getResources().getString(R.string.urlRemovePost)
                                                        + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                                                        + "/" + Util.getPreferencia(getApplicationContext(), "filial")
                                                        + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                                                        + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                                                        + "/Post/" + calendario.getIdpost());

                                                // A null reply ends the thread silently, without any
                                                // message.
                                                if (retorno == null) {
                                                    return;
                                                }

                                                Gson gson = new Gson();
                                                JsonParser parser = new JsonParser();
                                                final RetornoObjString rObj = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
                                                // Code 0 confirms the deletion and reloads the
                                                // calendar. Code 2 sends the user to LoginFragAct as
                                                // in the fetch. Any other code gives no feedback.
                                                if (rObj != null && rObj.getCodigo() == 0) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            Snackbar.make(view, "Evento excluido!", Snackbar.LENGTH_LONG)
                                                                    .setAction("Action", null).show();
                                                            carregarEventos();
                                                        }
                                                    });
                                                } else if (rObj != null && rObj.getCodigo() == 2) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } catch (Exception e) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Snackbar.make(view, "Erro ao excluir evento!", Snackbar.LENGTH_LONG)
                                                                .setAction("Action", null).show();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton("Não", null)
                            .show();
                } else if (options[item].equals("Editar")) {
                    try {
                        // Opens the form over the list and fills it from the tapped event. The
                        // title and text pass through Util.decodeMessage, and the spinner position
                        // comes from getIndex.
                        rrCadastro.setVisibility(View.VISIBLE);
                        rrLista.setVisibility(View.GONE);
                        rrBotoes.setVisibility(View.VISIBLE);
                        tvDataSelecionada.setText("Novo evento no dia: " + new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("MMM dd, yyyy", Locale.US).parse(calendario.getDtfim())));
                        spTipoSelecionado = calendario.getIdtppost();
                        spTipo.setSelection(getIndex(spTipoSelecionado));
                        edTitulo.setText(Util.decodeMessage(calendario.getTitulo()));
                        edTexto.setText(Util.decodeMessage(calendario.getTexto()));
                        // A non-zero idpost makes the next salvarPost send this event's id.
                        idpost = calendario.getIdpost();
                        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        SimpleDateFormat sd = new SimpleDateFormat("dd");
                        SimpleDateFormat sm = new SimpleDateFormat("MM");
                        SimpleDateFormat sy = new SimpleDateFormat("yyyy");
                        // dataSelecionada is rebuilt from dtfim so validation passes and the save
                        // keeps the event's date. The calendar highlight is not changed.
                        dataSelecionada = new DateData(Integer.parseInt(sy.format(sdf1.parse(calendario.getDtfim()))), Integer.parseInt(sm.format(sdf1.parse(calendario.getDtfim()))), Integer.parseInt(sd.format(sdf1.parse(calendario.getDtfim()))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (options[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }

            // Maps a type key to its spinner position in the dados insertion order: 8 to 1, 9 to 2
            // and 10 to 3. Any other key gives -1.
            private int getIndex(Integer spTipoSelecionado) {
                int i = -1;
                switch (spTipoSelecionado) {
                    case 8:
                        i = 1;
                        break;
                    case 9:
                        i = 2;
                        break;
                    case 10:
                        i = 3;
                        break;
                }
                return i;
            }

        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Section title for a type key. It uses the same three keys and labels as the spinner map.
     */
    private String getDescricao(int idtppost) {
        switch (idtppost) {
            case 8:
                return "Eventos Gerais";
            case 9:
                return "Aniversariantes do mês";
            case 10:
                return "Feriados";

        }
        return "";
    }

    /**
     * Takes a zero-based month index, 0 to 11. Values outside that range give an empty label.
     */
    private String getDescMes(int i) {
        switch (i) {
            case 0:
                return "Janeiro";
            case 1:
                return "Fevereiro";
            case 2:
                return "Março";
            case 3:
                return "Abril";
            case 4:
                return "Maio";
            case 5:
                return "Junho";
            case 6:
                return "Julho";
            case 7:
                return "Agosto";
            case 8:
                return "Setembro";
            case 9:
                return "Outubro";
            case 10:
                return "Novembro";
            case 11:
                return "Dezembro";


        }
        return "";
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Hides the keyboard after every resume, including when returning from another screen.
        Util.hideKeyboard(this);
    }

    /**
     * Restyles the toolbar and post button for the calendar. setSupportActionBar is called again
     * after the toolbar changes.
     */
    private void initLayout() {
        toolbar.setBackgroundColor(Color.parseColor("#ff8844"));
        toolbar.setLogo(R.drawable.form_ic_white_calendario);
        toolbar.setTitle("Calendário");
        setSupportActionBar(toolbar);
        btnPostar.setBackgroundResource(R.drawable.edit_custom_calendario);
    }

    /**
     * Checks the date, the type, the title and the text, in that order. It stops at the first
     * failure with a snackbar and returns false.
     */
    private boolean validarCamposComuns() {
        if (dataSelecionada == null) {
            Snackbar.make(view, "Selecione uma data!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        if (spTipoSelecionado == -1) {
            Snackbar.make(view, "Selecione o tipo!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        if (edTitulo == null || edTitulo.getText().toString().equals("")) {
            Snackbar.make(view, "Informa o título do post!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }
        if (edTexto == null || edTexto.getText().toString().equals("")) {
            Snackbar.make(view, "Informa a mensagem!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return false;
        }

        return true;
    }

    /**
     * Sends the form as path segments: type, encoded title, encoded text, a literal 1, the date as
     * day-month-year without padding (for example 5-3-…), and idpost. It returns true once the
     * request thread has started, not when the save succeeds.
     */
    private boolean salvarPost() {
        if (validarCamposComuns()) {
            ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Salvando Post ...", true);
            ringProgressDialog.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();

                        String retorno = Conexao.post(getResources().getString(R.string.urlSaveEventCalendar)
                                + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/"
                                + Util.getPreferencia(getApplication(), "filial") + "/"
                                + Util.getPreferencia(getApplication(), "matricula") + "/"
                                + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/"
                                + spTipoSelecionado + "/"
                                + Util.encodeMessage(edTitulo.getText().toString()) + "/"
                                + Util.encodeMessage(edTexto.getText().toString())
                                + "/1/"
                                + (dataSelecionada.getDay()) + "-" + dataSelecionada.getMonth() + "-" + dataSelecionada.getYear() + "/"
                                + idpost);
                        RespostaPost respostaPost = null;
                        try {
                            // On a parse failure, the reply is read as RetornoObjString, and code
                            // 2 sends the user to LoginFragAct.
                            respostaPost = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPost.class);
                        } catch (Exception e) {
                            final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                            if (rObj != null && rObj.getCodigo() == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                    }
                                });
                                Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }

                        // On success, the UI thread clears idpost and the selection and then
                        // reloads. The form panel is left to carregarEventos, which hides it.
                        if (respostaPost != null && respostaPost.getCodigo() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    idpost = 0;
                                    dataSelecionada = null;
                                    ringProgressDialog.dismiss();
                                    carregarEventos();
                                    rrBotoes.setVisibility(View.GONE);
                                    fab.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ringProgressDialog.dismiss();
                                    Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                ringProgressDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
            return true;
        }
        return false;

    }

    /**
     * Lets a worker thread change a progress dialog's text by posting the change to the UI thread.
     */
    private void setMensagemThreadUi(final ProgressDialog pd, final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(msg);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes the screen, the same as the navigation click set in
        // onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
