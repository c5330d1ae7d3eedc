/*
 * Shows the surveys fetched from the server and sends each tap to a different screen, based on
 * whether the user already answered that survey and on the user's permissions. onResume calls
 * carregarPesquisa, which fetches the surveys on a worker thread and parses the reply into
 * pesquisaVO. carregarListas then builds listGroup, and the list view is bound on the UI thread.
 * pesquisaVO, listGroup, adapter and group are shared between worker threads and UI callbacks: a
 * long press stores the row index in group before acoes, excluirPesquisa or editarPesquisa read
 * it. A reply with code 2 shows the server message, opens the login screen and closes this
 * activity.
 */
package br.com.zenterel.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.PesquisaAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.PesquisaRespondida;
import br.com.zenterel.modelo.RespostaPesquisa;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PesquisaActivity extends AppCompatActivity {

    /**
     * Public and static so other classes can reach the button; it is assigned in onCreate and
     * shown only when the SO_ADM check passes.
     */
    public static FloatingActionButton fab;
    private ProgressDialog ringProgressDialog;
    /**
     * Keyed by the group row's getPergunta() value, so two surveys producing the same key keep
     * only the later question list.
     */
    private HashMap<String, List<PesquisaRespondida>> listData;
    /**
     * Rows appear in the same order as pesquisaVO.getObjeto(), so a list position indexes both;
     * the click listeners rely on this.
     */
    private List<PesquisaRespondida> listGroup;
    private PesquisaAdapter adapter;
    /**
     * Holds the last reply that parsed as RespostaPesquisa; it is only overwritten by a successful
     * parse, so a failed parse leaves the earlier value in place.
     */
    private RespostaPesquisa pesquisaVO;
    private Toolbar toolbar;
    private View view;
    /**
     * Index of the row last long-pressed by an admin; acoes, excluirPesquisa and editarPesquisa
     * all use it to pick the survey.
     */
    private int group = 0;
    private int child = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisa);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor("#ff6666"));
        toolbar.setLogo(R.drawable.form_ic_white_pesquisa_mes);
        toolbar.setTitle("Enquete");
        setSupportActionBar(toolbar);

        // muda a cor da notification bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }
        view = findViewById(R.id.root_novo_post);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                        startActivity(new Intent(getApplicationContext(), CadastrarPesquisaActivity.class));
                    }
                }
            });
        }
        // The last argument is false here, while the click handlers pass true; only the outcome of
        // the SO_ADM check decides whether the button is visible.
        if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, false)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from the create, edit, answer or result
        // screens shows fresh server data.
        carregarPesquisa();
        // drawer is a static field of ContainerActivity; any exception here, including a
        // NullPointerException when it is not set, is ignored.
        try {
            ContainerActivity.drawer.closeDrawer(Gravity.START);
        } catch (Exception e) {
        }

    }

    /**
     * Carrega a lista de Pesquisas do servidor
     */
    public void carregarPesquisa() {
        //Título Mensagem
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando pesquisas ...", true);
        // The dialog cannot be cancelled, so it stays until one of the worker's UI runnables
        // dismisses it.
        ringProgressDialog.setCancelable(false);//não deixa que o usuário cancele a dialog

        // The request runs off the main thread, because Android rejects network calls on the UI
        // thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    // The URL is the base address followed by the stored logged-in user, the
                    // registration and the encoded stored password, separated by slashes.
                    String retorno = Conexao.post(getResources().getString(R.string.urlFindSearchs) + "/" +
                            Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" +
                            Util.getPreferencia(getApplicationContext(), "matricula") + "/" +
                            Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")));
                    try {
                        // The reply is first read as a survey list; if that throws, the same text
                        // is parsed again as RetornoObjString to read an error code and message.
                        pesquisaVO = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPesquisa.class);
                    } catch (Exception e) {
                        final RetornoObjString rObj = new Gson().fromJson(
                                new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        if (rObj != null) {
                            // Code 2 shows the server message, starts the login screen with
                            // FLAG_ACTIVITY_NEW_TASK (needed because the intent is started from a
                            // non-activity context) and finishes this screen.
                            if (rObj.getCodigo() == 2) {
                                PesquisaActivity.this.runOnUiThread(new Runnable() {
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
                    }
                    // Code 0 means success; any other code, or no parsed reply, falls to the
                    // branch that dismisses the dialog and shows an error snackbar.
                    if (pesquisaVO != null && pesquisaVO.getCodigo() == 0) {
                        // The lists are built on the worker thread before the UI runnable is
                        // posted, so listGroup is ready when the adapter is created.
                        carregarListas(pesquisaVO.getObjeto());
                        PesquisaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // fecha a ProgressDialog.
                                ringProgressDialog.dismiss();
                                ListView listView = (ListView) PesquisaActivity.this.findViewById(R.id.listView6);
                                adapter = new PesquisaAdapter(getApplicationContext(),  listGroup);
                                listView.setDivider(null);
                                listView.setAdapter(adapter);

                                // Set listeners
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView parent, View view,
                                                            final int position, long id) {
                                        if (Util.permissao(getApplicationContext(), Util.Modulo.PADRAO, true)) {
                                            // Answered survey: only an admin goes on, to the
                                            // results screen, with the survey passed through the
                                            // static Util.OBJ_PESQUISA and its id as an extra.
                                            if (verificaPesquisaRespondida(pesquisaVO.getObjeto()[position].getIdpesquisa())) {
                                                if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                                                    Intent intent = new Intent(getApplicationContext(), ResultadoPesquisaActivity.class);
                                                    Util.OBJ_PESQUISA = pesquisaVO.getObjeto()[position];
                                                    intent.putExtra(Util.ID_PESQUISA, pesquisaVO.getObjeto()[position].getIdpesquisa());
                                                    startActivity(intent);
                                                }
                                            } else {
                                                // Unanswered survey: a null or empty question array
                                                // only shows a snackbar; otherwise PerguntaActivity
                                                // opens and reads the survey from Util.OBJ_PESQUISA.
                                                if (pesquisaVO.getObjeto()[position].getPerguntaList() == null || pesquisaVO.getObjeto()[position].getPerguntaList().length == 0) {
                                                    Snackbar.make(view, "A pesquisa ainda não possui perguntas.", Snackbar.LENGTH_LONG)
                                                            .setAction("Action", null).show();
                                                } else {
                                                    Intent intent = new Intent(getApplicationContext(), PerguntaActivity.class);
                                                    Util.OBJ_PESQUISA = pesquisaVO.getObjeto()[position];
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                });
                                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                    @Override
                                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                        if (Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                                            // Returning true consumes the long press, so the
                                            // regular item click does not also fire.
                                            group = position;
                                            acoes();
                                        }
                                        return true;
                                    }
                                });
                            }
                        });
                    } else {
                        PesquisaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ringProgressDialog.dismiss();
                                Snackbar.make(view, "Erro ao carregar pesquisas!", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    PesquisaActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ringProgressDialog.dismiss();
                            Snackbar.make(view, "Erro ao carregar pesquisas!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Seta os valores nas respectivas listas
     */
    private void carregarListas(RespostaPesquisa.Pesquisa[] pesquisas) {
        // Alloc memory for variables
        listGroup = new ArrayList<>();
        listData = new HashMap<>();

        // Create and add items to list data
        int pos = 0;
        // Each survey adds one group row (title, text, question count, answered flag) and a list
        // of question rows; a null question list counts as empty, so such a survey gets a count of
        // 0 and no question rows.
        for (RespostaPesquisa.Pesquisa pesquisa : pesquisas) {
            RespostaPesquisa.Pergunta[] perguntas = pesquisa.getPerguntaList() != null ? pesquisa.getPerguntaList() : new RespostaPesquisa.Pergunta[0];
            listGroup.add(new PesquisaRespondida(pesquisa.getTitulo(), pesquisa.getTexto(), perguntas.length, verificaPesquisaRespondida(pesquisa.getIdpesquisa())));
            List<PesquisaRespondida> listAux = new ArrayList<>();
            for (RespostaPesquisa.Pergunta pergunta : perguntas) {
                // Every question row repeats the survey's answered flag, and each call reads the
                // preference again.
                listAux.add(new PesquisaRespondida(pergunta.getPergunta(), verificaPesquisaRespondida(pesquisa.getIdpesquisa())));
            }
            // pos matches the index of the row just added to listGroup; for example, the third
            // survey is read back with listGroup.get(2).
            listData.put(listGroup.get(pos).getPergunta(), listAux);
            pos++;
        }
    }

    /**
     * verifica se o usuário já respondeu a pesquisa em questão
     *
     * @param idpesquisa - id da pesquisa em questão
     * @return result
     */
    private boolean verificaPesquisaRespondida(int idpesquisa) {
        boolean encontrada = false;
        String ids = Util.getPreferencia(getApplication(), Util.PESQUISAS_RESPONDIDAS);

        // The preference holds comma-separated ids that end in a comma, and null or the text
        // "false" means nothing has been answered. The last character is dropped before splitting:
        // "3,7," becomes "3,7", giving "3" and "7", so id 7 returns true on the second piece. Any
        // piece that is not a number throws NumberFormatException.
        if (ids != null && !ids.equals("false")) {
            String[] idDasPesquisas = ids.substring(0, ids.length() - 1).split(",");
            for (String id : idDasPesquisas) {
                if (idpesquisa == Integer.parseInt(id)) {
                    return true;
                }
            }
        }
        return encontrada;
    }

    private void acoes() {
        // Choices are matched below by their label text, so renaming a label here also requires
        // changing the matching equals check.
        final CharSequence[] options = {"Deletar", "Editar", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(PesquisaActivity.this);
        builder.setTitle("OPÇÕES:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Deletion only runs after a second Yes/No confirmation; "Não" just closes the
                // dialog.
                if (options[item].equals("Deletar")) {
                    new AlertDialog.Builder(PesquisaActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Deseja realmente excluir pesquisa?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    excluirPesquisa();
                                }
                            })
                            .setNegativeButton("Não", null).show();
                } else if (options[item].equals("Editar")) {
                    try {
                        // Uses the index stored by the long press; an exception, such as a stale
                        // index, is printed and the edit screen does not open.
                        editarPesquisa(pesquisaVO.getObjeto()[group]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (options[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exclui uma pesquisa do servidor
     */
    private void excluirPesquisa() {
        // The call runs on a worker thread; the URL adds the stored branch value and "/Pesquisa/"
        // plus the id of the survey at index group.
        new Thread(new Runnable() {
            public void run() {
                try {
                    String retorno = Conexao.post(
                            getResources().getString(R.string.urlRemove) + "/" +
                                    Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" +
                                    Util.getPreferencia(getApplicationContext(), "filial") + "/" +
                                    Util.getPreferencia(getApplicationContext(), "matricula") + "/" +
                                    Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                                    + "/Pesquisa/" + pesquisaVO.getObjeto()[group].getIdpesquisa());

                    // A null or empty reply is ignored, with no message to the user.
                    if (retorno != null && !retorno.equals("")) {
                        final RetornoObjString rObj = new Gson()
                                .fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        // On success, the row is removed locally and the adapter notified, then
                        // carregarPesquisa reloads the whole list from the server anyway.
                        if (rObj != null && rObj.getCodigo() == 0) {
                            PesquisaActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(view, "Pesquisa removida!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    listGroup.remove(group);
                                    adapter.notifyDataSetChanged();
                                    carregarPesquisa();
                                }
                            });
                        } else if (rObj.getCodigo() == 2) {
                            PesquisaActivity.this.runOnUiThread(new Runnable() {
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
                } catch (Exception e) {
                    Snackbar.make(view, "Erro ao excluir pesquisa!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        }).start();
    }

    /**
     * Aciona a activity CadastrarPesquisaActivity para execução de ação de alterar uma pesquisa
     *
     * @param pesquisaParaAlterar - Objeto pesquisa vindo do servidor para ser alterado
     */
    private void editarPesquisa(RespostaPesquisa.Pesquisa pesquisaParaAlterar) {
        // putExtra with an object needs RespostaPesquisa.Pesquisa to be Serializable or Parcelable
        // so the edit screen can read it.
        Intent intent = new Intent(getApplicationContext(), CadastrarPesquisaActivity.class);
        intent.putExtra(Util.PESQUISA_PARA_ALTERAR, pesquisaParaAlterar);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of going to a parent activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
