/*
 * Shows a survey's questions one at a time as radio options, records one chosen answer per
 * question, and posts every answer to a server after the last question. The survey is read from
 * the shared Util.OBJ_PESQUISA, which must be set before this screen opens. onCreate renders the
 * first question, and the button listener steps through the list. votar sends the answers on a
 * worker thread, then returns to the UI thread to report the result, mark the survey as answered
 * in preferences and open the result screen. If a request fails and the reply's codigo is 2, the
 * user is sent to login instead.
 */
package br.com.zenterel.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.RespostaPesquisa;
import br.com.zenterel.modelo.RespostaVotacao;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class PerguntaActivity extends AppCompatActivity {


    private Toolbar toolbar;
    private View view;
    private RadioGroup rgp;
    private TextView tvPergunta;
    private ProgressDialog ringProgressDialog;
    private Button btnVotar;
    /**
     * Maps question id to chosen answer id. Clicking another option for the same question
     * overwrites the entry, so size() counts distinct answered questions.
     */
    private HashMap<Integer, Integer> voto = new HashMap<>();
    RespostaPesquisa.Pesquisa pesquisa;
    /**
     * 1-based position of the question on screen, compared against totalPergunta to decide the
     * button label and when to vote.
     */
    int perguntaRespondida;
    int totalPergunta;
    /**
     * Set by any option click and cleared after each button press, so every question needs a fresh
     * choice before advancing.
     */
    private boolean isRespondido = false;
    /**
     * Starts true and is only set to false by votar when a reply is missing or has a nonzero
     * codigo. Nothing sets it back to true.
     */
    private boolean salvoOk = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pergunta);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor("#ff6666"));
        // Replaces the back-arrow logo set just above.
        toolbar.setLogo(R.drawable.form_ic_white_pesquisa_mes);
        toolbar.setTitle("Enquete");
        setSupportActionBar(toolbar);

        // Window.setStatusBarColor exists only from Lollipop, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }

        view = findViewById(R.id.root_novo_post);
        rgp = (RadioGroup) findViewById(R.id.rgOpcoesResposta);
        tvPergunta = (TextView) findViewById(R.id.tvPergunta);

        btnVotar = (Button) findViewById(R.id.btnVotar);


        pesquisa = Util.OBJ_PESQUISA;

        // With no survey or an empty question list nothing is rendered. Pressing the button then
        // only shows the "choose an option" snackbar, because isRespondido is never set.
        if (pesquisa != null) {
            totalPergunta = pesquisa.getPerguntaList() != null ? pesquisa.getPerguntaList().length : 0;
            perguntaRespondida = 1;
            if (pesquisa.getPerguntaList() != null && pesquisa.getPerguntaList().length > 0) {
                // For example, 3 questions give "Responder 1/3", while a single question goes
                // straight to "VOTAR".
                if (totalPergunta == 1) {
                    btnVotar.setText("VOTAR");
                } else {
                    btnVotar.setText("Responder 1/" + totalPergunta);
                }
                montarPergunta(pesquisa.getPerguntaList()[0]);
            }
        }

        // Trace with 3 questions: answering q1 moves perguntaRespondida to 2 ("Responder 2/3").
        // Answering q2 moves it to 3, which equals the total, so the label becomes "VOTAR".
        // Answering q3 then calls votar.
        btnVotar.setOnClickListener(v -> {
            if (isRespondido) {
                if (perguntaRespondida < totalPergunta) {
                    perguntaRespondida++;
                    if (perguntaRespondida == totalPergunta)
                        btnVotar.setText("VOTAR");
                    else
                        btnVotar.setText("Responder " + perguntaRespondida + "/" + totalPergunta);

                    // Clears the previous question's buttons; otherwise the old options would stay
                    // in the group next to the new ones.
                    rgp.removeAllViews();
                    // Subtracts 1 to turn the 1-based position into an array index.
                    montarPergunta(pesquisa.getPerguntaList()[perguntaRespondida - 1]);


                } else {
                    votar();
                }
                // Reset even after votar starts, so a second press during saving only shows the
                // snackbar.
                isRespondido = false;
            } else {
                Snackbar.make(view, "Escolha uma das opções de resposta!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }


        });


    }

    /**
     * Sets the decoded question text and adds one RadioButton per answer, each with a click
     * handler that records the vote. Any exception is printed and swallowed, so a partly built
     * option list can remain on screen.
     */
    private void montarPergunta(final RespostaPesquisa.Pergunta pergunta) {
        try {
            tvPergunta.setText(Util.decodeMessage(pergunta.getPergunta()));

            // Local variable shadowing the field; it looks up the same group view.
            RadioGroup rgp = (RadioGroup) findViewById(R.id.rgOpcoesResposta);
            for (final RespostaPesquisa.Resposta resposta : pergunta.getRespostaList()) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(Util.decodeMessage(resposta.getResposta()));
                // The server's answer id doubles as the view id, so the group's checked id equals
                // the answer id.
                radioButton.setId(resposta.getIdresposta());
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);


                rgp.addView(radioButton, params);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isRespondido = true;

                        voto.put(pergunta.getIdpergunta(), resposta.getIdresposta());
                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then on a worker thread posts one request per entry
     * in voto. The dialog is dismissed on every path that reaches the UI thread.
     */
    private void votar() {
        ringProgressDialog = ProgressDialog.show(PerguntaActivity.this, "Aguarde ...", "Salvando voto ...", true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                String retorno = null;
                try {

                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    int num = 1;
                    // Only the answer id (the map value) goes into the URL; the question id key is
                    // not sent. With 3 votes the dialog reads "Salvando 1 voto de 3", then 2, then
                    // 3. With a single vote the message is left as is.
                    for(Map.Entry<Integer, Integer> v:voto.entrySet()){
                        if(voto.size() > 1){
                            setMensagemThreadUi(ringProgressDialog, "Salvando "+num+" voto de "+voto.size());
                            num++;
                        }
                        // URL = the urlSaveUserAnswer resource followed by path segments from
                        // preferences: logged-in user, filial, matricula, the encoded senhaantiga,
                        // the answer id, and a trailing 0.
                        retorno = Conexao.post(getResources().getString(R.string.urlSaveUserAnswer) + "/" +
                                Util.getPreferencia(PerguntaActivity.this.getApplication(), "UsuarioLogado") + "/" +
                                Util.getPreferencia(getApplicationContext(), "filial") + "/" +
                                Util.getPreferencia(getApplicationContext(), "matricula") + "/" +
                                Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" +
                                String.valueOf(v.getValue()) + "/0");
                        // A null or non-object reply throws here and jumps to the catch block,
                        // skipping any votes not yet sent.
                        RespostaVotacao respostaVotacaoVO = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaVotacao.class);
                        // Marks the failure but keeps looping, so the remaining votes are still
                        // posted.
                        if (respostaVotacaoVO == null || respostaVotacaoVO.getCodigo() != 0) {

                            salvoOk = false;
                        }
                    }


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (salvoOk) {
                                Snackbar.make(view, "Voto salvo!", Snackbar.LENGTH_LONG).setAction("Action", null).show();

                                // The survey is recorded as answered before the result screen
                                // opens with its id under Util.ID_PESQUISA.
                                salvarVotacaoPesquisa(pesquisa.getIdpesquisa());
                                Intent intent = new Intent(getApplicationContext(), ResultadoPesquisaActivity.class);
                                intent.putExtra(Util.ID_PESQUISA, pesquisa.getIdpesquisa());
                                startActivity(intent);
                            } else {
                                Snackbar.make(view, "Erro ao salvar voto, por favor tente novamente !", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                            // Runs in both branches, so the screen closes even when saving failed.
                            finish();
                            ringProgressDialog.dismiss();
                        }
                    });

                } catch (Exception e) {
                    // retorno holds the last reply received. If it is null, the failure happened
                    // before any reply arrived.
                    if (retorno != null) {
                        final Gson gson = new Gson();
                        final JsonParser parser = new JsonParser();
                        RetornoObjString retornoObj = null;
                        try {
                            // Reparses the reply in the generic shape. Parse errors are ignored
                            // and leave retornoObj null, which falls into the generic error
                            // branch.
                            retornoObj = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        } catch (Exception ex) {
                        }
                        final RetornoObjString rObj = retornoObj;
                        // Codigo 2 shows the server's objeto text as a toast and opens the login
                        // screen.
                        if (rObj != null && rObj.getCodigo().intValue() == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ringProgressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                            // Starting an activity from the application context rather than an
                            // activity requires FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ringProgressDialog.dismiss();
                                    Snackbar.make(view, "Erro ao carregar pesquisas!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                }
                            });
                        }


                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ringProgressDialog.dismiss();
                                Snackbar.make(view, "Erro ao carregar pesquisas!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Appends the id and a comma to a comma-terminated list in preferences, treating null or
     * "false" as empty. For example, a stored "4," with id 7 becomes "4,7,". Duplicate ids are not
     * checked.
     */
    private void salvarVotacaoPesquisa(int idpesquisa) {
        String pesresp = Util.getPreferencia(getApplicationContext(), Util.PESQUISAS_RESPONDIDAS);

        if (pesresp == null || pesresp.equals("false")) {
            Util.setPreferencia(getApplicationContext(), Util.PESQUISAS_RESPONDIDAS, idpesquisa + ",");
        } else {
            Util.setPreferencia(getApplicationContext(), Util.PESQUISAS_RESPONDIDAS, pesresp + idpesquisa + ",");

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Up only closes the screen when voto has one entry per question. super is called in
            // both cases.
            if (voto.size() != totalPergunta)
                Snackbar.make(view, "É obrigatorio responder a todas as perguntas!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * ProgressDialog must be changed on the UI thread, so the message update is posted there from
     * the worker.
     */
    private void setMensagemThreadUi(final ProgressDialog pd, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(msg);
            }
        });
    }
}
