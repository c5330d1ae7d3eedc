/*
 * Runs the app's main screen. A left navigation drawer either swaps a FeedFragment into
 * content_main or opens another activity. A right-hand admin drawer requests report data and draws
 * it as a pie chart, and also opens dialogs for registering a user, sending a push and editing the
 * message of the day. All network work runs off the UI thread, on plain threads or an AsyncTask.
 * Each request goes through Conexao.post with a URL made from a string resource plus the stored
 * login preferences as path segments; the JSON reply is parsed with Gson and the result is posted
 * back through runOnUiThread or onPostExecute. Several handlers first try a specific reply type
 * and fall back to RetornoObjString, where code 2 sends the user back to LoginFragAct. Fields
 * carry state between callbacks: tppost chooses what the floating button opens, the dialog widgets
 * and the picked bitmap feed the save methods, and values and labels carry chart rows from a
 * worker thread to loadChart.
 */
package br.com.zenterel.activitys;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.NotifyingHandler;
import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.DadosLogin;
import br.com.zenterel.modelo.Filial;
import br.com.zenterel.modelo.RespostaCargo;
import br.com.zenterel.modelo.RespostaEstatistica;
import br.com.zenterel.modelo.RespostaFilial;
import br.com.zenterel.modelo.RespostaPerfil;
import br.com.zenterel.modelo.RespostaPerfilUnico;
import br.com.zenterel.modelo.RespostaPostNovo;
import br.com.zenterel.modelo.RespostaSalvarUsuario;
import br.com.zenterel.modelo.RespostaSaveMessageDay;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.LinkedHashMapAdapter;
import br.com.zenterel.utils.Mask;
import br.com.zenterel.utils.MultipartUtility;
import br.com.zenterel.utils.Util;
import br.com.zenterel.utils.Util.Modulo;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.jboss.aerogear.android.unifiedpush.MessageHandler;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;

import static br.com.zenterel.utils.Util.FOTO_USUARIO;
import static br.com.zenterel.utils.Util.decodeMessage;
import static br.com.zenterel.utils.Util.encodeMessage;
import static br.com.zenterel.utils.Util.getPreferencia;
import static br.com.zenterel.utils.Util.getSimpleNameIdUsuarioVersao;
import static br.com.zenterel.utils.Util.permissao;
import static br.com.zenterel.utils.Util.reduzirImagem;
import static br.com.zenterel.utils.Util.setPreferencia;

/**
 * Also acts as a MessageHandler, so RegistrarManager can hand it push messages while it is
 * resumed; see onResume and onPause for when it is registered.
 */
public class ContainerActivity extends AppCompatActivity implements MessageHandler {

    /**
     * Request code shared by the camera and gallery intents. onActivityResult tells the two apart
     * by whether the result carries a data Uri, not by this code.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Photo picked for the new user. It is set in onActivityResult and read by salvarNovoUsuario;
     * while it is null, the user is saved with no photo upload.
     */
    private Bitmap bitmap;
    /**
     * Camera permission state as last checked in selectImage. Before Android M it keeps its
     * initial true, so the camera option opens at once.
     */
    private boolean granted = true;
    /**
     * True during the two seconds after a first back press; a second press inside that window
     * finishes the activity.
     */
    private boolean mExitOnBackPress;
    private PieChart pieChart;
    /**
     * Widgets of the new-user and message-of-the-day dialogs. They are reassigned every time a
     * dialog is inflated, so validation and saving always read the dialog opened most recently.
     */
    private Spinner spPerfil, spCargo, spFilial;
    private EditText edLogin, edSenha, edNome, edCpf, edEmail, ed_titulo_msg, ed_texto_msg, ed_data_inicio_msg, ed_data_msg;
    CircleImageView imgFotoNovoUsuario;
    NavigationView navigationViewRigth;
    private int idCargo = 0, idFilial = 0, idPerfil = 0;
    private String deCargo, deFilial, dePerfil;
    /**
     * Each flag becomes true once the user picks a non-placeholder entry in the matching spinner;
     * validarCampos refuses to save until all three are true.
     */
    private boolean isCargoAlterado = false, isFilialAlterada = false, isPerfilAlterado = false;
    private TextView tvNomeMenu, tvEmailMenu;
    private CircleImageView profile_image;
    private ProgressBar progressBar;
    private FragmentManager fragmentManager;
    /**
     * Chooses which endpoint the week, month and year buttons and tvAtivPerfil call: false after
     * the Cadastros tab, true after the Usuarios tab.
     */
    boolean isFiltroUsuario = false;
    /**
     * Post id of the message of the day being edited; 0 means a new message. It is reset when the
     * dialog opens and set when Editar loads the active message.
     */
    private int ideditarmensagem = 0;

    /**
     * Chart rows filled by getEstatistica's worker thread and handed to loadChart on the UI
     * thread; position i in values pairs with position i in labels.
     */
    List<Float> values = new ArrayList();
    List<String> labels = new ArrayList();

    /**
     * Feed number of the last drawer choice. The floating button reads it to pick the post screen
     * and passes it on under the extra key "7".
     */
    public static int tppost = 0;
    /**
     * These are static, so they hold the views of the most recently created instance and other
     * code can reach them without a reference to the activity.
     */
    public static Toolbar toolbar;
    public static DrawerLayout drawer;
    public static FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fragmentManager = getFragmentManager();

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationViewRigth = (NavigationView) findViewById(R.id.nav_view_rigth);
        // Users without the SO_ADM module get the right-hand admin drawer locked closed, so it
        // cannot be swiped open; onCreateOptionsMenu hides the menu item that would open it.
        if (!permissao(getApplicationContext(), Modulo.SO_ADM, false)){
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,navigationViewRigth);
            if (mMenu != null){
                MenuItem item = mMenu.findItem(R.id.adm);
                if (item != null){
                    item.setVisible(false);
                    invalidateOptionsMenu();
                }
            }
        }
        // The profile photo, its progress bar and the name and email views live in the left
        // drawer's header, the header view at index 0.
        profile_image = (CircleImageView) navigationView.getHeaderView(0).findViewById(R.id.profile_image);
        progressBar = (ProgressBar) navigationView.getHeaderView(0).findViewById(R.id.pbFoto);
        tvNomeMenu = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvNomeMenu);
        tvEmailMenu = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvEmailMenu);

        pieChart = (PieChart) findViewById(R.id.chart);
        pieChart.setNoDataText("");
        pieChart.setNoDataTextDescription("Selecione o período");

        // initMenu needs the header views found above and initAdm needs the admin panel views, so
        // both must run after setContentView and these lookups.
        initMenu();
        initAdm();

        if (profile_image != null) {
            profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        ImageView imgConfig = (ImageView) findViewById(R.id.imgConfig);
        if (imgConfig != null) {
            imgConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The settings screen opens only when the user holds the PADRAO module.
                    if (permissao(getApplicationContext(), Modulo.PADRAO, true)) {
                        Intent intent = new Intent(getApplicationContext(), AlterarDadosActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        ImageView imgSair = (ImageView) findViewById(R.id.imgSair);
        if (imgSair != null) {
            imgSair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout starts the login screen as a new task and finishes this activity.
                    Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The screen depends on the last drawer choice: 5 opens
                    // NovoPostGaleriaActivity, 6 NovoPostCarronaAmigaActivity, 8
                    // CalendarioActivity, and any other value (0 to 4 included) NovoPostActivity.
                    // Each receives tppost under the key "7".
                    switch (tppost) {

                        case 5:
                            Intent intent5 = new Intent(getApplicationContext(), NovoPostGaleriaActivity.class);
                            intent5.putExtra("7", tppost);
                            startActivity(intent5);
                            break;
                        case 6:
                            Intent intent6 = new Intent(getApplicationContext(), NovoPostCarronaAmigaActivity.class);
                            intent6.putExtra("7", tppost);
                            startActivity(intent6);
                            break;
                        case 8:
                            Intent intent8 = new Intent(getApplicationContext(), CalendarioActivity.class);
                            intent8.putExtra("7", tppost);
                            startActivity(intent8);
                            break;
                        default:
                            Intent intent = new Intent(getApplicationContext(), NovoPostActivity.class);
                            intent.putExtra("7", tppost);
                            startActivity(intent);
                            break;
                    }
                }
            });
        }

        // The starting visibility follows the general feed's rule: the button shows only for users
        // with PADRAO.
        if (permissao(getApplicationContext(), Modulo.PADRAO, false)) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        // The toggle ties the toolbar's drawer icon to the left drawer, and syncState draws that
        // icon for the drawer's current open or closed state.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Botao Geral
        ImageView imgFeedGeral = (ImageView) findViewById(R.id.imgFeedGeral);
        if (imgFeedGeral != null) {
            imgFeedGeral.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each feed button follows this pattern: set tppost to the feed number, put a
                    // new FeedFragment in content_main, close the left drawer, tint the floating
                    // button and show it only when the user holds the module that feed requires.
                    // Feed 0 requires PADRAO.
                    tppost = 0;
                    FeedFragment feedFragment = new FeedFragment();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_palavra_do_presidente;
                    int feed = 0;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e9e7e7")));
                    if (permissao(getApplicationContext(), Modulo.PADRAO, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Botao Palavra Presidente
        RelativeLayout btnPalavraPresidente = (RelativeLayout) findViewById(R.id.btnPalavraPresidente);
        if (btnPalavraPresidente != null) {
            btnPalavraPresidente.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Feed 1 requires SO_ADM for the floating button, so users without it can open
                    // the feed but get no button to the post screen.
                    tppost = 1;
                    FeedFragment feedFragment = new FeedFragment();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_palavra_do_presidente;
                    int feed = 1;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9B969C")));
                    if (permissao(getApplicationContext(), Modulo.SO_ADM, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Noticia
        RelativeLayout btnNoticias = (RelativeLayout) findViewById(R.id.btnNoticias);
        if (btnNoticias != null) {
            btnNoticias.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Feed 2 also requires SO_ADM for the floating button.
                    tppost = 2;
                    FeedFragment feedFragment = new FeedFragment();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_noticia;
                    int feed = 2;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CB6569")));
                    if (permissao(getApplicationContext(), Modulo.SO_ADM, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Contatos
        RelativeLayout btnContatos = (RelativeLayout) findViewById(R.id.btnContatos);
        if (btnContatos != null) {
            btnContatos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The contacts screen opens only with PADRAO; unlike the feed buttons this one
                    // leaves tppost unchanged.
                    if (permissao(getApplicationContext(), Modulo.PADRAO, true)) {
                        Intent intent = new Intent(getApplicationContext(), ContatoActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // Publicações
        RelativeLayout btnPublicacoes = (RelativeLayout) findViewById(R.id.btnPublicacoes);
        if (btnPublicacoes != null) {
            btnPublicacoes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sets tppost to 3 and puts FeedFragment's static adapter back to null and its
                    // page counter to 1 before starting PublicacaoActivity as a new task.
                    tppost = 3;
                    FeedFragment.adapter = null;
                    FeedFragment.numPage = 1;
                    Intent intent = new Intent(getApplicationContext(), PublicacaoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        // Galeria
        RelativeLayout btnGaleria = (RelativeLayout) findViewById(R.id.btnGaleria);
        if (btnGaleria != null) {
            btnGaleria.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Feed 5 requires SO_ADM; with tppost at 5 the floating button opens
                    // NovoPostGaleriaActivity.
                    tppost = 5;
                    FeedFragment feedFragment = new FeedFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_galeria;
                    int feed = 5;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#66BA66")));
                    if (permissao(getApplicationContext(), Modulo.SO_ADM, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Carona Amiga
        RelativeLayout btnCaronaAmiga = (RelativeLayout) findViewById(R.id.btnCaronaAmiga);
        if (btnCaronaAmiga != null) {
            btnCaronaAmiga.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Feed 6 requires only PADRAO; with tppost at 6 the floating button opens
                    // NovoPostCarronaAmigaActivity.
                    tppost = 6;
                    FeedFragment feedFragment = new FeedFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_carona_amiga;
                    int feed = 6;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#8A429B")));

                    if (permissao(getApplicationContext(), Modulo.PADRAO, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        // RH Online
        RelativeLayout btnRhOnline = (RelativeLayout) findViewById(R.id.btnRhOnline);
        if (btnRhOnline != null) {
            btnRhOnline.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "http://203.0.113.10:4415/rhonline/";
                    // Opens the fixed RH Online address in whichever app handles ACTION_VIEW for
                    // it.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        // Pesquisa
        RelativeLayout btnPesquisa = (RelativeLayout) findViewById(R.id.btnPesquisa);
        if (btnPesquisa != null) {
            btnPesquisa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), PesquisaActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Calendario
        RelativeLayout btnCalendario = (RelativeLayout) findViewById(R.id.btnCalendario);
        if (btnCalendario != null) {
            btnCalendario.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // tppost becomes 8 here as well, so a later tap on the floating button also
                    // opens CalendarioActivity.
                    tppost = 8;
                    Intent intent = new Intent(getApplicationContext(), CalendarioActivity.class);
                    intent.putExtra("7", tppost);
                    startActivity(intent);
                }
            });
        }

        RelativeLayout btnClassificacao = (RelativeLayout) findViewById(R.id.btnClassificacao);
        if (btnClassificacao != null) {
            btnClassificacao.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Feed 4 requires only PADRAO and falls into the floating button's default
                    // case, NovoPostActivity.
                    tppost = 4;
                    FeedFragment feedFragment = new FeedFragment();
                    Bundle bundle = new Bundle();
                    int icone = R.drawable.icon_classificados;
                    int feed = 4;
                    bundle.putInt("-1", icone);
                    bundle.putInt("-1", feed);
                    feedFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_main, feedFragment);
                    fragmentTransaction.commit();
                    drawer.closeDrawer(GravityCompat.START);
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#363137")));
                    if (permissao(getApplicationContext(), Modulo.PADRAO, false)) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }

        RelativeLayout btnVideos = (RelativeLayout) findViewById(R.id.btnVideos);
        if (btnVideos != null) {
            btnVideos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), VideosActivity.class);
                    startActivity(intent);
                }
            });
        }

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Reloads the drawer header when the activity comes back from being stopped, for example after
     * AlterarDadosActivity, so a changed name, email or photo version appears.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        initMenu();
    }

    private void initMenu() {
        // Name and email are stored encoded and go through decodeMessage for display; the
        // preference key "emial" is read as spelled.
        try {
            tvNomeMenu.setText(decodeMessage(getPreferencia(getApplicationContext(), "nome")));
            tvEmailMenu.setText(decodeMessage(getPreferencia(getApplicationContext(), "emial")));
            // The preference versao_foto_usuario is parsed as an int. If it is missing or not
            // numeric, the exception is swallowed by the empty catch and the header keeps its
            // current image.
            ContainerActivity.ImageTask imageTask = new ContainerActivity.ImageTask(getApplicationContext(), profile_image, progressBar, Integer.parseInt(getPreferencia(getApplicationContext(), "versao_foto_usuario")));
            // The photo URL is urlFindByid followed by UsuarioLogado, matricula, the encoded
            // senhaantiga, the literal ImagemUsuario and idusuario, each as its own path segment.
            imageTask.execute(getResources().getString(R.string.urlFindByid)
                    + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                    + "/" + getPreferencia(getApplicationContext(), "matricula")
                    + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                    + "/ImagemUsuario/" + getPreferencia(getApplicationContext(), "idusuario"));
        } catch (Exception e) {
        }
    }

    /**
     * Wires the admin panel in the right drawer: three tabs (Cadastros, Acesso, Usuarios), their
     * period buttons and the chart requests those buttons send, plus the new-user, push and
     * message-of-the-day dialogs.
     */
    private void initAdm() {

        LinearLayout rrBotoesCadastro = (LinearLayout) findViewById(R.id.rrBotoesCadastro);
        LinearLayout rrBotoesAcesso = (LinearLayout) findViewById(R.id.rrBotoesAcesso);
        TextView tvCadastros = (TextView) findViewById(R.id.tvCadastros);
        TextView tvAcesso = (TextView) findViewById(R.id.tvAcesso);
        TextView tvUsuarios = (TextView) findViewById(R.id.tvUsuarios);
        TextView tvHora = (TextView) findViewById(R.id.tvHora);
        TextView tvDia = (TextView) findViewById(R.id.tvDia);
        TextView tvMes = (TextView) findViewById(R.id.tvMes);
        TextView tvAno = (TextView) findViewById(R.id.tvAno);
        TextView tvSemanaCadastro = (TextView) findViewById(R.id.tvSemanaCadastro);
        TextView tvMesCadastro = (TextView) findViewById(R.id.tvMesCadastro);
        TextView tvAnoCadastro = (TextView) findViewById(R.id.tvAnoCadastro);
        TextView tvAtivPerfil = (TextView) findViewById(R.id.tvAtivPerfil);

        // These asserts state that the layout must contain each view. Android runs with assertions
        // off by default, so at run time a missing view would surface as a NullPointerException on
        // its first use below.
        assert tvDia != null;
        assert tvHora != null;
        assert tvMes != null;
        assert tvAno != null;
        assert tvAcesso != null;
        assert tvCadastros != null;
        assert tvUsuarios != null;
        assert rrBotoesCadastro != null;
        assert rrBotoesAcesso != null;
        assert tvSemanaCadastro != null;
        assert tvMesCadastro != null;
        assert tvAnoCadastro != null;
        assert tvAtivPerfil != null;

        tvCadastros.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cadastros and Usuarios share the rrBotoesCadastro submenu; only isFiltroUsuario
                // and the tvAtivPerfil caption differ. Switching tabs clears the submenu highlight
                // but sends no request, so the chart keeps its old data until a period is picked.
                isFiltroUsuario = false;
                // Botoes Principais
                tvCadastros.setBackgroundColor(Color.parseColor("#263238"));
                tvAcesso.setBackgroundColor(Color.TRANSPARENT);
                tvUsuarios.setBackgroundColor(Color.TRANSPARENT);

                tvCadastros.setTextColor(Color.WHITE);
                tvAcesso.setTextColor(Color.parseColor("#263238"));
                tvUsuarios.setTextColor(Color.parseColor("#263238"));

                rrBotoesCadastro.setVisibility(View.VISIBLE);
                rrBotoesAcesso.setVisibility(View.GONE);

                // Sub Menu
                tvSemanaCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvMesCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAnoCadastro.setBackgroundColor(Color.TRANSPARENT);

                tvSemanaCadastro.setTextColor(Color.parseColor("#263238"));
                tvMesCadastro.setTextColor(Color.parseColor("#263238"));
                tvAnoCadastro.setTextColor(Color.parseColor("#263238"));

                tvAtivPerfil.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setTextColor(Color.parseColor("#263238"));
                tvAtivPerfil.setText("(IN)ATIVOS");
            }
        });

        // Acesso leaves isFiltroUsuario as it was; its hour, day, month and year buttons never
        // read it. Every tab and period button uses the same highlight rule: the chosen view gets
        // the dark background and white text, and its siblings get a transparent background and
        // dark text.
        tvAcesso.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Botoes Principais
                tvCadastros.setBackgroundColor(Color.TRANSPARENT);
                tvAcesso.setBackgroundColor(Color.parseColor("#263238"));
                tvUsuarios.setBackgroundColor(Color.TRANSPARENT);

                tvCadastros.setTextColor(Color.parseColor("#263238"));
                tvAcesso.setTextColor(Color.WHITE);
                tvUsuarios.setTextColor(Color.parseColor("#263238"));

                rrBotoesCadastro.setVisibility(View.GONE);
                rrBotoesAcesso.setVisibility(View.VISIBLE);

                // Sub Menu
                tvHora.setBackgroundColor(Color.TRANSPARENT);
                tvDia.setBackgroundColor(Color.TRANSPARENT);
                tvMes.setBackgroundColor(Color.TRANSPARENT);
                tvAno.setBackgroundColor(Color.TRANSPARENT);

                tvHora.setTextColor(Color.parseColor("#263238"));
                tvDia.setTextColor(Color.parseColor("#263238"));
                tvMes.setTextColor(Color.parseColor("#263238"));
                tvAno.setTextColor(Color.parseColor("#263238"));
            }
        });

        tvUsuarios.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // From here on the week, month, year and tvAtivPerfil buttons call the user-access
                // endpoints instead of the registration ones.
                isFiltroUsuario = true;

                // Botoes Principais
                tvCadastros.setBackgroundColor(Color.TRANSPARENT);
                tvAcesso.setBackgroundColor(Color.TRANSPARENT);
                tvUsuarios.setBackgroundColor(Color.parseColor("#263238"));

                tvCadastros.setTextColor(Color.parseColor("#263238"));
                tvAcesso.setTextColor(Color.parseColor("#263238"));
                tvUsuarios.setTextColor(Color.WHITE);

                rrBotoesCadastro.setVisibility(View.VISIBLE);
                rrBotoesAcesso.setVisibility(View.GONE);

                // Sub Menu
                tvSemanaCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvMesCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAnoCadastro.setBackgroundColor(Color.TRANSPARENT);

                tvSemanaCadastro.setTextColor(Color.parseColor("#263238"));
                tvMesCadastro.setTextColor(Color.parseColor("#263238"));
                tvAnoCadastro.setTextColor(Color.parseColor("#263238"));

                tvAtivPerfil.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setTextColor(Color.parseColor("#263238"));
                tvAtivPerfil.setText("PERFIL");
            }
        });

        tvHora.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvHora.setBackgroundColor(Color.parseColor("#263238"));
                tvDia.setBackgroundColor(Color.TRANSPARENT);
                tvMes.setBackgroundColor(Color.TRANSPARENT);
                tvAno.setBackgroundColor(Color.TRANSPARENT);

                tvHora.setTextColor(Color.WHITE);
                tvDia.setTextColor(Color.parseColor("#263238"));
                tvMes.setTextColor(Color.parseColor("#263238"));
                tvAno.setTextColor(Color.parseColor("#263238"));

                // Type 4 asks for hits per hour on today's date. The date is formatted as day,
                // month and year joined by dashes so that it fits in a single path segment.
                getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportHitsPerHour)
                        + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                        + "/" + getPreferencia(getApplicationContext(), "matricula")
                        + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                        + "/" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), 4);
            }
        });

        tvDia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvHora.setBackgroundColor(Color.TRANSPARENT);
                tvDia.setBackgroundColor(Color.parseColor("#263238"));
                tvMes.setBackgroundColor(Color.TRANSPARENT);
                tvAno.setBackgroundColor(Color.TRANSPARENT);

                tvHora.setTextColor(Color.parseColor("#263238"));
                tvDia.setTextColor(Color.WHITE);
                tvMes.setTextColor(Color.parseColor("#263238"));
                tvAno.setTextColor(Color.parseColor("#263238"));

                // Type 5 asks for hits per day of the current month and sends the month and the
                // year as separate segments.
                getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportHitsPerDay)
                        + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                        + "/" + getPreferencia(getApplicationContext(), "matricula")
                        + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                        + "/" + new SimpleDateFormat("MM").format(new Date())
                        + "/" + new SimpleDateFormat("yyyy").format(new Date()), 5);
            }
        });

        tvMes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvHora.setBackgroundColor(Color.TRANSPARENT);
                tvDia.setBackgroundColor(Color.TRANSPARENT);
                tvMes.setBackgroundColor(Color.parseColor("#263238"));
                tvAno.setBackgroundColor(Color.TRANSPARENT);

                tvHora.setTextColor(Color.parseColor("#263238"));
                tvDia.setTextColor(Color.parseColor("#263238"));
                tvMes.setTextColor(Color.WHITE);
                tvAno.setTextColor(Color.parseColor("#263238"));

                // Type 6 asks for hits per month of the current year; getDescricao turns each
                // returned month number into a month name.
                getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportHitsPerMonth)
                        + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                        + "/" + getPreferencia(getApplicationContext(), "matricula")
                        + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                        + "/" + new SimpleDateFormat("yyyy").format(new Date()), 6);
            }
        });

        tvAno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvHora.setBackgroundColor(Color.TRANSPARENT);
                tvDia.setBackgroundColor(Color.TRANSPARENT);
                tvMes.setBackgroundColor(Color.TRANSPARENT);
                tvAno.setBackgroundColor(Color.parseColor("#263238"));

                tvHora.setTextColor(Color.parseColor("#263238"));
                tvDia.setTextColor(Color.parseColor("#263238"));
                tvMes.setTextColor(Color.parseColor("#263238"));
                tvAno.setTextColor(Color.WHITE);

                // Type 7 asks for hits per year and sends no date segment.
                getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportHitsPerYear)
                        + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                        + "/" + getPreferencia(getApplicationContext(), "matricula")
                        + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga")), 7);
            }
        });

        tvSemanaCadastro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvSemanaCadastro.setBackgroundColor(Color.parseColor("#263238"));
                tvMesCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAnoCadastro.setBackgroundColor(Color.TRANSPARENT);

                tvSemanaCadastro.setTextColor(Color.WHITE);
                tvMesCadastro.setTextColor(Color.parseColor("#263238"));
                tvAnoCadastro.setTextColor(Color.parseColor("#263238"));

                tvAtivPerfil.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setTextColor(Color.parseColor("#263238"));

                // Under Usuarios (type 8) the week number from the default-locale Calendar is sent
                // together with the year; under Cadastros (type 1) the current month and year are
                // sent instead.
                if (isFiltroUsuario) {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportQtdAccessByWeek)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
                            + "/" + new SimpleDateFormat("yyyy").format(new Date()), 8);

                } else {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportEntriesByWeek)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + new SimpleDateFormat("MM").format(new Date())
                            + "/" + new SimpleDateFormat("yyyy").format(new Date()), 1);
                }
            }
        });

        tvMesCadastro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvSemanaCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvMesCadastro.setBackgroundColor(Color.parseColor("#263238"));
                tvAnoCadastro.setBackgroundColor(Color.TRANSPARENT);

                tvSemanaCadastro.setTextColor(Color.parseColor("#263238"));
                tvMesCadastro.setTextColor(Color.WHITE);
                tvAnoCadastro.setTextColor(Color.parseColor("#263238"));

                tvAtivPerfil.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setTextColor(Color.parseColor("#263238"));

                // Type 9 sends month and year, while type 2 sends only the year and gets one row
                // per month back.
                if (isFiltroUsuario) {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportQtdAccessByMonth)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + new SimpleDateFormat("MM").format(new Date())
                            + "/" + new SimpleDateFormat("yyyy").format(new Date()), 9);

                } else {
                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportEntriesByMonth)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + new SimpleDateFormat("yyyy").format(new Date()), 2);
                }
            }
        });

        tvAnoCadastro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvSemanaCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvMesCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAnoCadastro.setBackgroundColor(Color.parseColor("#263238"));

                tvSemanaCadastro.setTextColor(Color.parseColor("#263238"));
                tvMesCadastro.setTextColor(Color.parseColor("#263238"));
                tvAnoCadastro.setTextColor(Color.WHITE);

                tvAtivPerfil.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setTextColor(Color.parseColor("#263238"));

                // Type 10 sends the year; type 3 sends no date and gets one row per year.
                if (isFiltroUsuario) {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportQtdAccessByYear)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + new SimpleDateFormat("yyyy").format(new Date()), 10);

                } else {
                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportEntriesByYear)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga")), 3);
                }
            }
        });

        tvAtivPerfil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tvSemanaCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvMesCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAnoCadastro.setBackgroundColor(Color.TRANSPARENT);
                tvAtivPerfil.setBackgroundColor(Color.parseColor("#263238"));

                tvSemanaCadastro.setTextColor(Color.parseColor("#263238"));
                tvMesCadastro.setTextColor(Color.parseColor("#263238"));
                tvAnoCadastro.setTextColor(Color.parseColor("#263238"));
                tvAtivPerfil.setTextColor(Color.WHITE);

                // tvAtivPerfil reads "PERFIL" under Usuarios and requests type 11, whose labels
                // are looked up per profile. Under Cadastros it reads "(IN)ATIVOS" and requests
                // type 12.
                if (isFiltroUsuario) {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportEntriesByProfile)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga")), 11);

                } else {

                    getEstatistica(getResources().getString(R.string.urlFindAdministrativeReportUsers)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga")), 12);
                }
            }
        });

        RelativeLayout btnNovoUsuario = (RelativeLayout) findViewById(R.id.rrNovoUsuario);
        assert btnNovoUsuario != null;
        // The OK button is created with a null listener and then rebound by okSemFechar after
        // show(), so a failed check only shows a toast and keeps what was typed. Cancelar
        // dismisses as usual.
        btnNovoUsuario.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContainerActivity.this);
                View view = getLayoutInflater().inflate(R.layout.cadastrar_novo_usuario_dialog, null, false);
                // These activity fields are overwritten every time this dialog opens, and
                // validarCampos, salvarNovoUsuario and onActivityResult read them later.
                imgFotoNovoUsuario = (CircleImageView) view.findViewById(R.id.imgFotoNovoUsuario);
                spPerfil = (Spinner) view.findViewById(R.id.spPerfil);
                spCargo = (Spinner) view.findViewById(R.id.spCargo);
                spFilial = (Spinner) view.findViewById(R.id.spFilial);
                edLogin = (EditText) view.findViewById(R.id.edLogin);
                edSenha = (EditText) view.findViewById(R.id.edSenha);
                edNome = (EditText) view.findViewById(R.id.edNome);
                edCpf = (EditText) view.findViewById(R.id.edCpf);
                edEmail = (EditText) view.findViewById(R.id.edEmail);

                imgFotoNovoUsuario.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectImage();
                    }
                });
                builder.setView(view);
                builder.setCancelable(false);
                final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // validarCampos returns the literal string "true" when the form is
                        // complete, otherwise the first message to show.
                        String isok = validarCampos();
                        if (isok.equals("true")) {
                            salvarNovoUsuario(dialog);
                        } else {
                            Toast.makeText(getApplicationContext(), isok, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                builder.setPositiveButton("OK", null);
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
                okSemFechar(dialog, ok);
                // The spinners are filled asynchronously once the dialog is on screen; until
                // loadSpinners finishes they hold no items.
                loadSpinners(dialog);
            }
        });

        RelativeLayout rrPush = (RelativeLayout) findViewById(R.id.rrPush);
        assert rrPush != null;
        // Unlike the other two dialogs, ENVIAR keeps the builder's own listener, so the dialog
        // closes on every press, including when only the empty-text toast appears; enviarPush then
        // works in the background.
        rrPush.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContainerActivity.this);
                View view = getLayoutInflater().inflate(R.layout.push_dialog, null, false);
                ed_texto_msg = (EditText) view.findViewById(R.id.ed_texto_msg);

                builder.setView(view);
                builder.setCancelable(false);
                builder.setPositiveButton("ENVIAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (ed_texto_msg.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), "Preencha o texto", Toast.LENGTH_SHORT).show();
                        } else {
                            enviarPush(ed_texto_msg.getText().toString());
                        }
                    }
                });
                builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        RelativeLayout rrMensagemDoDia = (RelativeLayout) findViewById(R.id.rrMensagemDoDia);
        assert rrMensagemDoDia != null;
        rrMensagemDoDia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every opening starts as a new message with id 0; only the Editar button below
                // turns it into an edit of the active message.
                ideditarmensagem = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(ContainerActivity.this);
                View view = getLayoutInflater().inflate(R.layout.mensagem_dia_dialog, null, false);
                ed_titulo_msg = (EditText) view.findViewById(R.id.ed_titulo_msg);
                ed_texto_msg = (EditText) view.findViewById(R.id.ed_texto_msg);
                ed_data_inicio_msg = (EditText) view.findViewById(R.id.ed_data_inicio_msg);
                ed_data_msg = (EditText) view.findViewById(R.id.ed_data_msg);

                view.findViewById(R.id.btnEditarMensagem).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        final String[] retorno = new String[1];
                        // Editar fetches feed 11 (the last path segment) with the stored filial
                        // and login preferences on a worker thread, then fills the fields on the
                        // UI thread.
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    retorno[0] = Conexao.post(getResources().getString(R.string.urlFindFeed)
                                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                                            + "/" + getPreferencia(getApplicationContext(), "filial")
                                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                                            + "/11");

                                    // Usado para fazer alguma coisa na UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The server sends dates in the "MMM dd, yyyy" pattern
                                            // in US English; they are shown as dd/MM/yyyy to match
                                            // the input masks set below.
                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                            if (retorno[0] != null && !retorno[0].equals("")) {
                                                RespostaPostNovo respostaPostNovo = new Gson().fromJson(new JsonParser().parse(retorno[0]).getAsJsonObject(), RespostaPostNovo.class);
                                                try{
                                                    // Only the first post in the reply is used. An empty
                                                    // array or an unparseable date ends in the catch and
                                                    // shows "Sem Mensagem Ativa".
                                                    ideditarmensagem = respostaPostNovo.getObjeto()[0].getIdpost();
                                                    ed_titulo_msg.setText(decodeMessage(respostaPostNovo.getObjeto()[0].getTitulo()));
                                                    ed_texto_msg.setText(decodeMessage(respostaPostNovo.getObjeto()[0].getTexto()));
                                                    ed_data_inicio_msg.setText(sdf2.format(sdf.parse(respostaPostNovo.getObjeto()[0].getDtentrada())));
                                                    ed_data_msg.setText(sdf2.format(sdf.parse(respostaPostNovo.getObjeto()[0].getDtfim())));
                                                }
                                                catch (Exception e){
                                                    Toast.makeText(getApplicationContext(), "Sem Mensagem Ativa", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "Sem Mensagem Ativa", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        });
                        th.start();
                    }
                });

                // Both date fields get the ##/##/#### mask, so typed digits take the dd/MM/yyyy
                // shape that salvarMensagem later rewrites with dashes.
                ed_data_inicio_msg.addTextChangedListener(Mask.insert("##/##/####", ed_data_inicio_msg));
                ed_data_msg.addTextChangedListener(Mask.insert("##/##/####", ed_data_msg));

                builder.setView(view);
                builder.setCancelable(false);
                // This uses the same OK-without-closing setup as the new-user dialog; the edit id
                // passed is whatever ideditarmensagem holds when OK is pressed.
                final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String isok = validarCamposMsg();
                        if (isok.equals("true")) {
                            salvarMensagem(dialog,ideditarmensagem);
                        } else {
                            Toast.makeText(getApplicationContext(), isok, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                builder.setPositiveButton("OK", null);
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.show();
                okSemFechar(dialog, ok);
            }
        });
    }

    /**
     * Liga o OK do formulário depois de show(), no próprio botão: o formulário fica aberto até que
     * o salvamento (salvarNovoUsuario, salvarMensagem) o feche.
     */
    private void okSemFechar(final Dialog dialog, final DialogInterface.OnClickListener ok) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ok.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Sends the push text as the last path segment of urlSendPush. URLEncoder produces form
     * encoding, where a space becomes "+", so "+" is swapped for "%20": "Bom dia" becomes
     * "Bom+dia" and then "Bom%20dia". A plus sign typed in the text was already turned into "%2B"
     * and is left alone.
     */
    private void enviarPush(final String msg) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String retorno = Conexao.post(getResources().getString(R.string.urlSendPush)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + URLEncoder.encode(msg, "UTF-8").replace("+", "%20"));
                    if (retorno != null && !retorno.equals("")) {
                        final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        // Code 0 means the push was sent. Code 2 shows the server's text and
                        // returns to the login screen. Any other code shows nothing.
                        if (rObj != null && rObj.getCodigo() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Push Enviado", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (rObj != null && rObj.getCodigo() == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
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
                    // A network failure or a reply that is not a JSON object ends here with a
                    // generic toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao enviar push", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Saves the dialog's user on a worker thread in two steps. First it sends the user data as URL
     * path segments; then, only if that save answers code 0 and a photo was picked, it uploads the
     * photo in a multipart request for the new user id. Results are shown as toasts on the UI
     * thread; when an exception escapes, only a toast appears and the dialog stays open.
     */
    public void salvarNovoUsuario(final DialogInterface dialog) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each spinner contributes the integer key before "=" in the text of its
                    // selected item. CPF and email send "%20" when empty so their segment still
                    // exists and the path keeps its shape, and the last segment is the fixed 0.
                    String retorno = Conexao.post(getResources().getString(R.string.urlSaveUser)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "filial")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + spPerfil.getSelectedItem().toString().split("=")[0]
                            + "/" + encodeMessage(edNome.getText().toString())
                            + "/" + spCargo.getSelectedItem().toString().split("=")[0]
                            + "/" + spFilial.getSelectedItem().toString().split("=")[0]
                            + "/" + encodeMessage(edLogin.getText().toString())
                            + "/" + encodeMessage(edSenha.getText().toString())
                            + "/" + (edCpf.getText().toString().equals("") ? "%20" : encodeMessage(edCpf.getText().toString()))
                            + "/" + (edEmail.getText().toString().equals("") ? "%20" : encodeMessage(edEmail.getText().toString()))
                            + "/0");
                    if (retorno != null && !retorno.equals("")) {
                        RespostaSalvarUsuario su = null;
                        try {
                            // The reply is tried as RespostaSalvarUsuario first. If it does not
                            // fit, it is read as RetornoObjString: code 2 closes the dialog and
                            // returns to the login screen, and any other code shows the server's
                            // text and closes the dialog.
                            su = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RespostaSalvarUsuario.class);
                        } catch (Exception e) {
                            final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                            if (rObj != null && rObj.getCodigo() == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                                Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                        // A reply that parses but carries a code other than 0 produces no toast
                        // and leaves the dialog open.
                        if (su != null && su.getCodigo() == 0) {
                            if (bitmap != null) {
                                // The upload URL ends with the new user's id from the save reply,
                                // so the photo is stored for the user just created.
                                String url = getResources().getString(R.string.urlUploadUserImage)
                                        + "/" + getPreferencia(getApplication(), "UsuarioLogado")
                                        + "/" + getPreferencia(getApplication(), "filial")
                                        + "/" + getPreferencia(getApplication(), "matricula")
                                        + "/" + encodeMessage(getPreferencia(getApplication(), "senhaantiga")) + "/" + su.getObjeto().getIdusuario();

                                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                                // The picked photo is written to a file, shrunk again through
                                // reduzirImagem, and the result is written out once more for the
                                // upload. If reduction yields null, the request is still sent,
                                // only without an "imagem" part.
                                Bitmap bitUp = reduzirImagem(imgFotoNovoUsuario, Util.getFileFromBitmap(getApplicationContext(), bitmap));
                                if (bitUp != null) {
                                    int idUsuario = su.getObjeto().getIdusuario();
                                    if (idUsuario != -1) {
                                        // The new photo also goes into FeedFragment's cache under
                                        // the key from getSimpleNameId; this is skipped when the
                                        // id is -1.
                                        FeedFragment.addBitmapToCache(getSimpleNameId(url, idUsuario), bitUp);
                                    }
                                    File f = Util.getFileFromBitmap(getApplicationContext(), bitUp);
                                    if (f != null) {
                                        multipart.addFilePart("imagem", f);
                                    }
                                }
                                // multipart.finish sends the request and returns the reply's
                                // lines. Only the last line is kept and parsed; an empty reply
                                // leaves null, and parsing null throws into the outer catch.
                                List<String> response = multipart.finish(); // response from server
                                String responseString = null;
                                for (String line : response) {
                                    responseString = line;
                                }
                                RetornoObjString rfoto = new Gson().fromJson(new JsonParser().parse(responseString).getAsJsonObject(), RetornoObjString.class);
                                // Code 0 confirms the photo. Either way the dialog closes, because
                                // the user itself is already saved.
                                if (rfoto != null && rfoto.getCodigo() == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Usuário cadastrado!", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Erro ao salvar foto!", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Usuário cadastrado!", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao salvar", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Creates or updates the message of the day on a worker thread: ideditar 0 creates one, and
     * any other value edits that post. The request always dismisses the dialog once a non-empty
     * reply arrives; an exception shows a toast and leaves the dialog open.
     */
    public void salvarMensagem(final DialogInterface dialog, final int ideditar) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Typed dates have their slashes replaced by dashes, so dd/MM/yyyy becomes
                    // dd-MM-yyyy and stays a single path segment.
                    String retorno = Conexao.post(getResources().getString(R.string.urlSaveMessageDay)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "filial")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + encodeMessage(ed_titulo_msg.getText().toString())
                            + "/" + encodeMessage(ed_texto_msg.getText().toString())
                            + "/1"
                            + "/" + ed_data_inicio_msg.getText().toString().replaceAll("/", "-")
                            + "/" + ed_data_msg.getText().toString().replaceAll("/", "-")
                            + "/" + ideditar);
                    if (retorno != null && !retorno.equals("")) {
                        RespostaSaveMessageDay rSmd = null;
                        try {
                            rSmd = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RespostaSaveMessageDay.class);
                        } catch (Exception e) {
                            // When the reply is not a RespostaSaveMessageDay, the server's own
                            // text is shown. rSmd then stays null, so the else branch below also
                            // shows the generic error toast and dismisses again.
                            final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                            if (rObj != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                        // Code 0 is the only success; any other code shows "Erro ao salvar
                        // mensagem!" and closes the dialog.
                        if (rSmd != null && rSmd.getCodigo() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Mensagem salva!", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Erro ao salvar mensagem!", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao salvar", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        th.start();
    }

    private String getSimpleNameId(String param, int id) {
        String[] partes = param.split("/");
        return "NaMaoZenterel/rest/NaMaoService/" + partes[9] + "/" + partes[10] + "/" + "ImagemUsuario" + "/" + id;
    }

    /**
     * Checks fields in a fixed order and returns the first failure: login, password, name, then
     * the three spinner flags. With the login filled and the password empty it returns "Preencha o
     * senha" whatever the later fields hold. CPF and email are never checked.
     */
    private String validarCampos() {
        return (edLogin.getText().toString().equals("") ? "Preencha o login" :
                edSenha.getText().toString().equals("") ? "Preencha o senha" :
                        edNome.getText().toString().equals("") ? "Preencha o nome" :
                                !isPerfilAlterado ? "Selecione o perfil" :
                                        !isCargoAlterado ? "Selecione o cargo" :
                                                !isFilialAlterada ? "Selecione a filial" : "true");
    }

    /**
     * Title, text, start date and end date are checked in that order and only for being empty; a
     * partly typed date such as "12/0" passes.
     */
    private String validarCamposMsg() {
        return (ed_titulo_msg.getText().toString().equals("") ? "Preencha o titulo" :
                ed_texto_msg.getText().toString().equals("") ? "Preencha o texto" :
                        ed_data_inicio_msg.getText().toString().equals("") ? "Preencha a data início" :
                                ed_data_msg.getText().toString().equals("") ? "Preencha a data fim" :
                                        "true");
    }

    /**
     * Fetches one report on a worker thread and turns each row into a value (its qtdacessos count)
     * and a label. tipo names the calling button: 1 to 3 are week, month and year under Cadastros;
     * 8 to 10 are the same under Usuarios; 4 to 7 are hour, day, month and year under Acesso; 12
     * and 11 are tvAtivPerfil under Cadastros and Usuarios.
     */
    private void getEstatistica(final String url, final int tipo) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("ZenterelTAG", "ESTATISTICA tipo: " + tipo);
                    // The URL arrives complete from the caller, credentials and date segments
                    // included, so this method only knows the report by tipo.
                    String retorno = Conexao.post(url);
                    if (retorno != null && !retorno.equals("")) {
                        RespostaEstatistica estatistica = null;
                        try {
                            // A reply that does not fit RespostaEstatistica is read as
                            // RetornoObjString; code 2 shows the server's text for a long time and
                            // returns to the login screen.
                            estatistica = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RespostaEstatistica.class);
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
                        if (estatistica != null && !estatistica.equals("")) {
                            // The shared lists are cleared before refilling, so the chart shows
                            // only this reply's rows.
                            values.clear();
                            labels.clear();
                            for (RespostaEstatistica.Estatistica e : estatistica.getObjeto()) {
                                values.add((float) e.getQtdacessos());
                                // Types 8 to 11 build their labels separately; every other type
                                // goes through getDescricao.
                                if (tipo == 8 || tipo == 9 || tipo == 10 || tipo == 11){
                                    if (tipo == 11){
                                        // For type 11, each row's referencia is sent after
                                        // "Perfil" to urlFindByid, one extra request per row made
                                        // in turn on this thread; the reply's descricao becomes
                                        // the label, or "" if it cannot be parsed.
                                        String retorno2 = Conexao.post(getResources().getString(R.string.urlFindByid)
                                                + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                                                + "/" + getPreferencia(getApplicationContext(), "matricula")
                                                + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                                                + "/" + "Perfil"
                                                + "/" + e.getReferencia());
                                        if (retorno2 != null){
                                            try{
                                                RespostaPerfilUnico rPerfil = new Gson().fromJson(new JsonParser().parse(retorno2).getAsJsonObject(), RespostaPerfilUnico.class);
                                                labels.add(rPerfil.getObjeto().getDescricao());
                                            }
                                            catch (Exception er){
                                                labels.add("");
                                            }
                                        }
                                        else{
                                            // When the lookup returns null, the raw referencia
                                            // becomes the label.
                                            labels.add(e.getReferencia());
                                        }
                                    }
                                    else{
                                        String retorno2 = null;
                                        if (retorno2 != null){
                                            try{
                                                DadosLogin dadosLogin = new Gson().fromJson(new JsonParser().parse(retorno2).getAsJsonObject(), DadosLogin.class);
                                                labels.add(dadosLogin.getUsuario().getNome().split(" ")[0] + " " + dadosLogin.getUsuario().getNome().split(" ")[1]);
                                            }
                                            catch (Exception er){
                                                labels.add("");
                                            }
                                        }
                                        else{
                                            labels.add(e.getReferencia());
                                        }
                                    }
                                }
                                else{
                                    // Labels for types 1 to 7 and 12 come from getDescricao, so
                                    // their wording depends on tipo.
                                    labels.add(getDescricao(e.getReferencia(), tipo));
                                }
                            }

                            // values and labels are read on the UI thread after this worker has
                            // filled them; a report with no rows shows "Sem retorno." instead of a
                            // chart.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (values.size() > 0 && labels.size() > 0) {
                                        loadChart(values, labels);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Sem retorno.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any other failure, including a parse error on the fallback path, shows a
                    // Snackbar anchored to the floating button.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(fab, "Erro ao carregar estatística", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }
            }
        });
        th.start();
    }


    /**
     * Turns a row's referencia into a chart label according to tipo. Examples: type 1 turns "3"
     * into "3ª", type 4 turns "14" into "14h", type 5 turns "14" into "Dia: 14", and types 3 and 7
     * to 12 keep the text unchanged. An unknown tipo gives "".
     */
    private String getDescricao(String ref, int tipo) {
        String s;
        Calendar cal = Calendar.getInstance();
        switch (tipo) {
            // For type 1 the label is the reference followed by "ª".
            case 1:
                cal.set(cal.MONTH, Integer.parseInt(ref));
                s = ref + "ª";
                break;
            case 2:
                // The day is set to 1 before the month. On the 31st, setting February would
                // otherwise roll the date into March and give the wrong month name.
                cal.set(cal.DAY_OF_MONTH, 1);
                cal.set(cal.MONTH, Integer.parseInt(ref) - 1);
                // Month names come from the default locale, with the first letter upper-cased. A
                // ref of "3" sets month index 2, the third month.
                String mes2 = new SimpleDateFormat("MMMM").format(cal.getTime());
                mes2 = Character.toUpperCase(mes2.charAt(0)) + mes2.substring(1);
                s = mes2;
                break;
            case 3:
                cal.set(cal.YEAR, Integer.parseInt(ref));
                s = ref + "";
                break;
            // Hour rows get an "h" suffix, e.g. "9" becomes "9h".
            case 4:
                s = ref + "h";
                break;
            case 5:
                s = "Dia: " + ref;
                break;
            case 6:
                String mes3 = null;
                try {
                    // The month number is parsed with the "MM" pattern and reformatted as a full
                    // month name in the default locale. If parsing fails, the exception is printed
                    // and the label is "".
                    mes3 = new SimpleDateFormat("MMMM").format(new SimpleDateFormat("MM").parse(ref + ""));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                s = mes3 != null ? Character.toUpperCase(mes3.charAt(0)) + mes3.substring(1) : "";
                break;
            case 7:
                s = ref + "";
                break;
            case 8:
                s = ref + "";
                break;
            case 9:
                s = ref + "";
                break;
            case 10:
                s = ref + "";
                break;
            case 11:
                s = ref + "";
                break;
            case 12:
                s = ref + "";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Draws a pie in which slice i has values[i] and labels[i]. setUsePercentValues shows shares
     * instead of raw counts, so values 30 and 10 appear as 75% and 25%. The legend is turned off.
     */
    private void loadChart(List<Float> values, List<String> labels) {
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(7);
        pieChart.setTransparentCircleRadius(10);

        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        // Each Entry's x index i is what pairs a slice with labels[i] inside PieData, so both
        // lists must keep the same order.
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            entries.add(new Entry(values.get(i), i));
        }
        PieDataSet dataset = new PieDataSet(entries, "");
        PieData data = new PieData(labels, dataset);
        pieChart.setData(data);
        dataset.setColors(ColorTemplate.COLORFUL_COLORS);
        pieChart.animateY(1000);

        Legend l = pieChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * An open left drawer is closed first. Otherwise the first press shows a toast and sets
     * mExitOnBackPress for 2000 ms, and a second press inside that window finishes. Presses at 0 s
     * and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast again.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (mExitOnBackPress) {
                finish();
            } else {
                Toast.makeText(this, "Aperte voltar novamente para sair!", Toast.LENGTH_SHORT).show();
                this.mExitOnBackPress = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mExitOnBackPress = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Fetches the Perfil, Cargo and Filial lists from urlFindAll one after another on a worker
     * thread, then fills the three dialog spinners on the UI thread.
     */
    private void loadSpinners(final Dialog dialog) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String dadosPerfil = Conexao.post(getResources().getString(R.string.urlFindAll)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + "Perfil");
                    String dadosCargo = Conexao.post(getResources().getString(R.string.urlFindAll)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + "Cargo");
                    String dadosFilial = Conexao.post(getResources().getString(R.string.urlFindAll)
                            + "/" + getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + getPreferencia(getApplicationContext(), "matricula")
                            + "/" + encodeMessage(getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/" + "Filial");
                    // All three replies must be non-null; otherwise nothing happens and the
                    // spinners stay empty.
                    if (dadosPerfil != null && dadosCargo != null && dadosFilial != null) {
                        try {
                            final RespostaPerfil perfil = new Gson().fromJson(new JsonParser().parse(dadosPerfil).getAsJsonObject(), RespostaPerfil.class);
                            final RespostaCargo cargo = new Gson().fromJson(new JsonParser().parse(dadosCargo).getAsJsonObject(), RespostaCargo.class);
                            final RespostaFilial filial = new Gson().fromJson(new JsonParser().parse(dadosFilial).getAsJsonObject(), RespostaFilial.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    popularSpinnerPerfil(perfil.getObjeto(), spPerfil);
                                    popularSpinnerCargo(cargo.getObjeto(), spCargo);
                                    popularSpinnerFilial(filial.getObjeto(), spFilial);
                                }
                            });
                        } catch (Exception e) {
                            // If any list fails to parse, the Filial reply is read as
                            // RetornoObjString: the dialog closes, its text is shown and the user
                            // goes back to the login screen. If that parse also fails, the outer
                            // catch shows "Erro ao carregar combo".
                            final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(dadosFilial).getAsJsonObject(), RetornoObjString.class);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ContainerActivity.this, "Erro ao carregar combo", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Builds the item map with the placeholder key 999 first. LinkedHashMap keeps insertion order,
     * so the placeholder sits at position 0 and server items follow in reply order; a repeated id
     * keeps its first position and takes the last description.
     */
    private void popularSpinnerPerfil(RespostaPerfil.Perfil[] perfil, Spinner spinner) {
        LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();
        dados.put(999, "Perfil");
        for (RespostaPerfil.Perfil c : perfil) {
            dados.put(c.getIdperfil(), c.getDescricao());
        }
        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(getApplicationContext(), R.layout.spinner_novo_usuario, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
        spinner.setAdapter(adapter);
        try {
            // getIndexSpinner looks for key 0 and returns 0 when no item has it, so the
            // placeholder stays selected; the catch covers item text that does not begin with an
            // integer.
            spinner.setSelection(getIndexSpinner(spinner, 0));
        } catch (Exception e) {
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, and any other choice sets the flag that
                // validarCampos checks. The flag is set to true only here and nowhere goes back to
                // false.
                if (position != 0) {
                    isPerfilAlterado = true;
                }
                idPerfil = getIndexSpinner(spPerfil, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        idPerfil = 0;
    }

    /**
     * Same steps as popularSpinnerPerfil, with the placeholder "Cargo", each cargo's nome as its
     * text and isCargoAlterado as the flag.
     */
    private void popularSpinnerCargo(RespostaCargo.Cargo[] cargos, Spinner spinner) {
        LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();
        dados.put(999, "Cargo");
        for (RespostaCargo.Cargo c : cargos) {
            dados.put(c.getIdcargo(), c.getNome());
        }
        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(getApplicationContext(), R.layout.spinner_novo_usuario, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
        spinner.setAdapter(adapter);
        try {
            spinner.setSelection(getIndexSpinner(spinner, 0));
        } catch (Exception e) {
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    isCargoAlterado = true;
                }
                idCargo = getIndexSpinner(spCargo, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        idCargo = 0;
    }

    /**
     * Same steps as popularSpinnerPerfil, with the placeholder "Filial", each branch's descricao
     * as its text and isFilialAlterada as the flag.
     */
    private void popularSpinnerFilial(Filial[] filial, Spinner spinner) {
        LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();
        dados.put(999, "Filial");
        for (Filial c : filial) {
            dados.put(c.getIdfilial(), c.getDescricao());
        }
        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(getApplicationContext(), R.layout.spinner_novo_usuario, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
        spinner.setAdapter(adapter);
        try {
            spinner.setSelection(getIndexSpinner(spinner, 0));
        } catch (Exception e) {
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    isFilialAlterada = true;
                }
                idFilial = getIndexSpinner(spFilial, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        idFilial = 0;
    }

    /**
     * Searches the items in order for one whose text starts with id before "=". It returns 0 when
     * none matches, which is the placeholder's position, and throws NumberFormatException if an
     * item's text does not begin with an integer. With items "999=Perfil" and "3=Admin", id 3
     * gives 1 and id 7 gives 0.
     */
    private int getIndexSpinner(Spinner spinner, Integer id) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Integer.parseInt(spinner.getItemAtPosition(i).toString().split("=")[0]) == id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * On Android M and later each option first checks its runtime permission. When the permission
     * is missing it is requested (code 10 for CAMERA, 11 for READ_EXTERNAL_STORAGE), and the
     * picker then opens from onRequestPermissionsResult instead of here. Before M both flags keep
     * their initial true.
     */
    private void selectImage() {
        final CharSequence[] options = {"Tirar Foto", "Escolher da Galeria", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Adicionar Foto");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Tirar Foto")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                        } else {
                            granted = true;
                        }
                    }
                    if (granted) {
                        showCamera();
                    }
                } else if (options[item].equals("Escolher da Galeria")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            granted_foto_19 = false;
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                        } else {
                            granted_foto_19 = true;
                        }
                    }
                    if (granted_foto_19) {
                        showGaleria();
                    }
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Gallery-permission counterpart of granted, set and read the same way in selectImage.
     */
    private boolean granted_foto_19 = true;

    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE. The output path is saved in the
     * preference "-1" before launch because onActivityResult reads it back from there to load the
     * full-size photo.
     */
    private void showCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            Uri imageFileUri = null;
            try {
                // The file goes in the app's folder under external storage with a name from
                // Util.newNameImg. If creating it fails, the camera still starts, but without
                // EXTRA_OUTPUT.
                String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/br.com.zenterel/" + Util.newNameImg();
                setPreferencia(getApplicationContext(), "-1", path);
                photoFile = new File(path);
                photoFile.createNewFile();
                imageFileUri = Uri.fromFile(photoFile);
            } catch (Exception e) {
            }
            if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            }
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    private void showGaleria() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), PICK_IMAGE_REQUEST);
    }

    /**
     * Both pickers report with PICK_IMAGE_REQUEST. A result that carries a data Uri is treated as
     * a gallery pick, and one without it as the camera photo at the path saved by showCamera.
     * Failures are only logged, so the dialog keeps its earlier photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE_REQUEST) {
            if (data != null && data.getData() != null) {
                try {
                    Uri fileUri = data.getData();
                    // getRealPathFromUri is tried first, and getRealPathFromUri_19 only when it
                    // returns null.
                    String path = Util.getRealPathFromUri(getApplicationContext(), fileUri);
                    if (path == null) {
                        path = Util.getRealPathFromUri_19(getApplicationContext(), fileUri);
                    }
                    File f = new File(path);
                    f.createNewFile();
                    bitmap = reduzirImagem(500, 300, f);
                    imgFotoNovoUsuario.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("ZenterelTAG", "Erro Carregar Foto: " + e.getMessage());
                }
            } else {
                // The camera branch reloads the full photo from the saved path and, unlike the
                // gallery branch, corrects its rotation from EXIF.
                try {
                    String path = getPreferencia(getApplicationContext(), "-1");
                    File f = new File(path);
                    f.createNewFile();
                    bitmap = reduzirImagem(500, 300, f);
                    ExifInterface exif = new ExifInterface(path);
                    // EXIF orientation becomes a rotation in degrees: ROTATE_90 gives 90,
                    // ROTATE_180 gives 180, ROTATE_270 gives 270, and anything else, including
                    // NORMAL or a missing tag, gives 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotate = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                    }
                    Matrix rotateMatrix = new Matrix();
                    rotateMatrix.postRotate(rotate);
                    // createBitmap over the full width and height with the rotation matrix returns
                    // a rotated copy; for 90 or 270 degrees its width and height swap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);
                    imgFotoNovoUsuario.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("ZenterelTAG", "Erro Carregar Foto Full: " + e.getMessage());
                }
            }
        }
    }

    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Completes the flow begun in selectImage: codes 10 and 11 match the camera and gallery
     * requests made there, and a picker opens only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty result arrays
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        }
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showGaleria();
        }
    }

    /**
     * Loads the signed-in user's photo for the drawer header. onPreExecute shows the progress bar,
     * doInBackground returns a cached or downloaded bitmap, and onPostExecute shows it and hides
     * the bar. As a static nested class it reaches the screen only through the views and context
     * passed to it.
     */
    private static class ImageTask extends AsyncTask<String, Void, Bitmap> {
        private CircleImageView img;
        ProgressBar process;
        Context context;
        private int versao = 0;

        public ImageTask(Context applicationContext, CircleImageView img, ProgressBar process, int versao) {
            this.context = applicationContext;
            this.img = img;
            this.process = process;
            this.versao = versao;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            process.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmapFromDiskCache = null;
            try {
                // The cache key is built from the request URL and versao and is used both for the
                // lookup and for storing a fresh download.
                String p = getSimpleNameIdUsuarioVersao(params[0], versao);
                bitmapFromDiskCache = FeedFragment.getBitmapFromDiskCache(p);
                if (bitmapFromDiskCache == null) {
                    Conexao c = new Conexao();
                    String retorno = c.post(params[0]);
                    if (retorno != null) {
                        // The reply is a RetornoObjString whose objeto holds the photo as Base64.
                        // It is decoded, reduced through reduzirImagem(80, 80, ...) and stored in
                        // FeedFragment's cache for later runs.
                        RetornoObjString s = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        byte[] decodedString = Base64.decode(s.getObjeto(), Base64.DEFAULT);
                        bitmapFromDiskCache = reduzirImagem(80, 80, decodedString);
                        FeedFragment.addBitmapToCache(getSimpleNameIdUsuarioVersao(params[0], versao), bitmapFromDiskCache);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing objeto or bad Base64, yields null, which
                // onPostExecute skips.
                e.printStackTrace();
                bitmapFromDiskCache = null;
            }
            return bitmapFromDiskCache;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A loaded photo is also published through Util.FOTO_USUARIO; the progress bar is
            // hidden whether or not a bitmap arrived.
            if (bitmap != null) {
                img.setImageBitmap(bitmap);
                FOTO_USUARIO = bitmap;
            }
            process.setVisibility(View.INVISIBLE);
        }

        private String montaFeed(String retorno) {
            String s = null;
            try {
                s = retorno.substring(43, retorno.length() - 1);
            } catch (Exception e) {

            }
            return s;
        }
    }

    private Menu mMenu;

    /**
     * Keeps a reference to the menu and hides the adm item from users without SO_ADM, matching the
     * drawer lock set in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_adm, menu);
        mMenu = menu;
        if (!permissao(getApplicationContext(), Modulo.SO_ADM, false)){
            if (mMenu != null){
                MenuItem item = mMenu.findItem(R.id.adm);
                if (item != null){
                    item.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The adm item opens the right-hand (END) drawer that holds the admin panel.
        if (id == R.id.adm) {
            drawer.openDrawer(GravityCompat.END);
        }
        return true;
    }


    /**
     * While the activity is resumed, push messages go to this activity on the main thread and the
     * background NotifyingHandler is unregistered; onPause reverses both steps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RegistrarManager.registerMainThreadHandler(this);
        RegistrarManager.unregisterBackgroundThreadHandler(NotifyingHandler.instance);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RegistrarManager.unregisterMainThreadHandler(this);
        RegistrarManager.registerBackgroundThreadHandler(NotifyingHandler.instance);
    }

    /**
     * Messages received in the foreground are passed to a new NotifyingHandler's onMessage, the
     * same class that handles them in the background.
     */
    @Override
    public void onMessage(Context context, Bundle bundle) {
        NotifyingHandler notifyingHandler = new NotifyingHandler();
        notifyingHandler.onMessage(context, bundle);
    }

    @Override
    public void onDeleteMessage(Context context, Bundle bundle) {
    }

    @Override
    public void onError() {

    }
}
