/*
 * Lists the videos of a YouTube playlist whose URL comes from the server. initVideo first uses
 * cached data: it reads the JSON saved under VIDEOSURL, takes the playlist id after "list=", shows
 * the cached video list and calls atualizar. A worker thread then fetches the current playlist
 * record and saves it under VIDEOSURL, and on the UI thread reloads the list when the id differs
 * from the one stored under VIDEOSPLAYLISTURL. atualizar runs GetYouTubePlaylistVideosTask, which
 * reports back to responsePlaylistVideosHandler, and that handler rebinds the list. PLAYLISTID,
 * rpl and atualizado are written on the worker thread and read in Runnables it posts to the UI
 * thread.
 */
package br.com.zenterel.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.ListVideosAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.RespostaFindPlayList;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.modelo.RetornoVideoVo;
import br.com.zenterel.modelo.VideoVO;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.GetYouTubePlaylistVideosTask;
import br.com.zenterel.utils.Util;
import br.com.zenterel.utils.YoutubeFullActivity;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.List;

public class VideosActivity extends AppCompatActivity {


    private List<VideoVO> listVideoVOs;
    private ListView listView;
    private ListVideosAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Request code passed to the YouTube service's recovery dialog.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private Toolbar toolbar;
    private RespostaFindPlayList rpl;
    private View view;

    /**
     * Starts empty and is filled from the playlist URL in initVideo before atualizar builds the
     * request with it.
     */
    public String PLAYLISTID = "";
    public String API_KEY = "YOUR_API_KEY";
    /**
     * Built when the field is initialized, from the empty playlist id; atualizar rebuilds it from
     * the urlYoutubePlaylistItems resource.
     */
    public String URL_VIDEOS_PLAYLISTITENS = ("https://www.googleapis.com/youtube/v3/playlistItems?key="
                    + API_KEY + "&playlistId=" + PLAYLISTID + "&part=snippet,id&order=date&maxResults=50");

    /**
     * Set to true when the server's playlist id equals the one stored under VIDEOSPLAYLISTURL, so
     * the UI thread skips reloading a list that is already shown.
     */
    private boolean atualizado = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos);
        view = findViewById(R.id.root_novo_post);
        //Declara o toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }
        toolbar.setBackgroundColor(Color.parseColor("#1194f6"));
        toolbar.setTitle("Vídeos");

        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(R.id.listViewTv);
        progressBar = (ProgressBar) findViewById(R.id.progressBarTv);

        initVideo();
        checkYouTubeApi();
        // Any exception here is ignored, so the screen opens whether or not the drawer is
        // reachable.
        try { //Sefor chamado pelo Menu Lateral
            ContainerActivity.drawer.closeDrawer(GravityCompat.START);
        }catch (Exception ex){

        }

    }

    /**
     * Shows cached videos at once, then checks the server for the current playlist on a worker
     * thread; a missing or malformed cache falls into the empty catch and leaves only the network
     * path.
     */
    private void initVideo() {
        try {
            String urlsalva = Util.getPreferencia(getApplication(), "VIDEOSURL");
            rpl = new Gson().fromJson(new JsonParser().parse(urlsalva).getAsJsonObject(), RespostaFindPlayList.class);
            if (rpl != null) {
                if (rpl.getObjeto() != null) {
                    if (rpl.getObjeto().getUrl() !=null && !rpl.getObjeto().getUrl().equals("")) {
                        // Takes the text after "list=", e.g. "...?list=ABC" gives "ABC"; a URL
                        // without it throws and the cached path is skipped.
                        PLAYLISTID = rpl.getObjeto().getUrl().split("list=")[1];
                        carregarPlaylistVideos(GetYouTubePlaylistVideosTask.montaList(Util.getPreferencia(getApplicationContext(), GetYouTubePlaylistVideosTask.KEY)));
                        atualizar();
                    }
                }
            }
        }catch (Exception e){
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Conexao c = new Conexao();
                    // The request path is the base URL resource followed by the stored user,
                    // matricula and the encoded old password, each separated by "/".
                    String retorno = c.post(getResources().getString(R.string.urlFindPlaylist) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/"
                            + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")));
                    if (retorno != null) {
                        try {
                            rpl = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RespostaFindPlayList.class);
                            // The raw reply is then saved under VIDEOSURL, so the next launch
                            // starts from this playlist.
                            if (rpl.getObjeto().getUrl().split("list=")[1].equals(Util.getPreferencia(getApplication(),"VIDEOSPLAYLISTURL"))){
                                atualizado = true;
                            }
                            Util.setPreferencia(getApplication(), "VIDEOSURL", retorno);
                        }catch (Exception e){
                            // If the reply is not a playlist record it is read as
                            // RetornoObjString; code 2 shows the server message, opens the login
                            // screen and finishes this activity.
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
                    }
                    // Posted even when retorno is null, in which case rpl still holds the cached
                    // record.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (rpl != null) {
                                if (rpl.getObjeto() != null) {
                                    if (rpl.getObjeto().getUrl() !=null && !rpl.getObjeto().getUrl().equals("")) {
                                        // On a changed playlist the new id is stored, the cached
                                        // list is shown again and atualizar fetches fresh items
                                        // for the new id.
                                        if (!atualizado) {
                                            PLAYLISTID = rpl.getObjeto().getUrl().split("list=")[1];
                                            Util.setPreferencia(getApplication(), "VIDEOSPLAYLISTURL", PLAYLISTID);
                                            try {
                                                carregarPlaylistVideos(GetYouTubePlaylistVideosTask.montaList(Util.getPreferencia(getApplicationContext(), GetYouTubePlaylistVideosTask.KEY)));
                                            } catch (Exception e) {

                                            }
                                            atualizar();
                                        }
                                    }
                                }
                            }

                        }
                    });
                }catch (final Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(view, "Erro ao recuperar PlayList.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Creates a new adapter on each call; tapping a row opens YoutubeFullActivity with the video
     * id under "VideoIdRemo".
     */
    private void carregarPlaylistVideos(final List<VideoVO> videos){
        try{
            adapter = new ListVideosAdapter(getApplicationContext(), videos);
            listView.setDivider(null);
            // setDivider(null) resets the divider height to 0, so the height is set afterwards to
            // keep a 50-pixel gap between rows.
            listView.setDividerHeight(50);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VideoVO v = adapter.getItem(position);
                    Intent intent = new Intent(getApplicationContext(), YoutubeFullActivity.class);
                    intent.putExtra("VideoIdRemo", v.getVdeoId());
                    startActivity(intent);
                }
            });
        }catch (Exception e){

        }

    }

    // parar carregar list videos
    Handler responsePlaylistVideosHandler = new Handler() {
        // Created on the UI thread with the no-argument constructor, so this runs on the main
        // looper; erro 0 rebinds the list, any other value shows the message, and an exception
        // leaves the progress bar visible.
        public void handleMessage(Message msg) {
            try {
                RetornoVideoVo rv = (RetornoVideoVo) msg.getData().get(GetYouTubePlaylistVideosTask.LIBRARY);
                if (rv.getErro() == 0) {
                    listVideoVOs = rv.getVideos();
                    carregarPlaylistVideos(listVideoVOs);
                } else {
                    Toast.makeText(getApplicationContext(),rv.getMensagem(), Toast.LENGTH_SHORT).show();
                }
                progressBar.setVisibility(View.GONE);
            }catch (Exception e){

            }
        };
    };

    /**
     * Runs only with a connection according to Conexao.verificaConexao; it shows the progress bar
     * and asks the task for up to 50 items of the current PLAYLISTID.
     */
    public void atualizar(){

        Conexao con = new Conexao();
        if (con.verificaConexao(getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            URL_VIDEOS_PLAYLISTITENS = (getString(R.string.urlYoutubePlaylistItems) + "?key="
                    + API_KEY + "&playlistId=" + PLAYLISTID + "&part=snippet,id&order=date&maxResults=50");
            new GetYouTubePlaylistVideosTask(getApplicationContext(), responsePlaylistVideosHandler, URL_VIDEOS_PLAYLISTITENS).execute();
        } else {
            Toast.makeText(getApplicationContext(), "SEM CONEXÃO!", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }

    }


    /**
     * A recoverable failure shows the YouTube service's own fix-up dialog; any other result that
     * is not SUCCESS only shows a toast.
     */
    private void checkYouTubeApi() {
        YouTubeInitializationResult errorReason = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getApplicationContext());
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else if (errorReason != YouTubeInitializationResult.SUCCESS) {
            Toast.makeText(getApplicationContext(), "Erro ao iniciar video", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The home arrow finishes the activity; every item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {//Botao voltar
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
