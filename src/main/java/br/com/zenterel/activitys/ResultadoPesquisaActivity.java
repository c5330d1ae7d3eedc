/*
 * Shows the tallied answers of one survey as a list of horizontal bar charts, one chart per
 * question. onCreate styles the toolbar and status bar, then passes the survey id from the intent
 * extras to carregarPesquisa. carregarPesquisa posts the stored user credentials on a worker
 * thread, parses the JSON reply with Gson and goes back to the UI thread to show either the
 * matching survey or an error Snackbar. mostrarResultado fills the title and text and gives the
 * question array to the inner Adapter, which builds each chart from answer counts and labels each
 * bar through getDescricao.
 */
package br.com.zenterel.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.RespostaPesquisa;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class ResultadoPesquisaActivity extends AppCompatActivity {

    /**
     * Written by the worker thread in carregarPesquisa and read only inside the Runnable it then
     * posts to the UI thread, so the read always sees the parsed reply.
     */
    private RespostaPesquisa pesquisaVO;
    private Toolbar toolbar;
    private RespostaPesquisa.Pesquisa pesquisa;
    private TextView tvTitulo;
    private TextView tvTexto;
    /**
     * Created on the UI thread before the worker starts; every outcome of the request dismisses it
     * from a UI-thread Runnable.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Root layout used as the anchor for the error Snackbars.
     */
    private View view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resultado_pesquisa);
        view = findViewById(R.id.rrResultadoPergunta);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A later setLogo call replaces this drawable, so the toolbar ends up showing the survey
        // icon.
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor("#ff6666"));
        toolbar.setLogo(R.drawable.form_ic_white_pesquisa_mes);
        toolbar.setTitle("Resultado da Enquete");

        setSupportActionBar(toolbar);

        // setStatusBarColor exists only from API 21, and it takes effect only with the
        // system-bar-background flag set and the translucent status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }
        // The caller must start this activity with an extras bundle holding the survey id under
        // Util.ID_PESQUISA.
        carregarPesquisa(getIntent().getExtras().getInt(Util.ID_PESQUISA));
    }


    /**
     * Fetches every survey result for the logged-in user and shows the one whose id equals
     * idPesquisa; the dialog is not cancelable, so the user waits until one of the UI-thread
     * branches dismisses it.
     */
    public void carregarPesquisa(final int idPesquisa) {
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando resultado ...", true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    // The request path is the base URL resource followed by the stored user,
                    // matricula and the encoded old password, each separated by "/".
                    String retorno = Conexao.post(getResources().getString(R.string.urlFindSearchs)+ "/" + Util.getPreferencia(getApplication(),"UsuarioLogado")
                    + "/" + Util.getPreferencia(getApplicationContext(),"matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(),"senhaantiga")));

                    // If the reply does not map to RespostaPesquisa, it is read again as
                    // RetornoObjString; code 2 shows the server message, opens the login screen
                    // and finishes this activity.
                    try {
                        pesquisaVO = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPesquisa.class);
                    }catch (Exception e){
                        final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        if (rObj !=null && rObj.getCodigo() == 2){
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
                    // Code 0 means success; a null pesquisaVO or any other code falls through to
                    // the error Snackbar.
                    if (pesquisaVO != null && pesquisaVO.getCodigo() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ringProgressDialog.dismiss();
                                // A linear search over the returned surveys shows only the first
                                // with a matching id; if none matches, the dialog closes and the
                                // screen stays empty with no message.
                                for (RespostaPesquisa.Pesquisa p : pesquisaVO.getObjeto()) {
                                    if (p.getIdpesquisa() == idPesquisa) {
                                        mostrarResultado(p);
                                        break;
                                    }
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ringProgressDialog.dismiss();
                                Snackbar.make(view, "Erro ao carregar resultado!", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ringProgressDialog.dismiss();
                            Snackbar.make(view, "Erro ao carregar resultado!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Runs on the UI thread; title and text arrive encoded and are decoded with
     * Util.decodeMessage, and any exception is swallowed, which can leave the screen partly
     * filled.
     */
    private void mostrarResultado(RespostaPesquisa.Pesquisa pesquisa) {
        try {
            tvTitulo = (TextView) findViewById(R.id.tvTitulo);
            tvTexto = (TextView) findViewById(R.id.tvTexto);
            tvTitulo.setText(Util.decodeMessage(pesquisa.getTitulo()));
            tvTexto.setText(Util.decodeMessage(pesquisa.getTexto()));
            ListView listView = (ListView) findViewById(R.id.listView7);

            Adapter adapter = new Adapter(getApplicationContext(), pesquisa.getPerguntaList());
            listView.setAdapter(adapter);

        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so menu events never reach the superclass; only the home
        // arrow has an action.
        int id = item.getItemId();

        if (id == android.R.id.home) {//Botao voltar
            finish();
        }

        return true;
    }

    /**
     * Binds one row per question, showing the decoded question text above a bar chart of how many
     * users picked each answer.
     */
    public class Adapter extends ArrayAdapter<RespostaPesquisa.Pergunta> {


        private Context context;
        private RespostaPesquisa.Pergunta[] perguntas;

        public Adapter(Context context, RespostaPesquisa.Pergunta[] list) {
            // Resource id 0 is given because getView inflates its own row layout.
            super(context, 0, list);
            this.context = context;
            perguntas = list;
        }

        @Override
        public RespostaPesquisa.Pergunta getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            // New rows are inflated once and cache their views in a ViewHolder tag; recycled rows
            // reuse it and clear the old question text first.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.item_resultado, null);
                viewHolder = new ViewHolder();
                viewHolder.tvPergunta = (TextView) convertView.findViewById(R.id.tvPergunta);
                viewHolder.chart = (HorizontalBarChart) convertView.findViewById(R.id.chart);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.tvPergunta.setText("");
            }
            viewHolder.position = position;

            final RespostaPesquisa.Pergunta p = getItem(position);

            if (viewHolder.position == position) {
                try {

                    viewHolder.tvPergunta.setText(Util.decodeMessage(p.getPergunta()));
                    // Builds parallel lists where index i holds the count and the label of the
                    // same result, e.g. results (ref 7, 12) and (ref 9, 3) give values [12, 3] and
                    // labels [text of answer 7, text of answer 9].
                    List<Float> vFloats = new ArrayList<Float>();
                    List<String> labels = new ArrayList<String>();
                    for (RespostaPesquisa.Resultados r : p.getNumeroRespostasUsuarios()) {
                        vFloats.add((float)r.getQtdacessos());
                        labels.add(getDescricao(r.getReferencia(),p));
                    }

                    //Instanciando o Grafico

                    carregarGrafico(viewHolder,vFloats,labels);
                    convertView.setTag(viewHolder);
                } catch (Exception e) {
                    // Failures are only printed, so the row keeps whatever was set before the
                    // exception.
                    e.printStackTrace();
                }
            }

            return convertView;

        }

        /**
         * Each value becomes a BarEntry whose x index is its list position, which pairs it with
         * the label at that position: values [12, 3] give entries (12, 0) and (3, 1).
         */
        private void carregarGrafico(ViewHolder mHolder,List<Float> valores,List<String> vlabels){
            ArrayList<BarEntry> entries = new ArrayList<>();
            for(int i=0;i<valores.size();i++){
                entries.add(new BarEntry(valores.get(i), i));
            }
            // The dataset label is empty because the legend is disabled below.
            BarDataSet dataset = new BarDataSet(entries, "");

            BarData data = new  BarData(vlabels, dataset);
            //Setando os dados
            mHolder.chart.setData(data);

            //Caracteristicas do Grafico
            dataset.setColors(ColorTemplate.COLORFUL_COLORS);
            // The Y animation replays every time a row is bound, including recycled rows scrolled
            // back into view.
            mHolder.chart.animateY(1000);
            mHolder.chart.setDescription("");
            mHolder.chart.setDrawBorders(false);
            mHolder.chart.setDrawValueAboveBar(false);
            
            Legend legend = mHolder.chart.getLegend();
            legend.setEnabled(false);
        }

        /**
         * Maps a result's referencia to the answer whose idresposta equals it and returns its
         * decoded text; returns "VAZIO" when nothing matches, the list is null or decoding throws.
         */
        private String getDescricao(int referencia, RespostaPesquisa.Pergunta p){
            try {
                for (RespostaPesquisa.Resposta r : p.getRespostaList()){
                    if (r.getIdresposta() == referencia){
                        return Util.decodeMessage(r.getResposta());
                    }
                }
            }catch (Exception e){

            }
            return "VAZIO";
        }

        /**
         * Stored as the row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            int position;
            TextView tvPergunta;
            HorizontalBarChart chart;
        }
    }
}
