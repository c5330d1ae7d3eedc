/*
 * Loads pages of posts from the server into a list with pull-to-refresh. It also runs a footer row
 * that shows progress and works as a retry button, a panel that slides up with a tapped author's
 * contact details, a one-time dated notice dialog, and a static disk cache for thumbnails. Each
 * request URL is built from stored preferences plus feed type and page. FeedTask runs the request,
 * and its onPostExecute either replaces or appends to the static feeds list and adapter. Those
 * statics, and the static footer, spinner and activity references, are shared by the fragment, the
 * static task and the static cache methods, so onAttach and onCreateView must run before any task
 * finishes.
 */
package br.com.zenterel.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.NovoPostActivity;
import br.com.zenterel.activitys.NovoPostCarronaAmigaActivity;
import br.com.zenterel.activitys.NovoPostGaleriaActivity;
import br.com.zenterel.activitys.PublicacaoActivity;
import br.com.zenterel.adapters.FeedAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.ContatoVOObj;
import br.com.zenterel.modelo.DadosLogin;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.RespostaPostNovo;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.DiskLruCache;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * FeedFragment: - Classe responsável por gerenciar o FEED
 * - Faz a requisição dos Posts no servidor
 * - Trata a resposta do servidor em lista
 * - Instancia algumas tasks
 * - Que chama a classe FeedAdapter que trata o layout de cada view do feed
 */

public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FeedAdapter.AdapterCallback, NovoPostActivity.NovoPostCallback, NovoPostGaleriaActivity.NovoPostCallback
        , NovoPostCarronaAmigaActivity.NovoPostCallback, PublicacaoActivity.ListPostCallback {
    private ListView listView;
    /**
     * Shared with FeedTask: a fresh list is built for every first-page load, and later pages are
     * appended to it.
     */
    public static List<Post> feeds;
    /**
     * Null means nothing is on screen yet; onCreateView clears it so the next successful load
     * builds a new adapter instead of appending.
     */
    public static FeedAdapter adapter;
    /**
     * Page to ask for next; 1 makes FeedTask replace the list, any other value makes it append, so
     * callers set it before starting a load.
     */
    public static int numPage = 1;
    /**
     * Feed type of the last request, where -1 means no type and is sent as 0; the footer retry in
     * FeedTask reads it to repeat the same request.
     */
    public static int tipoFeed = 0;
    /**
     * Static so the static FeedTask can show it while loading, hide it on success and turn it into
     * a retry prompt on failure.
     */
    public static View footerview;
    private View view;
    /**
     * Static so FeedTask can stop the spinner when a load ends, whichever way it ends.
     */
    private static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set in onAttach and used from worker threads and FeedTask, where getActivity() may already
     * return null.
     */
    private static Activity mActivity;
    private RelativeLayout rrProfile;
    private CircleImageView imgFotoProfile;
    private TextView tvNomeProfile, tvTelefoneProfile, tvEmailProfile, tvCargoProfile;
    private ImageView imgFecharProfile;
    private String nome, tel, email;
    private Button btnAdicionarContato;
    private Bitmap bFotoUser;
    /**
     * FAB visibility saved when the profile panel opens, so closing the panel restores it instead
     * of forcing it visible.
     */
    private int visibilidadeFab;
    private ContatoVOObj contatoVO;
    private DadosLogin dadosLogin;
    /**
     * Null until InitDiskCacheTask opens it; every read and write goes through mDiskCacheLock.
     */
    private static DiskLruCache mDiskLruCache;
    private static Object mDiskCacheLock = new Object();
    /**
     * getBitmapFromDiskCache waits on the lock while this is true; the init task sets it false and
     * wakes waiters when it finishes.
     */
    private static boolean mDiskCacheStarting = false;
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes, i.e. 100 MiB for the thumbnail cache.
     */
    private static final Long DISK_CACHE_SIZE = (long) 1024 * 1024 * 100;
    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cache is opened on a background task each time the view is requested; until it is
        // open, adds are skipped and reads return null.
        File cacheDir = getDiskCacheDir(getActivity(), DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);

        // Clearing the adapter and page makes the next FeedTask result build a new list and
        // adapter rather than append to a stale one.
        adapter = null;
        numPage = 1;
        //Inflate footerview for loadmore.
        footerview = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.footer_view, null);
        // These activities hold a single static callback each, so the most recent fragment to run
        // this line is the one told about new posts or a chosen post type.
        NovoPostActivity.mNovoPostCallback = this;
        NovoPostGaleriaActivity.mNovoPostCallback = this;
        NovoPostCarronaAmigaActivity.mNovoPostCallback = this;
        PublicacaoActivity.mListPostCallback = this;
        // The inflated root is kept in a field and reused, so the list, panel and listeners are
        // set up only once per fragment instance.
        if (view == null) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.feed, container, false);

            rrProfile = (RelativeLayout) view.findViewById(R.id.rrProfile);
            imgFotoProfile = (CircleImageView) view.findViewById(R.id.imgFotoNovoUsuario);
            tvNomeProfile = (TextView) view.findViewById(R.id.tvNomeProfile);
            tvTelefoneProfile = (TextView) view.findViewById(R.id.tvTelefoneProfile);
            tvEmailProfile = (TextView) view.findViewById(R.id.tvEmailProfile);
            tvCargoProfile = (TextView) view.findViewById(R.id.tvCargoProfile);
            btnAdicionarContato = (Button) view.findViewById(R.id.btnAdicionarContato);
            imgFecharProfile = (ImageView) view.findViewById(R.id.imgFecharProfile);

            // The profile panel stays hidden until onMethodCallback opens it for a tapped author.
            rrProfile.setVisibility(View.GONE);

            imgFecharProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Restores the FAB, then slides the panel down by its own height over 500 ms.
                    ContainerActivity.fab.setVisibility(visibilidadeFab);
                    rrProfile.animate().translationXBy(0).translationY(rrProfile.getHeight()).setDuration(500).start();
                    // Hiding waits 800 ms, longer than the 500 ms animation, so the panel becomes
                    // GONE only after it has slid away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rrProfile.setVisibility(View.GONE);
                        }
                    }, 800);
                }
            });

            btnAdicionarContato.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system insert-contact screen filled with the name, phone and email
                    // loaded for the last tapped author, with the photo sent as an extra data row.
                    Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Util.bitmapToByteArray(bFotoUser));
                    data.add(row);
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, nome)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, tel)
                            .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                            .putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                    startActivity(contactIntent);
                }
            });

            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);

            listView = (ListView) view.findViewById(R.id.listView);
            // The footer is added before any adapter is set, which older Android versions require
            // for ListView footers.
            listView.addFooterView(footerview);
            // Posting defers the first load until the layout is attached, so the refresh spinner
            // actually appears before init() runs.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    init();
                }
            });
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fragment created without arguments (the default feed) asks for the notice, and
        // onCreate runs once per instance, so reopening the view does not repeat it.
        if (getArguments() == null) {
            showMensagemDia();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Método que controla a lógica da aplicação
     */
    private void init() {
        // The feed type comes from the argument stored under the key "-1", defaulting to -1, which
        // the URL sends as 0.
        swipeRefreshLayout.setRefreshing(true);
        int tipo_feed = -1;
        if (getArguments() != null) {
            tipo_feed = getArguments().getInt("-1");
        }
        tipoFeed = tipo_feed;
        Conexao con = new Conexao();
        if (con.verificaConexao(getActivity().getApplicationContext())) {
            // A full reload always starts from page 1, so FeedTask replaces the list instead of
            // appending.
            numPage = 1;
            FeedTask task = new FeedTask(getActivity().getApplicationContext(), listView, view, this);
            // URL segments are base/user/branch/registration/encoded old password/type/page; for
            // type -1 on page 1 it ends in "/0/1".
            task.execute(getResources().getString(R.string.urlFindFeed)+"/"+Util.getPreferencia(getActivity(), "UsuarioLogado")+"/"+Util.getPreferencia(getActivity(), "filial")+"/"+Util.getPreferencia(getActivity(), "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(getActivity(), "senhaantiga"))+"/"+(tipo_feed == -1 ? 0 : tipo_feed)+"/"+numPage);
        } else {
            Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Unlike init(), this overload keeps the current numPage, so callers that want a given page
     * set it first.
     */
    public void init(int tppost, boolean isProressRefresh) {
        // Page loads pass false so only the footer shows progress and the swipe spinner stays
        // still.
        if (isProressRefresh) {
            swipeRefreshLayout.setRefreshing(true);
        }
        tipoFeed = tppost;
        Conexao con = new Conexao();
        if (con.verificaConexao(getActivity().getApplicationContext())) {
            FeedTask task = new FeedTask(getActivity().getApplicationContext(), listView, view, this);
            task.execute(getResources().getString(R.string.urlFindFeed)+"/"+Util.getPreferencia(getActivity(), "UsuarioLogado")+"/"+Util.getPreferencia(getActivity(), "filial")+"/"+Util.getPreferencia(getActivity(), "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(getActivity(), "senhaantiga"))+"/"+(tppost == -1 ? 0 : tppost)+"/"+numPage);
        } else {
            Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onNextPosts(int tppost, int page) {
        // Stores the requested page and loads it without the swipe spinner; with page > 1 FeedTask
        // appends the result.
        numPage = page;
        init(tppost, false);
    }

    /**
     * Requests the feed endpoint with a fixed last segment "11" and no page, on a plain thread so
     * the network call stays off the UI thread.
     */
    private void showMensagemDia(){
        Conexao con = new Conexao();
        if (con.verificaConexao(getActivity().getApplicationContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String retorno = Conexao.post(getResources().getString(R.string.urlFindFeed)+"/" + Util.getPreferencia(getActivity(), "UsuarioLogado") + "/" + Util.getPreferencia(getActivity(), "filial")
                                + "/" + Util.getPreferencia(getActivity(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getActivity(), "senhaantiga")) + "/11");
                        // An empty or null reply ends quietly; a non-object or malformed reply
                        // throws and lands in the outer catch.
                        if (retorno != null && !retorno.equals("")) {
                            Gson gson = new Gson();
                            JsonParser parser = new JsonParser();
                            JsonElement element = parser.parse(retorno).getAsJsonObject();
                            final RespostaPostNovo respostaPostNovo = gson.fromJson(element, RespostaPostNovo.class);
                            if (respostaPostNovo != null && respostaPostNovo.getCodigo() == 0) {
                                // Today and both item dates go through the same pattern, so the
                                // time of day is dropped and the check is inclusive; if the first
                                // item's start and end dates are both today, neither test fails
                                // and the dialog is shown.
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                                // Only the first item counts: the dialog needs code 0, at least
                                // one item, and today no earlier than its dtentrada and no later
                                // than its dtfim.
                                if (respostaPostNovo.getObjeto() != null && respostaPostNovo.getObjeto().length > 0
                                        && !sdf.parse(sdf.format(new Date())).before(sdf.parse(respostaPostNovo.getObjeto()[0].getDtentrada()))
                                        && !sdf.parse(sdf.format(new Date())).after(sdf.parse(respostaPostNovo.getObjeto()[0].getDtfim()))) {
                                    // Dialogs must be built on the UI thread, so the result is
                                    // handed back there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                // Not cancelable, so only the OK button closes it.
                                                builder.setCancelable(false);
                                                builder.setTitle(Util.decodeMessage(respostaPostNovo.getObjeto()[0].getTitulo()));
                                                builder.setMessage(Util.decodeMessage(respostaPostNovo.getObjeto()[0].getTexto()));
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                Dialog alert = builder.create();
                                                alert.show();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Uses mActivity because getActivity() may be null by the time this thread
                        // fails; any parse or network error shows the snackbar.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(mActivity.findViewById(android.R.id.content), "Erro ao carregar mensagem do dia", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Without a connection the notice is skipped for this fragment instance; onCreate will
            // not ask again.
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * método onrefresh do SwipeRefreshLayout
     * pegar os dados atualizados ao atualizar o feed
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from page 1 with the current arguments.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the shared list when the fragment comes back into view.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onMethodCallback(final int idUsuario, final Bitmap bFotoUser, String nome) {
        // Taps while the panel is already open are ignored, so the animation and the contact
        // request are not restarted.
        if (rrProfile.getVisibility() != View.VISIBLE) {
            visibilidadeFab = ContainerActivity.fab.getVisibility();
            ContainerActivity.fab.setVisibility(View.GONE);
            // Places the panel at y = 1500 px, off the bottom, then animates its translation back
            // to 0, its laid-out position.
            rrProfile.setY(1500);
            rrProfile.setVisibility(View.VISIBLE);
            rrProfile.animate().translationY(0).setDuration(500).start();

            // Photo and name are kept for the add-contact button; a null photo shows the default
            // profile icon.
            this.bFotoUser = bFotoUser;
            if (bFotoUser != null) {
                imgFotoProfile.setImageBitmap(bFotoUser);
            } else {
                imgFotoProfile.setImageResource(R.drawable.icon_profile_photo);
            }
            this.nome = nome;
            tvNomeProfile.setText(nome);

            // The contact details come from the server on a worker thread; the URL ends in
            // "Contato/" followed by the user id.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String retorno = Conexao.post(getActivity().getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(getActivity(), "UsuarioLogado")
                                + "/" + Util.getPreferencia(getActivity(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getActivity(), "senhaantiga")) + "/" + "Contato/" + idUsuario);
                        if (retorno != null) {
                            try {
                                Gson gson = new Gson();
                                JsonParser parser = new JsonParser();
                                JsonElement element = parser.parse(retorno).getAsJsonObject();
                                contatoVO = gson.fromJson(element, ContatoVOObj.class);
                            } catch (Exception e) {
                                // When the reply is not a contact, it is read as a status object;
                                // code 2 shows its message and sends the user to login, finishing
                                // the activity.
                                final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                                if (rObj != null) {
                                    if (rObj.getCodigo() == 2) {//token expirou
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity().getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragAct.class);
                                        // The login screen becomes a new task so the finished
                                        // activity is not left beneath it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mActivity.runOnUiThread(new Runnable() { // the fragment may be gone (another feed chosen)
                        @Override
                        public void run() {
                            try {
                                // The mobile number is preferred, with the fixed line as fallback;
                                // missing values show "Não Informado", and any exception leaves
                                // the fields unchanged.
                                tel = contatoVO.getObjeto().getCel();
                                if (tel == null) {
                                    tel = contatoVO.getObjeto().getTelfixo();
                                }
                                email = contatoVO.getObjeto().getEmail();
                                String cargo = contatoVO.getObjeto().getNomeCargo();


                                tvTelefoneProfile.setText(tel == null ? "Não Informado" : tel);
                                tvEmailProfile.setText(email == null ? "Não Informado" : email);
                                tvCargoProfile.setText(cargo == null ? "Não Informado" : cargo);
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onSessionExpire(String msg) {
        // Shows the server message, opens login and finishes the host activity so the feed cannot
        // be used with an expired session.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LoginFragAct.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onNovoPostCallback(Post post) {
        // A new post reloads the feed from page 1 rather than inserting the given post into the
        // list.
        init();
    }

    @Override
    public void onListPostCallback(int idTpPost) {
        // Closes the navigation drawer, then loads the chosen post type with the spinner shown.
        ContainerActivity.drawer.closeDrawer(GravityCompat.START);
        init(idTpPost, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            default:
                break;
        }
    }

    //Clase asíncrona para preencher o feed
    private static class FeedTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the context, list, view and fragment passed in; everything else it reads is the
         * fragment's static state, so a finishing task acts on whatever list and footer are
         * current.
         */
        Context context;
        private ListView listView;
        private View view;
        private FeedFragment fragment;

        public FeedTask(Context context, ListView listView, View view, FeedFragment fragment) {
            this.context = context;
            this.listView = listView;
            this.view = view;
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The footer stays visible for the whole load and is hidden again only on success.
            footerview.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                // A network exception becomes a null result, which onPostExecute treats as a
                // failed load.
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            if (retorno != null) {
                // Null from montaFeed means the reply could not be read or the session expired,
                // and the list is left as it was.
                List<Post> feedsAux = montaFeed(retorno);
                // a first page (a new feed, a refresh) takes the place of the list on screen
                if (feedsAux != null && (adapter == null || numPage == 1)) {
                    feeds = new ArrayList<>();
                    feeds.addAll(feedsAux);
                    adapter = new FeedAdapter(context, feeds, mActivity, fragment);
                    listView.setDivider(null);
                    listView.setAdapter(adapter);
                } else if (feedsAux != null) {
                    feeds.addAll(feedsAux);
                    adapter.notifyDataSetChanged();
                }

                // The click listener is set again after each successful load and uses the static
                // adapter, so it always reads the current list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        int idtppost = 0;
                        try {
                            idtppost = adapter.getItem(position).getIdtppost();
                        } catch (IndexOutOfBoundsException e) {
                            // Click on the footer: load again the page that failed (FeedAdapter already raised numPage)
                            Conexao con = new Conexao();
                            if (con.verificaConexao(context.getApplicationContext())) {
                                // Inside onItemClick, view is the clicked row (the footer), not
                                // the fragment root, so the new task and the snackbar use that
                                // row.
                                FeedTask task = new FeedTask(context.getApplicationContext(), listView, view, fragment);
                                task.execute(context.getString(R.string.urlFindFeed)+"/"+Util.getPreferencia(context, "UsuarioLogado")+"/"+Util.getPreferencia(context, "filial")+"/"+Util.getPreferencia(context, "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))+"/"+(tipoFeed == -1 ? 0 : tipoFeed)+"/"+numPage);
                            } else {
                                Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        }
                        // Only post types 3, 12, 13, 14 and 15 open a detail screen; a footer
                        // click leaves idtppost at 0 and opens nothing.
                        if (idtppost == 3 || idtppost == 12 || idtppost == 13 || idtppost == 14 || idtppost == 15) {
                            Intent intent = new Intent(context, PublicacaoActivity.class);
                            // The context is the application context, and starting an activity
                            // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("idpost", adapter.getItem(position).getIdpost());
                            context.startActivity(intent);
                        }
                    }
                });

                footerview.setVisibility(View.GONE);
            } else {
                // On failure the footer stays visible with a retry text and no progress bar, so
                // tapping it triggers the retry path above.
                footerview.setVisibility(View.VISIBLE);
                Snackbar.make(view, "Erro ao carregar Feed", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                TextView tvFooter = (TextView) footerview.findViewById(R.id.tvFooter);
                tvFooter.setText("Clique para carregar.");
                ProgressBar pbFooter = (ProgressBar) footerview.findViewById(R.id.pbFooter);
                pbFooter.setVisibility(View.INVISIBLE);
            }

            // The swipe spinner is stopped whether the load succeeded or failed.
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Returns the posts in server order, or null when the reply cannot be read as a post list;
         * a missing post array throws in the loop and is handled the same way.
         */
        private List<Post> montaFeed(String retorno) {
            List<Post> list = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(retorno).getAsJsonObject();
                RespostaPostNovo respostaPostNovo = gson.fromJson(element, RespostaPostNovo.class);

                list = new ArrayList<>();
                for (Post post : respostaPostNovo.getObjeto()) {
                    list.add(post);
                }
            } catch (Exception e) {
                RetornoObjString rObj = null;
                try {
                    rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                } catch (Exception ex) { // an answer that is not JSON (an error page)
                }
                if (rObj != null) {

                    // Code 2 toasts the server message, opens login as a new task and finishes the
                    // activity via the static reference, since this task holds no activity of its
                    // own.
                    if (rObj.getCodigo() == 2) {//token expirou
                        Toast.makeText(context, rObj.getObjeto(), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, LoginFragAct.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        mActivity.finish();
                    }
                }
                // Any failure, session expiry included, returns null so onPostExecute leaves the
                // list untouched.
                list = null;
            }
            return list;
        }
    }

    /**
     * Inner, non-static task because it needs getActivity() to open the cache.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            // Opening under the lock makes concurrent add and get calls wait until mDiskLruCache
            // is assigned.
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    mDiskLruCache = DiskLruCache.openCache(getActivity(), cacheDir, DISK_CACHE_SIZE);
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (Exception e) {
                    // If opening fails the cache stays null, so adds are skipped and reads return
                    // null.
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    // Adds a bitmap to the disk cache.
    public static void addBitmapToCache(String data, Bitmap bitmap) throws IOException {
        // Writes are dropped silently while the cache is not open.
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                mDiskLruCache.put(data, bitmap);
            }
        }
    }

    /**
     * Returns null when the cache is not open, has no entry, or the read throws.
     */
    public static Bitmap getBitmapFromDiskCache(String data) {
        synchronized (mDiskCacheLock) {
            // Wait while disk cache is started from background thread
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mDiskLruCache != null) {
                try {
                    return mDiskLruCache.get(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    // Creates a unique subdirectory of the designated app cache directory. Tries to use external
    // but if not mounted, falls back on internal storage.
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Util.isExternalStorageRemovable() ?
                        Util.getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

        // For "thumbnails" this gives the chosen cache path plus "/thumbnails"; the directory is
        // not created here.
        return new File(cachePath + File.separator + uniqueName);
    }

}
