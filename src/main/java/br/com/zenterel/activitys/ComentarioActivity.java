/*
 * Shows one feed post with its comments and lets the user add, edit or delete comments through a
 * remote service. onCreate reads the post from the launching intent's extras, themes the toolbar
 * and header by post type, and starts LoadComentariosTask, which fetches and parses the list into
 * the shared `comentarios` field and binds the adapter. The send image runs SalvarComentarioTask,
 * which appends a new comment or overwrites the one picked for editing, depending on
 * `idcomentario`. Tapping a row owned by the user, or any row when SO_ADM permission passes,
 * offers edit or delete, the latter through ExcluirComentarioTask. Save and delete also adjust the
 * comment count of the post at `position` in FeedFragment.adapter, and a response code of 2 opens
 * LoginFragAct and closes this screen.
 */
package br.com.zenterel.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.ListAdapterComentario;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Comentario;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.RespostaComentario;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ComentarioActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Shared list that LoadComentariosTask fills from its background thread and that save and
     * delete later change on the UI thread; the adapter wraps this same list object, so
     * notifyDataSetChanged shows those changes.
     */
    private List<Comentario> comentarios;
    private ListAdapterComentario adapter;
    private TextView tvTopoComentario, tvPrimeiroComentario, tvTempoComentario, tvTituloPostComentario, tvTextoComentario,
            tvNomeDonoPostCom;
    private RelativeLayout rrTopoComentario, rrContainerFoto, root_comentar;
    private ImageView icTopoComentario, imgEnviarComentario, imgFotoPostComentario;
    private EditText edComentario;
    private CircleImageView imgDonoPostCom;
    private ProgressBar progressBar;
    /**
     * Opened by the send click and dismissed at the end of SalvarComentarioTask.onPostExecute.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Post taken from the extras; it is only handed to ExcluirComentarioTask.
     */
    private Post post;
    private int idpost;
    /**
     * Post type read from extra key "7"; it selects the colours, icon and titles in the switch
     * below.
     */
    private int tppost;
    /**
     * `position` is this post's index in FeedFragment.adapter and stays -1 only when the activity
     * starts with no extras; `positionComentario` is the row chosen for editing, which the save
     * task updates in place.
     */
    private int position = -1, positionComentario;
    /**
     * Zero means the next send creates a comment; a nonzero value is the id of the comment being
     * edited, set by the Editar option and reset to 0 after a successful edit.
     */
    private int idcomentario = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comentar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Default back-arrow logo; each themed case below replaces it with the type's own icon.
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The status bar colour can only be set from API 21 on, so older devices keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }

        listView = (ListView) findViewById(R.id.listView2);

        tvTopoComentario = (TextView) findViewById(R.id.tvTopoComentario);
        tvPrimeiroComentario = (TextView) findViewById(R.id.tvPrimeiroComentario);
        rrTopoComentario = (RelativeLayout) findViewById(R.id.rrTopoComentario);
        rrContainerFoto = (RelativeLayout) findViewById(R.id.rrContainerFoto);
        icTopoComentario = (ImageView) findViewById(R.id.icTopoComentario);
        edComentario = (EditText) findViewById(R.id.edComentario);

        imgEnviarComentario = (ImageView) findViewById(R.id.imgEnviarComentario);

        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        imgFotoPostComentario = (ImageView) findViewById(R.id.imgFotoPostComentario);
        tvTempoComentario = (TextView) findViewById(R.id.tvTempoComentario);
        tvTituloPostComentario = (TextView) findViewById(R.id.tvTituloPostComentario);
        tvTextoComentario= (TextView) findViewById(R.id.tvTextoComentario);
        imgDonoPostCom = (CircleImageView) findViewById(R.id.imgDonoPostCom);
        tvNomeDonoPostCom = (TextView) findViewById(R.id.tvNomeDonoPostCom);
        root_comentar = (RelativeLayout) findViewById(R.id.root_comentar);

        // Builds the save URL by joining stored preferences, the encoded comment text, the post id
        // and the current idcomentario with "/". The same idcomentario is captured by the task so
        // its onPostExecute knows whether this was an edit.
        imgEnviarComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(Util.permissao(getApplicationContext(), Util.Modulo.PADRAO, true))  {
                        ringProgressDialog = ProgressDialog.show(ComentarioActivity.this, "Aguarde ...", "Salvando comentário ...", true);
                        ringProgressDialog.setCancelable(false);
                        new SalvarComentarioTask(idcomentario).execute(getResources().getString(R.string.urlCommentPost) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                                + "/" + Util.getPreferencia(getApplicationContext(), "filial") + "/"  + Util.getPreferencia(getApplicationContext(), "matricula")
                                + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/"  + Util.encodeMessage(edComentario.getText().toString()) + "/" + idpost + "/" + idcomentario);
                    }
                } catch (Exception e) {
                }
            }
        });

        final Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Types 1 to 7 theme both the header and the toolbar; type 9 themes only the toolbar
            // and background, and any other value, including 0 when the key is absent, keeps the
            // layout defaults.
            tppost = bundle.getInt("7");

            switch (tppost) {
                case 1: tvTopoComentario.setText("Palavra do Presidente");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#9B969C"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_palavra_presidente);
                    toolbar.setBackgroundColor(Color.parseColor("#9B969C"));
                    toolbar.setLogo(R.drawable.form_ic_white_palavra_presidente);
                    toolbar.setTitle("Palavra do Presidente");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#ffeeee"));
                    break;
                case 2: tvTopoComentario.setText("Notícia");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#CB6569"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_noticias);
                    toolbar.setBackgroundColor(Color.parseColor("#CB6569"));
                    toolbar.setLogo(R.drawable.form_ic_white_noticias);
                    toolbar.setTitle("Notícias");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#ffeeee"));
                    break;
                case 3: tvTopoComentario.setText("Publicações");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#2498CD"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_publicacoes);
                    toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                    toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                    toolbar.setTitle("Publicações");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#ddeeff"));
                    break;
                case 4: tvTopoComentario.setText("Classificados");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#363137"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_classificados);
                    toolbar.setBackgroundColor(Color.parseColor("#363137"));
                    toolbar.setLogo(R.drawable.form_ic_white_classificados);
                    toolbar.setTitle("Classificados");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#cccccc"));
                    break;
                case 5: tvTopoComentario.setText("Galeria");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#66BA66"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_galeria);
                    toolbar.setBackgroundColor(Color.parseColor("#66BA66"));
                    toolbar.setLogo(R.drawable.form_ic_white_galeria);
                    toolbar.setTitle("Galeria");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#ddeedd"));
                    break;
                case 6: tvTopoComentario.setText("Carona Amiga");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#8A429B"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_carona_amiga);
                    toolbar.setBackgroundColor(Color.parseColor("#8A429B"));
                    toolbar.setLogo(R.drawable.form_ic_white_carona_amiga);
                    toolbar.setTitle("Carona Amiga");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#ddccdd"));
                    break;
                case 7: tvTopoComentario.setText("Usuário");
                    rrTopoComentario.setBackgroundColor(Color.parseColor("#9B969C"));
                    icTopoComentario.setImageResource(R.drawable.form_ic_white_contatos);
                    toolbar.setBackgroundColor(Color.parseColor("#9B969C"));
                    toolbar.setLogo(R.drawable.form_ic_white_contatos);
                    toolbar.setTitle("Usuário");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#EDEDED"));
                    break;
                case 9: toolbar.setBackgroundColor(Color.parseColor("#FF8844"));
                    toolbar.setLogo(R.drawable.form_ic_white_calendario);
                    toolbar.setTitle("Calendário");
                    setSupportActionBar(toolbar);
                    root_comentar.setBackgroundColor(Color.parseColor("#FFDDCC"));
                    break;
            }

            post = (Post) bundle.getSerializable("post");

            idpost = bundle.getInt("idpost");
            // Bundle.getInt returns 0 for a missing key, so a bundle without "positionfeed" points
            // at the first feed item.
            position = bundle.getInt("positionfeed");

            // The load runs in the background while the header below is filled from the extras.
            new LoadComentariosTask().execute(getResources().getString(R.string.urlFindCommentsByPost) +  "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                    + "/" + Util.getPreferencia(getApplicationContext(), "matricula")  + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" + idpost);
            // Expected as "title|text|time": the first two parts are decoded, the third is shown
            // as is. For "A|B|C" the title is decode("A"), the text decode("B") and the time "C".
            String tituloTexto = bundle.getString("titulo_texto");
            try {
                tvTituloPostComentario.setText(Util.decodeMessage(tituloTexto.split("\\|")[0]));
                tvTextoComentario.setText(Util.decodeMessage(tituloTexto.split("\\|")[1]));
                tvNomeDonoPostCom.setText(Util.decodeMessage(bundle.getString("nome_comentario")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            tvTempoComentario.setText(tituloTexto.split("\\|")[2]);

            // Util.FOTO is a static bitmap set before this screen opens; when it is null the image
            // and its container are both hidden so no empty frame is left.
            if(Util.FOTO != null) {
                imgFotoPostComentario.setImageBitmap(Util.FOTO);
            } else {
                imgFotoPostComentario.setVisibility(View.GONE);
                rrContainerFoto.setVisibility(View.GONE);
            }

            // Owner avatar from the static Util.FOTO_COMENTARIO; when null the layout's default
            // image stays.
            if(Util.FOTO_COMENTARIO != null) {
                imgDonoPostCom.setImageBitmap(Util.FOTO_COMENTARIO);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the comments off the UI thread, parses them into `comentarios`, then binds the list
     * and the row-tap menu on the UI thread.
     */
    private class LoadComentariosTask extends AsyncTask<String, Void, List<Comentario>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Comentario> doInBackground(String... params) {
            try {
                // the URL carries the user's password, so it is not logged
                Log.d("ZenterelTAG", "Carregando comentários");
                // A null response skips parsing and returns null, which onPostExecute treats like
                // an empty list.
                String retorno = Conexao.post(params[0]);

                if (retorno != null) {
                    // Sets the shared field as well as returning the list, so later saves and
                    // deletes work on the list the adapter shows.
                    comentarios = montaComentarios(retorno);
                    return comentarios;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final List<Comentario> comentarios) {
            super.onPostExecute(comentarios);
            // A null or empty result shows the placeholder text instead of a list and leaves the
            // adapter unset.
            if (comentarios != null && !comentarios.isEmpty()) {
                tvPrimeiroComentario.setVisibility(View.GONE);
                adapter = new ListAdapterComentario(getApplicationContext(), comentarios);
                listView.setDivider(null);
                listView.setAdapter(adapter);
            } else {
                tvPrimeiroComentario.setVisibility(View.VISIBLE);
            }
            // The tap listener is attached in both branches; it reads rows through the adapter
            // field.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                    // The stored "idusuario" preference is parsed as an int and compared with the
                    // comment owner's id; other users' rows open the menu only when the admin
                    // permission check passes.
                    if(adapter.getItem(position).getUsuario().getIdusuario() == Integer.parseInt(Util.getPreferencia(getApplicationContext(), "idusuario"))
                            || Util.permissao(getApplicationContext(), Util.Modulo.SO_ADM, true)) {
                        final CharSequence[] options = { "Editar", "Excluir", "Cancelar" };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ComentarioActivity.this);
                        builder.setTitle("Opções!");
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Branches match the option label text, so renaming a label in
                                // `options` requires changing the matching equals call.
                                if (options[item].equals("Editar")) {
                                    try {
                                        // Loads the decoded text into the input and sets
                                        // idcomentario so the next send edits this comment instead
                                        // of creating one.
                                        positionComentario = position;
                                        edComentario.setText(Util.decodeMessage(adapter.getItem(position).getDescricao()));
                                        idcomentario = adapter.getItem(position).getIdcomentario();
                                        Util.showHideKeyboard(ComentarioActivity.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (options[item].equals("Excluir")) {
                                    new AlertDialog.Builder(ComentarioActivity.this)
                                            .setTitle("Atenção")
                                            .setMessage("Deseja realmente excluir este comentario?")
                                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The delete URL ends with "/Comentario/" and the
                                                    // comment id; the row position travels with the task
                                                    // so the same row is removed on success.
                                                    new ExcluirComentarioTask(position, post).execute(getResources().getString(R.string.urlRemoveCommentsByPost) + "/"
                                                            + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "filial")
                                                            + "/" + Util.getPreferencia(getApplication(), "matricula") + "/"
                                                            + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/Comentario/" + adapter.getItem(position).getIdcomentario());
                                                }
                                            })
                                            .setNegativeButton("Não", null)
                                            .show();

                                } else if (options[item].equals("Cancelar")) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.show();
                    }
                }
            });

            progressBar.setVisibility(View.GONE);
        }

        /**
         * Parses the comment array; any failure, including a response shorter than the trimmed
         * prefix, falls to the catch, which re-reads the whole response as a status object.
         */
        private List<Comentario> montaComentarios(String retorno) {
            List<Comentario> comentarios = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // skips the first 42 characters and the last one of the response to get the array
                JsonElement jsonElement = parser.parse(retorno.substring(42, retorno.length()-1));
                JsonArray jsonArray = jsonElement.getAsJsonArray();

                comentarios = new ArrayList<>();

                for (JsonElement jsonComentario : jsonArray) {
                    comentarios.add(gson.fromJson( jsonComentario , Comentario.class));
                }

            } catch (Exception e) {
                final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                if(rObj != null) {
                    if (rObj.getCodigo() == 2) {
                        // montaComentarios runs inside doInBackground, so the toast is posted to
                        // the UI thread.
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
                // Null on failure makes onPostExecute show the placeholder.
                comentarios = null;
            }

            return comentarios;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the list whatever the request or result code.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends a new or edited comment and merges the server's reply into the shared list.
     */
    private class SalvarComentarioTask extends AsyncTask<String, Void, String> {

        /**
         * Captured at click time and shadows the activity's field, so later edits to that field
         * don't change this task's add-or-edit decision.
         */
        int idcomentario;

        public SalvarComentarioTask(int idcomentario) {
            this.idcomentario = idcomentario;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // the URL carries the user's password, so it is not logged
                Log.d("ZenterelTAG", "Salvando comentário");

                // Returns the raw response, or null when the request throws.
                return Conexao.post(params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String resposta) {
            super.onPostExecute(resposta);

            // montaRetorno returns null for a null or unparseable reply; then only the progress
            // dialog is closed.
            RespostaComentario respostaComentario = montaRetorno(resposta);

            // Code 0 is success; other codes leave the list and input untouched.
            if (respostaComentario != null && respostaComentario.getCodigo() == 0) {

                if(idcomentario == 0) {
                    if (comentarios == null) // a lista não carregou: começa com este comentário
                        comentarios = new ArrayList<>();
                    comentarios.add(respostaComentario.getObjeto());
                } else {
                    // An edit replaces only the description of the row stored in
                    // positionComentario when Editar was chosen.
                    comentarios.get(positionComentario)
                            .setDescricao(respostaComentario.getObjeto().getDescricao());
                    // the next comment sent is a new one, not another edit
                    ComentarioActivity.this.idcomentario = 0;
                }

                // The adapter is still null when the load found no comments, so the first saved
                // comment builds it here.
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new ListAdapterComentario(getApplicationContext(), comentarios);

                    listView.setDivider(null);
                    listView.setAdapter(adapter);
                }

                edComentario.setText("");
                tvPrimeiroComentario.setVisibility(View.GONE);

                Util.showHideKeyboard(ComentarioActivity.this);
                // Uses the task's own idcomentario, still nonzero after an edit, so only new
                // comments raise the feed count; for example "3" becomes "4". Skipped when the
                // screen opened without extras.
                if(idcomentario == 0 && position != -1) {
                    Post post = FeedFragment.adapter.getItem(position);
                    post.setNumeroComentario("" + (Integer.parseInt(post.getNumeroComentario()) + 1));
                }
            }

            // Closes the dialog opened by the send click on every path through this method.
            ringProgressDialog.dismiss();
        }

        /**
         * Reads the save reply as a RespostaComentario. On failure with a non-null reply it tries
         * a status object and, for code 2, shows its message and opens the login screen; this runs
         * on the UI thread, so the toast is shown directly.
         */
        private RespostaComentario montaRetorno(String retorno) {
            RespostaComentario comentario = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(retorno);
                JsonObject obj = jsonElement.getAsJsonObject();

                comentario = gson.fromJson( obj , RespostaComentario.class);
            } catch (Exception e) {
                RetornoObjString rObj = retorno == null ? null : new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                if(rObj != null) {
                    if (rObj.getCodigo() == 2) {
                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            return comentario;
        }
    }

    /**
     * Deletes one comment on the server and, on success, removes its row and lowers the feed
     * count.
     */
    private class ExcluirComentarioTask extends AsyncTask<String, Void, String> {

        /**
         * Row index captured when the delete was confirmed.
         */
        int pos;
        Post post;

        public ExcluirComentarioTask(int pos, Post post) {
            this.pos = pos;
            this.post = post;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String resp) {
            super.onPostExecute(resp);

            RetornoObjString validacao = montaRetorno(resp);

            // On code 0 the row at `pos` leaves the shared list and the feed post's count drops by
            // one, e.g. "5" becomes "4", before the list is refreshed.
            if(validacao != null && validacao.getCodigo() == 0) {
                Snackbar.make(listView, "Comentário excluído!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                comentarios.remove(pos);

                Post post = FeedFragment.adapter.getItem(position);
                post.setNumeroComentario("" + (Integer.parseInt(post.getNumeroComentario()) - 1));

                adapter.notifyDataSetChanged();
            }  else if(validacao != null && validacao.getCodigo() == 2) {
                Toast.makeText(getApplicationContext(), validacao.getObjeto(), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if(validacao != null) {
                Snackbar.make(listView, validacao.getObjeto(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Snackbar.make(listView, "Erro ao excluir comentário", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }

        /**
         * Returns null for a null or unparseable reply, which the caller reports with the fixed
         * error text.
         */
        private RetornoObjString montaRetorno(String retorno) {
            RetornoObjString validacao = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(retorno);
                JsonObject obj = jsonElement.getAsJsonObject();

                validacao = gson.fromJson( obj , RetornoObjString.class);
            } catch (Exception e) {
            }

            return validacao;
        }
    }
}
