/*
 * Lets the user build or edit a survey, made of a title, a text, questions and answer
 * alternatives, in an expandable list, and then sends it to a server. onCreate either loads a
 * survey passed in the intent extras or starts empty. Both paths build the adapter over
 * listPerguntas and listRespostas and attach the list listeners. Taps on the placeholder question
 * or placeholder alternative open input dialogs, and long presses open delete or edit menus. The
 * fields group, child and perguntaSelecionada carry the touched position from the listeners into
 * the dialog callbacks, so they must be set before those callbacks run. Saving removes the
 * placeholders, then on a background thread posts the survey, each question and each question's
 * alternatives in turn, linking them by the ids the server returns.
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
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.ExpandableCadastroPesquisaAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Resposta;
import br.com.zenterel.modelo.RespostaPesquisa;
import br.com.zenterel.modelo.RespostaSaveAnswer;
import br.com.zenterel.modelo.RespostaSaveQuestion;
import br.com.zenterel.modelo.RespostaSaveSearch;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CadastrarPesquisaActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Shown by salvar for the whole network sequence and dismissed on the UI thread in each of the
     * save thread's outcomes.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Root layout used as the anchor view for every Snackbar message.
     */
    private View view;

    /**
     * Question last tapped or long-pressed. For a new question this is the placeholder object
     * itself, which atualizaPergunta turns into the real question.
     */
    private RespostaPesquisa.Pergunta perguntaSelecionada;

    private EditText edTitulo;
    private EditText edTexto;

    private ExpandableCadastroPesquisaAdapter expAdapter;
    private ExpandableListView expandableListView;

    /**
     * Child and group positions captured by the click and long-click listeners; atualizaResposta,
     * excluirAlternativa, excluirPergunta and the edit menus read them later, after a dialog is
     * confirmed.
     */
    private int child;
    private int group;
    /**
     * Zero means a survey not yet on the server. salvar sends it as the survey id and, when it is
     * zero, sends 0 for every question and alternative id too.
     */
    private int idPesquisa = 0;
    /**
     * Decremented before use in atualizaPergunta, so new question keys never clash with the -1
     * placeholder key.
     */
    private int idPergunta = -1; //ids das perguntas novas: -2, -3, ... (-1 é o "ADICIONAR PERGUNTA")
    private int idresposta = 0;

    /**
     * Question groups in display order; the entry with id -1 is the placeholder row that opens the
     * new-question dialog.
     */
    private List<RespostaPesquisa.Pergunta> listPerguntas = new ArrayList<>();
    /**
     * Alternatives keyed by question id, not by position, so every lookup goes through
     * listPerguntas.get(group).getIdpergunta(). Each list ends with an "Adicionar" placeholder
     * whose id is -1.
     */
    private HashMap<Integer, List<Resposta>> listRespostas = new HashMap<Integer, List<Resposta>>();

    /**
     * When checked at save time, a push notification is sent after a successful survey post.
     */
    private SwitchCompat switchCompat;
    /**
     * Starts true and is cleared by any failed question or alternative post or a failed survey
     * post; it picks the final Snackbar text.
     */
    private boolean salvoOk = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets up the toolbar and status bar, then reads an optional survey from the extras to
        // choose between edit mode and a new survey.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cadastrar_pesquisa);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor("#ff6666"));
        toolbar.setLogo(R.drawable.form_ic_white_pesquisa_mes);
        toolbar.setTitle("Cadastro de Pesquisa");
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from Lollipop on, so the status bar colour is applied only
        // there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }

        view = findViewById(R.id.root_cadastrar_pesquisa);
        edTitulo = (EditText) findViewById(R.id.edTitulo);
        edTexto = (EditText) findViewById(R.id.edTexto);

        switchCompat = (SwitchCompat) findViewById(R.id.switch_new);
        switchCompat.setTextColor(Color.parseColor("#ff6666"));
        Util.setColorSwitch(switchCompat, Color.parseColor("#ff6666"), Color.parseColor("#DCDCDC"), Color.parseColor("#40FD6666"));
        RespostaPesquisa.Pesquisa pesquisaParaAlterar = null;
        // Without extras pesquisaParaAlterar stays null and a blank survey is started.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pesquisaParaAlterar = (RespostaPesquisa.Pesquisa) bundle.getSerializable(Util.PESQUISA_PARA_ALTERAR);
        }

        if (pesquisaParaAlterar != null) {
            carregarPesquisaParaAlterar(pesquisaParaAlterar);
        } else {
            incluirPerguntas();
        }

    }

    /**
     * Copies an existing survey into the two collections, decoding each text with
     * Util.decodeMessage. Questions and alternatives are marked as not new, so salvar sends their
     * real ids and deleting them goes through the server. Any exception is only printed, and the
     * list may then be left without an adapter.
     */
    private void carregarPesquisaParaAlterar(RespostaPesquisa.Pesquisa pesquisaParaAlterar) {

        try {
            idPesquisa = pesquisaParaAlterar.getIdpesquisa();
            edTitulo.setText(Util.decodeMessage(pesquisaParaAlterar.getTitulo()));
            edTexto.setText(Util.decodeMessage(pesquisaParaAlterar.getTexto()));
            // A null question array is treated as empty, so an empty survey still gets the
            // placeholder question row.
            RespostaPesquisa.Pergunta[] perguntas = pesquisaParaAlterar.getPerguntaList() != null ? pesquisaParaAlterar.getPerguntaList() : new RespostaPesquisa.Pergunta[0];
            for (RespostaPesquisa.Pergunta p : perguntas) {
                p.setPergunta(Util.decodeMessage(p.getPergunta()));
                p.setNovo(false);
                listPerguntas.add(p);
                List<Resposta> respostaList = new ArrayList<Resposta>();

                // Server alternatives are turned into local Resposta items with novo false,
                // keeping their server ids.
                for (RespostaPesquisa.Resposta r : p.getRespostaList()) {
                    respostaList.add(new Resposta(r.getIdresposta(), Util.decodeMessage(r.getResposta()), false));
                }

                // Trailing placeholder child; tapping it opens the new-alternative dialog.
                respostaList.add(new Resposta(-1, "Adicionar", false));
                listRespostas.put(p.getIdpergunta(), respostaList);
            }

            // Placeholder question added last, after every loaded question.
            listPerguntas.add(new RespostaPesquisa.Pergunta(-1, "ADICIONAR PERGUNTA", null, false));
            expandableListView = (ExpandableListView) findViewById(R.id.expandableListView2);
            expAdapter = new ExpandableCadastroPesquisaAdapter(this, listPerguntas, listRespostas);
            expandableListView.setAdapter(expAdapter);
            eventExpandableListView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New survey: the only row is the placeholder question, and listRespostas stays empty until
     * the first question is confirmed.
     */
    private void incluirPerguntas() {
        idPesquisa = 0;
        listPerguntas.add(new RespostaPesquisa.Pergunta(-1, "ADICIONAR PERGUNTA", null, true));

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView2);
        expAdapter = new ExpandableCadastroPesquisaAdapter(this, listPerguntas, listRespostas);
        expandableListView.setAdapter(expAdapter);
        eventExpandableListView();

    }

    private void eventExpandableListView() {

        // The group listener opens the new-question dialog only for the placeholder row. Returning
        // false leaves normal expand and collapse in place.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Stored before the dialog opens, because atualizaPergunta writes the typed text
                // into this object.
                perguntaSelecionada = listPerguntas.get(groupPosition);
                if (perguntaSelecionada.getIdpergunta() == -1) {
                    // Focus is taken off the title and text fields before the dialog appears.
                    edTexto.clearFocus();
                    edTitulo.clearFocus();
                    addPergunta();
                }
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions are stored for atualizaResposta; a child whose alternative id is -1 is
                // the "Adicionar" placeholder and opens the new-alternative dialog.
                group = groupPosition;
                child = childPosition;
                //Alternativa
                if (listRespostas.get(listPerguntas.get(groupPosition).getIdpergunta()).get(childPosition).getIdresposta() == -1) {
                    edTexto.clearFocus();
                    edTitulo.clearFocus();
                    addResposta();
                }
                return false;
            }
        });

        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The id is read as a packed position: its type tells a child from a group, and
                // the group and child numbers are unpacked from it.
                int itemType = ExpandableListView.getPackedPositionType(id);

                // Child long press: both positions are stored, the alternative menu opens, and
                // true consumes the long click.
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    child = ExpandableListView.getPackedPositionChild(id);
                    group = ExpandableListView.getPackedPositionGroup(id);
                    acoes();
                    return true;
                } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    // Group long press stores the group and its question for the question menu.
                    group = ExpandableListView.getPackedPositionGroup(id);
                    perguntaSelecionada = listPerguntas.get(group);
                    acoesPesquisa();

                    return false;
                } else {
                    // null item; we don't consume the click
                    return false;
                }


            }
        });

    }

    /**
     * Reuses the alternative dialog layout; OK passes the text as a new question (isEdicao false),
     * filling the placeholder in perguntaSelecionada.
     */
    private void addPergunta() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.cad_resposta_dialog, null, false);
        builder.setTitle("Nova pergunta");
        builder.setMessage("Digite uma pergunta.");
        builder.setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        atualizaPergunta(((EditText) view.findViewById(R.id.edAlternativa))
                                .getText().toString(), false);
                        Util.hideKeyboard(CadastrarPesquisaActivity.this);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * OK passes the text as a new alternative, filling the placeholder child at the stored group
     * and child.
     */
    private void addResposta() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.cad_resposta_dialog, null, false);
        builder.setTitle("Nova alternativa");
        builder.setMessage("Digite uma alternativa para a pergunta.");
        builder.setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        atualizaResposta(((EditText) view.findViewById(R.id.edAlternativa))
                                .getText().toString(), false);
                        Util.hideKeyboard(CadastrarPesquisaActivity.this);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prefilled with the current text; OK passes isEdicao true, so only the text changes and the
     * id and novo flag stay as they were.
     */
    private void editarResposta(Resposta respostaParaAlterar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.cad_resposta_dialog, null, false);
        builder.setTitle("Edição de alternativa");
        builder.setMessage("Digite a nova alternativa");
        builder.setView(view);
        ((EditText) view.findViewById(R.id.edAlternativa)).setText(respostaParaAlterar.getResposta());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                atualizaResposta(((EditText) view.findViewById(R.id.edAlternativa))
                        .getText().toString(), true);
                Util.hideKeyboard(CadastrarPesquisaActivity.this);
            }
        })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Edits the question at perguntaSelecionada, which the long-click listener set; isEdicao true
     * leaves its id and novo flag unchanged.
     */
    private void editarPergunta(RespostaPesquisa.Pergunta perguntaParaEditar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.cad_resposta_dialog, null, false);
        builder.setTitle("Edição de pergunta");
        builder.setMessage("Digite a nova pergunta");
        builder.setView(view);
        ((EditText) view.findViewById(R.id.edAlternativa)).setText(perguntaParaEditar.getPergunta());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                atualizaPergunta(((EditText) view.findViewById(R.id.edAlternativa))
                        .getText().toString(), true);
                Util.hideKeyboard(CadastrarPesquisaActivity.this);
            }
        })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty text is ignored and nothing changes. A new question takes the next negative id
     * and an "Adicionar" child, and a fresh placeholder row is appended. For example, the first
     * new question gets -2 (idPergunta -1 → -2), listRespostas[-2] becomes ["Adicionar"], and the
     * list ends with the placeholder again.
     */
    private void atualizaPergunta(String text, boolean isEdicao) {
        if (text != null && !text.equals("")) {
            //atualizando a pergunta
            perguntaSelecionada.setPergunta(text);

            //adicionando nova pergunta à lista
            if (!isEdicao) {
                // The new id is set before it is used as the map key below.
                perguntaSelecionada.setIdpergunta(--idPergunta);
                perguntaSelecionada.setNovo(true);

                //adicionando o "addAlternativa" no grupo expandivel
                List<Resposta> lresposta = new ArrayList<Resposta>();
                // If a list already exists under that key it is reused, and the placeholder is
                // appended after its entries.
                if (listRespostas.get(perguntaSelecionada.getIdpergunta()) != null)
                    lresposta = listRespostas.get(perguntaSelecionada.getIdpergunta());

                lresposta.add(new Resposta(-1, "Adicionar", true));
                listRespostas.put(perguntaSelecionada.getIdpergunta(), lresposta);

                listPerguntas.add(new RespostaPesquisa.Pergunta(-1, "ADICIONAR PERGUNTA", null, true));
            }
            expAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null or empty text is ignored. The alternative at group and child gets the text; for a new
     * one the placeholder becomes real, and a new placeholder is appended after it.
     */
    private void atualizaResposta(String text, boolean isEdicao) {
        if (text != null && !text.equals("")) {
            List<Resposta> lresposta = listRespostas.get(listPerguntas.get(group).getIdpergunta());

            Resposta updateResposta = lresposta.get(child);
            updateResposta.setResposta(text);

            if (!isEdicao) {
                //adicionando o "addAlternativa" no grupo expandivel
                lresposta.add(new Resposta(-1, "Adicionar", true));
                // The local id is the list size after the append, minus one. For example, in
                // [Adicionar] tapping index 0 gives [X, Adicionar] and id 1. These ids are never
                // -1, so excluirAlternativa removes such items locally, and salvar sends 0 for
                // them because novo is true.
                updateResposta.setNovo(true);
                updateResposta.setIdresposta((lresposta.size() - 1));
            }

            // The same list object is stored again under its question id.
            listRespostas.put(listPerguntas.get(group).getIdpergunta(), lresposta);
            expAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Menu for a long-pressed alternative. Choices are matched by their label text, so renaming a
     * label means changing the comparison too. Deletar asks for confirmation before
     * excluirAlternativa, and Editar opens editarResposta for the item at group and child.
     */
    private void acoes() {
        final CharSequence[] options = {"Deletar", "Editar", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("OPÇÕES:");

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Deletar")) {

                    new AlertDialog.Builder(CadastrarPesquisaActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Deseja realmente excluir esta alternativa?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    excluirAlternativa();
                                }
                            })
                            .setNegativeButton("Não", null).show();

                } else if (options[item].equals("Editar")) {

                    try {
                        editarResposta(listRespostas.get(listPerguntas.get(group).getIdpergunta()).get(child));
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
     * Same menu for a long-pressed question: Deletar confirms and then calls excluirPergunta, and
     * Editar opens editarPergunta on the question at group.
     */
    private void acoesPesquisa() {
        final CharSequence[] options = {"Deletar", "Editar", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("OPÇÕES:");

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Deletar")) {

                    new AlertDialog.Builder(CadastrarPesquisaActivity.this)
                            .setTitle("Atenção")
                            .setMessage("Deseja realmente excluir esta pergunta?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    excluirPergunta();
                                }
                            })
                            .setNegativeButton("Não", null).show();

                } else if (options[item].equals("Editar")) {

                    try {
                        editarPergunta(listPerguntas.get(group));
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
     * A question added in this session (novo and not the -1 placeholder) is dropped from both
     * collections with no request. Every other row, including the placeholder and questions loaded
     * from the server, goes to the remove endpoint on a background thread.
     */
    private void excluirPergunta() {
        if (listPerguntas.get(group).isNovo() && listPerguntas.get(group).getIdpergunta() != -1) {
            listRespostas.remove(listPerguntas.get(group).getIdpergunta());
            listPerguntas.remove(group);
            expAdapter.notifyDataSetChanged();
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The path holds the stored user, filial, matricula, the encoded senhaantiga
                    // preference, the literal "Pergunta" and the question id.
                    String retorno = Conexao.post(getResources().getString(R.string.urlRemove)
                            + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "filial")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/Pergunta/"
                            + listPerguntas.get(group).getIdpergunta());


                    // A null or empty response leaves the list unchanged and shows nothing.
                    if (retorno != null && !retorno.equals("")) {

                        Gson gson = new Gson();
                        JsonElement json = new JsonParser().parse(retorno).getAsJsonObject();
                        final RetornoObjString rObj = gson.fromJson(json, RetornoObjString.class);

                        // Code 0 removes the question on the UI thread. Code 2 shows the server's
                        // message and moves to LoginFragAct, closing this screen; any other code
                        // leaves the list as it is.
                        if (rObj != null && rObj.getCodigo() == 0) {

                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(view, "Pergunta removida!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    listRespostas.remove(listPerguntas.get(group).getIdpergunta());
                                    listPerguntas.remove(group);
                                    expAdapter.notifyDataSetChanged();

                                }
                            });

                        } else if (rObj != null && rObj.getCodigo() == 2) {

                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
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
        });

        thread.start();
    }

    /**
     * An alternative added in this session (novo with an id other than -1) is removed locally
     * only. Anything else is deleted on the server first and removed from the list only when the
     * server answers with code 0.
     */
    private void excluirAlternativa() {
        Resposta alternativa = listRespostas.get(listPerguntas.get(group).getIdpergunta()).get(child);
        if (alternativa.isNovo() && alternativa.getIdresposta() != -1) {
            listRespostas.get(listPerguntas.get(group).getIdpergunta()).remove(child);
            expAdapter.notifyDataSetChanged();
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Same path layout as the question removal, with the literal "Resposta" and
                    // the alternative's id as the last segments.
                    String retorno = Conexao.post(getResources().getString(R.string.urlRemove)
                            + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "filial")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/Resposta/"
                            + listRespostas.get(listPerguntas.get(group).getIdpergunta()).get(child).getIdresposta());


                    if (retorno != null && !retorno.equals("")) {

                        Gson gson = new Gson();
                        JsonElement json = new JsonParser().parse(retorno).getAsJsonObject();
                        final RetornoObjString rObj = gson.fromJson(json, RetornoObjString.class);

                        // Code 0 removes the child at the stored position on the UI thread. Code 2
                        // shows the message and redirects to login.
                        if (rObj != null && rObj.getCodigo() == 0) {

                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar.make(view, "Resposta removida!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    listRespostas.get(listPerguntas.get(group).getIdpergunta()).
                                            remove(child);
                                    expAdapter.notifyDataSetChanged();

                                }
                            });

                        } else if (rObj != null && rObj.getCodigo() == 2) {

                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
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
        });

        thread.start();
    }

    /**
     * Inflates menu_pesquisa, which supplies the save action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pesquisa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up navigation closes the screen without saving.
        if (id == android.R.id.home) {
            this.finish();
        }

        if (id == R.id.action_settings) {
            return true;
        }

        // The save item starts salvar; every item is reported as handled.
        if (id == R.id.salvar) {
            salvar();
            return true;
        }

        return true;
    }

    /**
     * Removes the placeholders so they are not posted, then runs the whole save sequence on a
     * background thread behind a progress dialog. The screen finishes in every outcome.
     */
    private void salvar() {
        //Retirando o "ADICIONAR" do grupo expansive.
        for (RespostaPesquisa.Pergunta p : listPerguntas) {

            // Only the first -1 question is removed; breaking right after the removal keeps the
            // for-each from stepping over the changed list.
            if (p.getIdpergunta() == -1) {
                listPerguntas.remove(p);
                break;
            }
        }

        // The iterator's remove drops every -1 placeholder child from every alternative list.
        for (Map.Entry<Integer, List<Resposta>> rList : listRespostas.entrySet()) {
            for (Iterator<Resposta> it = rList.getValue().iterator(); it.hasNext(); ) {
                if (it.next().getIdresposta() == -1)
                    it.remove();
            }
        }

        // Not cancelable, so the user cannot act on the form while the posts run.
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Salvando pesquisa ...", true);
        ringProgressDialog.setCancelable(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson;

                    // The survey is posted first; idPesquisa is 0 for a new survey, otherwise the
                    // id being edited.
                    String retornoPesquisa = Conexao.post(getResources().getString(R.string.urlSaveSearch)
                            + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "filial")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + Util.encodeMessage(edTitulo.getText().toString())
                            + "/" + Util.encodeMessage(edTexto.getText().toString())
                            + "/" + idPesquisa);

                    if (retornoPesquisa != null && !retornoPesquisa.equals("")) {

                        // The response is first read as RespostaSaveSearch. If that fails it is
                        // read again as RetornoObjString, only to catch code 2 and redirect to
                        // login. If neither works, saveSearch stays null and the save counts as
                        // failed.
                        RespostaSaveSearch saveSearch = null;
                        try {
                            gson = new Gson();
                            JsonElement json = new JsonParser().parse(retornoPesquisa).getAsJsonObject();
                            saveSearch = gson.fromJson(json, RespostaSaveSearch.class);
                        } catch (Exception e) {
                            gson = new Gson();
                            JsonElement json = new JsonParser().parse(retornoPesquisa).getAsJsonObject();
                            final RetornoObjString rObj = gson.fromJson(json, RetornoObjString.class);

                            if (rObj != null && rObj.getCodigo() == 2) {

                                CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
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

                        // Questions are sent only after the survey is accepted, each one tied to
                        // the survey id the server returned.
                        if (saveSearch != null && saveSearch.getCodigo() == 0) {

                            for (RespostaPesquisa.Pergunta pergunta : listPerguntas) {

                                // The last segment is 0 for a new survey or a new question,
                                // otherwise the existing question id. For example, editing a
                                // survey with loaded question 12 sends 12, while a question added
                                // now (local id -2) sends 0.
                                String retornoPergunta = Conexao.post(getResources().getString(R.string.urlSaveQuestion)
                                        + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                                        + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                                        + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                                        + "/" + Util.encodeMessage(pergunta.getPergunta())
                                        + "/" + saveSearch.getObjeto().getIdpesquisa()
                                        + "/" + (idPesquisa == 0 ? 0 : (pergunta.isNovo()) ? 0 : pergunta.getIdpergunta()));


                                // An empty response to a question post is skipped without clearing
                                // salvoOk.
                                if (retornoPergunta != null && !retornoPergunta.equals("")) {
                                    gson = new Gson();
                                    JsonElement json = new JsonParser().parse(retornoPergunta).getAsJsonObject();
                                    RespostaSaveQuestion saveQuestion = gson.fromJson(json, RespostaSaveQuestion.class);

                                    if (saveQuestion != null && saveQuestion.getCodigo() == 0) {

                                        // Alternatives are looked up by the local question id,
                                        // which is negative for new questions, but each one is
                                        // posted with the id the server returned for that
                                        // question.
                                        for (Resposta resposta : listRespostas.get(pergunta.getIdpergunta())) {

                                            String retornoResposta = Conexao.post(getResources().getString(R.string.urlSaveAnswer)
                                                    + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                                                    + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                                                    + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                                                    + "/" + Util.encodeMessage(resposta.getResposta())
                                                    + "/" + saveQuestion.getObjeto().getIdpergunta()
                                                    + "/" + (idPesquisa == 0 ? 0 : (resposta.isNovo()) ? 0 : resposta.getIdresposta()));

                                            if (retornoResposta != null && !retornoResposta.equals("")) {
                                                gson = new Gson();
                                                json = new JsonParser().parse(retornoResposta).getAsJsonObject();
                                                RespostaSaveAnswer saveAnswer = gson.fromJson(json, RespostaSaveAnswer.class);

                                                // A failed alternative clears salvoOk, but the loop
                                                // continues with the remaining ones. A failed
                                                // question skips all of its alternatives.
                                                if (saveAnswer == null || saveAnswer.getCodigo() != 0) {
                                                    salvoOk = false;
                                                }
                                            }
                                        }

                                    } else {
                                        salvoOk = false;
                                    }
                                }

                            }

                            // The push text uses the first two words of the stored name when it
                            // has more than one, e.g. "X Y Z" gives "Novo Post de X Y: ", and
                            // "Novo Post: " otherwise.
                            if (switchCompat.isChecked()) {
                                String nome = Util.getPreferencia(getApplicationContext(), "nome");
                                if (nome != null && !nome.equals("") && nome.split(" ").length > 1) {
                                    nome = "Novo Post de " + nome.split(" ")[0] + " " + nome.split(" ")[1] + ": ";
                                }else{
                                    nome = "Novo Post: ";
                                }
                                // enviarPush starts its own thread, so this thread goes on to the
                                // result message without waiting for it.
                                enviarPush(nome + Util.encodeMessage(edTitulo.getText().toString())+" - " + Util.encodeMessage(edTexto.getText().toString()));
                            }
                        } else {
                            salvoOk = false;
                        }
                        // Success or failure, the dialog is dismissed, the result is shown and the
                        // screen finishes.
                        CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ringProgressDialog.dismiss();
                                Snackbar.make(view, salvoOk ? "Pesquisa Salva." : "Erro ao salvar pesquisa.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                finish();
                            }
                        });

                    } else {
                        // A null or empty survey response is reported as a failed save.
                        CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ringProgressDialog.dismiss();
                                Snackbar.make(view, "Erro ao salvar pesquisa.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception in the sequence, including a JSON parse failure on a question
                    // or alternative response, ends with the error message and finishes the
                    // screen.
                    CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ringProgressDialog.dismiss();
                            Snackbar.make(view, "Erro ao salvar pesquisa.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            finish();
                        }
                    });
                }


            }
        });

        thread.start();

    }

    /**
     * Posts the push message on a background thread. Code 0 does nothing visible, code 2 shows the
     * server's message and redirects to login, and an exception shows a short error toast.
     */
    private void enviarPush(final String msg) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // URLEncoder writes spaces as "+", which is not a space inside a path segment,
                    // so each "+" is replaced with %20.
                    String retorno = Conexao.post(getResources().getString(R.string.urlSendPush)
                            + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + URLEncoder.encode(msg,"UTF-8").replace("+","%20"));

                    if (retorno != null && !retorno.equals("")) {
                        Gson gson = new Gson();
                        JsonElement json = new JsonParser().parse(retorno).getAsJsonObject();
                        final RetornoObjString rObj = gson.fromJson(json, RetornoObjString.class);

                        if (rObj != null && rObj.getCodigo() == 0) {
                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        } else if (rObj != null && rObj.getCodigo() == 2) {
                            CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    CadastrarPesquisaActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao enviar push", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        thread.start();

    }

    /**
     * Changes a progress dialog's message from any thread by posting the change to the UI thread.
     */
    private void setMensagemThreadUi(final ProgressDialog pd, final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                pd.setMessage(msg);
            }
        });
    }
}
