/*
 * Screen for writing a new post or editing an existing one. The post type from the launching
 * intent sets the toolbar, the post button and whether the push switch shows. An existing photo is
 * loaded on a worker thread, and the user can attach a new image from the camera or the gallery.
 * Saving also runs on a worker thread: it sends the title and text, deletes a replaced server
 * photo, uploads the new image under the returned post id, optionally sends a push, and then hands
 * the saved Post to the static NovoPostCallback. Every request URL is built from preferences read
 * through Util, and Gson replies are read with codigo 0 as success and codigo 2 as session expiry.
 */
package br.com.zenterel.activitys;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Foto;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.RespostaFoto;
import br.com.zenterel.modelo.RespostaPost;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.URLEncoder;

/**
 * Photo state is shared between the attach and cancel handlers on the UI thread and the save
 * thread, through foto, idFotoRemovida, novaImagemAdicionada and the drawable in imgFile.
 */
public class NovoPostActivity extends AppCompatActivity {

    //XML
    private View view;
    private FrameLayout containerCor;
    private FrameLayout linhaTipoPost;
    private ImageView imgIconePost,imgCancelarAnexo;
    private TextView tvItemPost;
    private TextView tvNome;

    /**
     * Image ids passed in the intent extras under "ids_fotos". Only the first one is ever loaded
     * by carregarImagens.
     */
    private int[] idsFotos;

    /**
     * Server photo loaded for editing. It is written on the loader thread and read on the UI
     * thread. Its id is what gets deleted when the user cancels or replaces the attachment.
     */
    private Foto foto;

    private RelativeLayout container_foto_post;
    private RelativeLayout root_novo_post;
    private ImageView imgFile ;
    private Button btnPostar;
    private Button btnCancelar;
    private CircleImageView imgFotoUsuario;
    private EditText edTitulo;
    private EditText edTexto;
    private EditText edVagas;
    private EditText edLocalChegada;
    private EditText edLocalSaida;
    private EditText edHoraSaida;
    private EditText edHoraChegada;
    private EditText edObs;
    private SwitchCompat switchCompat;
    /**
     * Zero means a new post; any other value is the id being edited. It is sent as the last path
     * segment of the save URL, and getInt returns 0 when the extra is absent.
     */
    private int idpost = 0;

    /**
     * Id of a server photo to delete after the post saves. Zero means there is nothing to delete.
     */
    private int idFotoRemovida = 0;
    /**
     * Set only when a camera or gallery result is shown. The save thread uploads an image only
     * while this is true.
     */
    private boolean novaImagemAdicionada = false;

    //VARIÁVEIS
    private int tppost;
    /**
     * Latest picked image after reduction and rotation. The upload reads the bitmap back from
     * imgFile's drawable, not from this field.
     */
    private Bitmap bitmap;

    /**
     * Camera permission flag. It stays at its initial true below Android M. On M and above it is
     * false while a request is pending, so showCamera waits for onRequestPermissionsResult.
     */
    boolean granted = true;
    /**
     * Same role as granted, but for gallery access through READ_EXTERNAL_STORAGE.
     */
    boolean granted_foto_19 = true;
    /**
     * Request code shared by the camera and gallery intents. onActivityResult tells the two apart
     * by whether the result carries a data URI.
     */
    private int PICK_IMAGE_REQUEST = 1;
    /**
     * Saved and restored across activity recreation by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private String fileName;
    private Toolbar toolbar;

    /**
     * Static receiver of save results and session expiry. It is dereferenced without a null check
     * on the UI thread, so the caller must assign it before this screen can finish a save.
     */
    public static NovoPostCallback mNovoPostCallback;

    /**
     * One dialog reused by the image load and by the save. Each flow creates it before starting
     * its thread and dismisses it from a UI-thread runnable.
     */
    private ProgressDialog ringProgressDialog;

    /**
     * Binds views, reads the extras, installs the click handlers and warns when no camera exists.
     * Theming and image loading happen only when extras are present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Layout
        setContentView(R.layout.novo_post_3);


        // The back-arrow logo set here is replaced in initLayout whenever extras are present.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Status bar colouring needs API 21 or higher. Translucency is cleared so that the colour
        // is drawn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }

        //Captura layout
        view = findViewById(R.id.root_novo_post);
        containerCor = (FrameLayout) findViewById(R.id.frameLayout11);
        linhaTipoPost = (FrameLayout) findViewById(R.id.frmPost);
        imgIconePost = (ImageView) findViewById(R.id.imgIconePost);
        imgCancelarAnexo = (ImageView) findViewById(R.id.imgCancelarAnexo);
        tvItemPost = (TextView) findViewById(R.id.tvItemPost);
        tvNome = (TextView) findViewById(R.id.tvNome);

        root_novo_post = (RelativeLayout) findViewById(R.id.root_novo_post);
        container_foto_post = (RelativeLayout) findViewById(R.id.container_foto_post);
        imgFile = (ImageView) findViewById(R.id.imgFile);
        btnPostar = (Button) findViewById(R.id.button2);
        btnCancelar = (Button) findViewById(R.id.button);
        imgFotoUsuario = (CircleImageView) findViewById(R.id.imgFotoUsuario);
        edTitulo = (EditText) findViewById(R.id.edTitulo);
        edTexto = (EditText) findViewById(R.id.edTexto);
        edVagas = (EditText) findViewById(R.id.edVagas);
        edHoraSaida = (EditText) findViewById(R.id.edHoraSaida);
        edHoraChegada = (EditText) findViewById(R.id.edHorarioChegada);
        edLocalChegada = (EditText) findViewById(R.id.edLocalChegada);
        edLocalSaida = (EditText) findViewById(R.id.edLocalSaida);
        edObs = (EditText) findViewById(R.id.edObs);
        switchCompat = (SwitchCompat) findViewById(R.id.switch_new);

        // With no extras, the screen keeps the default toolbar and posts as type 0, which is sent
        // as 7.
        Bundle bundle  = getIntent().getExtras();
        if(bundle != null){
            tppost = bundle.getInt("7");
            idsFotos = bundle.getIntArray("ids_fotos");
            idpost = bundle.getInt("idposteditar");

            String titulo = bundle.getString("titulo_post");
            String texto = bundle.getString("texto_post");

            // This must run after the toolbar, btnPostar and switchCompat are bound, because it
            // styles all three.
            initLayout();

            //Setando valores no layout
            imgFotoUsuario.setImageBitmap(Util.FOTO_USUARIO);

            try {
                // Any failure decoding the stored name is printed and ignored, so the name label
                // stays as laid out.
                tvNome.setText(Util.decodeMessage(Util.getPreferencia(getApplicationContext(), "nome")));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            if(titulo != null)
                edTitulo.setText(titulo);
            if(texto != null)
                edTexto.setText(texto);


            // Editing, or having photo ids, shows a blocking dialog. carregarImagens always
            // dismisses it from its UI-thread step.
            if(idpost != 0 || (idsFotos != null && idsFotos.length > 0)){
                Util.hideKeyboard(NovoPostActivity.this);
                ringProgressDialog = ProgressDialog.show(NovoPostActivity.this, "Aguarde ...", "Carregando Imagens ...", true);
                ringProgressDialog.setCancelable(false);

                carregarImagens(idsFotos);
            }
        }

        if(container_foto_post !=null){
            container_foto_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
        }

        if(imgFile !=null){
            imgFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
        }

        if(btnPostar != null){
            btnPostar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salvar();
                }
            });
        }

        if(btnCancelar != null){
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Removing the attachment resets the preview to the gallery placeholder and marks the
        // loaded server photo for deletion on save.
        if(imgCancelarAnexo != null){
            imgCancelarAnexo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap = null;
                    imgFile.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                    imgCancelarAnexo.setVisibility(View.GONE);

                    if(foto!=null){
                        idFotoRemovida = foto.getIdimagem();
                    }
                }
            });
        }

        // Only a warning is shown. The camera option is still offered in selectImage.
        if (!isDeviceSupportCamera()) {
            Snackbar.make(view, "Desculpe! Seu aparelho não suporta câmera", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    /**
     * Loads at most one photo on a worker thread, trying the cache before the server. With ids {5,
     * 9}, cont reaches 2 on 9 and breaks, so only 5 is loaded. Any exception, including one from a
     * null array, is swallowed so the UI step still runs and dismisses ringProgressDialog.
     */
    private void carregarImagens(final int[] listIds){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The id of each image is appended after the trailing slash of this base URL,
                    // and the same base plus id forms the cache key.
                    String urlServico = getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/ImagemPostById/";
                    int cont = 0;
                    for (int idImagem : listIds){
                        cont++;
                        if(cont > 1)
                            break;

                        // A cache hit skips the network entirely.
                        Bitmap b = FeedFragment.getBitmapFromDiskCache(Util.getSimpleNameIdPost(urlServico, idImagem));

                        if(b != null){
                            foto = new Foto(idImagem , b);
                        }else{
                            Conexao conexao = new Conexao();
                            String json = conexao.post(urlServico + idImagem);
                            if(json != null){
                                // The server image is decoded toward 150 by 150 dp, converted to
                                // pixels for this device.
                                RespostaFoto rFoto = getObjectFoto(getApplicationContext(), (int)Util.dpToPx(getApplicationContext(), 150f), (int)Util.dpToPx(getApplicationContext(), 150f), json);

                                // Only codigo 0 counts as success. On any other reply foto stays
                                // null and the preview keeps its placeholder.
                                if(rFoto != null && rFoto.getCodigo() == 0){
                                    foto = new Foto(idImagem , rFoto.getObjeto().getBitmap());
                                    // The bitmap is cached under the same key used for the lookup,
                                    // so a later edit of this post finds it without a request.
                                    FeedFragment.addBitmapToCache(Util.getSimpleNameIdPost(urlServico, idImagem), rFoto.getObjeto().getBitmap());
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel icon is shown only when a photo actually arrived.
                        if(foto != null && foto.getBitmap() != null) {
                            imgFile.setImageBitmap(foto.getBitmap());
                            imgCancelarAnexo.setVisibility(View.VISIBLE);
                        }

                        ringProgressDialog.dismiss();
                    }
                });

            }
        }).start();
    }
    /**
     * Parses a photo reply and decodes its Base64 field into a bitmap through Util.reduzirImagem
     * with the given w and h. It returns null when the JSON cannot be parsed. If decoding fails
     * after parsing, it returns the parsed object with no bitmap set. Errors are only logged.
     */
    public static RespostaFoto getObjectFoto(Context c, int w, int h, String json){
        RespostaFoto rfoto = null;
        try{
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonElement e = parser.parse(json).getAsJsonObject();
            rfoto = gson.fromJson(e, RespostaFoto.class);
            byte[] decodedString = Base64.decode(String.valueOf(rfoto.getObjeto().getFotoEncode()), Base64.DEFAULT);

            if(rfoto != null){
                rfoto.getObjeto().setBitmap(Util.reduzirImagem(w, h, decodedString));
            }
        }catch (Exception ex){
            Log.e("ZenterelTAG", "Erro Buscar Imagem por Id. Json: " + json + " ---- Error: " + ex.getMessage());
        }
        return rfoto;
    }

    /**
     * The keyboard is hidden again each time the screen resumes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Util.hideKeyboard(NovoPostActivity.this);
    }

    /**
     * Themes the toolbar, logo, title and post button by tppost. The push switch is made visible
     * only for types 1, 2 and 4, and a checked switch is what triggers enviarPush on save. Types
     * 3, 12, 13, 14 and 15 share one theme, and 0 or any unlisted value falls to the default
     * theme.
     */
    private void initLayout(){
        switch (tppost) {
            case 1:
                toolbar.setBackgroundColor(Color.parseColor("#9B969C"));
                toolbar.setLogo(R.drawable.form_ic_white_palavra_presidente);
                toolbar.setTitle("Palavra do Presidente");
                // setSupportActionBar is called again after the title changes so that the action
                // bar uses the updated toolbar.
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_palavra_presidente);
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setTextColor(Color.parseColor("#9B969C"));
                Util.setColorSwitch(switchCompat, Color.parseColor("#9B969C"), Color.parseColor("#DCDCDC"), Color.parseColor("#EAEAEC"));
                break;
            case 2:
                toolbar.setBackgroundColor(Color.parseColor("#CB6569"));
                toolbar.setLogo(R.drawable.form_ic_white_noticias);
                toolbar.setTitle("Notícias");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_noticias);
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setTextColor(Color.parseColor("#CC6666"));
                Util.setColorSwitch(switchCompat, Color.parseColor("#CC6666"), Color.parseColor("#DCDCDC"), Color.parseColor("#F3DFDE"));
                break;
            case 3:
                toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                toolbar.setTitle("Publicações");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_publicacoes);
                break;
            case 4:
                toolbar.setBackgroundColor(Color.parseColor("#363137"));
                toolbar.setLogo(R.drawable.form_ic_white_classificados);
                toolbar.setTitle("Classificados");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_classificados);
                switchCompat.setVisibility(View.VISIBLE);
                switchCompat.setTextColor(Color.parseColor("#363137"));
                Util.setColorSwitch(switchCompat, Color.parseColor("#363137"), Color.parseColor("#DCDCDC"), Color.parseColor("#40000000"));
                break;
            case 5:
                toolbar.setBackgroundColor(Color.parseColor("#66BA66"));
                toolbar.setLogo(R.drawable.form_ic_white_galeria);
                toolbar.setTitle("Galeria");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_galeria);
                break;
            case 6:
                toolbar.setBackgroundColor(Color.parseColor("#8A429B"));
                toolbar.setLogo(R.drawable.form_ic_white_carona_amiga);
                toolbar.setTitle("Carona Amiga");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_carona);
                break;

            case 12:
                toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                toolbar.setTitle("Publicações");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_publicacoes);
                break;
            case 13:
                toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                toolbar.setTitle("Publicações");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_publicacoes);
                break;
            case 14:
                toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                toolbar.setTitle("Publicações");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_publicacoes);
                break;
            case 15:
                toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
                toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
                toolbar.setTitle("Publicações");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_publicacoes);
                break;
            // Reached for tppost 0, which is also the value when the "7" extra is missing.
            default:
                toolbar.setBackgroundColor(Color.parseColor("#9B969C"));
                toolbar.setLogo(R.drawable.form_ic_white_contatos);
                toolbar.setTitle("Usuário");
                setSupportActionBar(toolbar);

                btnPostar.setBackgroundResource(R.drawable.edit_custom_usuario);
                break;
        }
    }

    /**
     * Initial values for the date and time pickers.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;

    /**
     * Fills edHoraSaida with a date, then a time. monthOfYear is zero-based, so month index 2 is
     * written as 3. The time dialog opens on any dismissal, including cancel, and appends " HH:MM"
     * to whatever text the field holds at that moment.
     */
    private void carregarHoraSaida(){
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        edHoraSaida.setText(Util.stringDataHora2Digitos(dayOfMonth) + "-" + Util.stringDataHora2Digitos((monthOfYear + 1)) + "-" + year);



                    }
                }, mYear, mMonth, mDay);

        datePickerDialog.show();

        // The listener is attached after show(), which still works because dismissal happens only
        // later.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(NovoPostActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        edHoraSaida.setText(edHoraSaida.getText().toString() + " " + Util.stringDataHora2Digitos(hourOfDay)+":"+Util.stringDataHora2Digitos(minute));
                    }
                }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });
    }

    /**
     * Same date-then-time sequence as carregarHoraSaida, but writing to edHoraChegada.
     */
    private void carregarHoraChegada(){
        DatePickerDialog datePickerDialog2 = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        edHoraChegada.setText(Util.stringDataHora2Digitos(dayOfMonth) + "-" + Util.stringDataHora2Digitos((monthOfYear + 1)) + "-" + year);

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog2.show();

        datePickerDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TimePickerDialog timePickerDialog2 = new TimePickerDialog(NovoPostActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        edHoraChegada.setText(edHoraChegada.getText().toString() + " " + Util.stringDataHora2Digitos(hourOfDay)+":"+Util.stringDataHora2Digitos(minute));
                    }
                }, mHour, mMinute, false);

                timePickerDialog2.show();
            }
        });
    }

    /**
     * The toolbar home arrow closes the screen, and the item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates before handing off to salvarPost, which repeats the check and opens the progress
     * dialog. The catch dismisses ringProgressDialog if starting the save throws.
     */
    private void salvar(){

        try{
            //salvarPost mostra o progresso
            if(validarCamposComuns()){
                salvarPost();
            }
        }catch (Exception ex){

            ringProgressDialog.dismiss();
        }
    }

    /**
     * The title is checked before the text, and only one message is shown. An empty title with
     * empty text reports only the title. A field holding only spaces counts as filled, because the
     * check is an exact comparison with "".
     */
    private boolean validarCamposComuns(){
        boolean valido = false;
        if(edTitulo != null && !edTitulo.getText().toString().equals("")){
            if(edTexto != null && !edTexto.getText().toString().equals("")){
                valido = true;
            }else{
                Snackbar.make(view, "Informa a mensagem!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }else{
            Snackbar.make(view, "Informa o título do post!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        return valido;
    }

    /**
     * Offers camera or gallery, matching the choice by its label text. On Android M and above, a
     * missing permission triggers a request with code 10 for the camera or 11 for the gallery, and
     * the matching show method then runs from onRequestPermissionsResult.
     */
    private void selectImage() {
        final CharSequence[] options = { "Tirar Foto", "Escolher da Galeria","Cancelar" };

        AlertDialog.Builder builder = new AlertDialog.Builder(NovoPostActivity.this);
        builder.setTitle("Adicionar Foto!");

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Tirar Foto")) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                        } else {
                            granted = true;
                        }
                    }

                    // On pre-M devices the flag still holds its initial true, so the camera opens
                    // directly.
                    if (granted == true) {
                        showCamera();
                    }
                } else if (options[item].equals("Escolher da Galeria")) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            granted_foto_19 = false;
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                        } else {
                            granted_foto_19 = true;
                        }
                    }

                    if (granted_foto_19 == true) {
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
     * Starts the camera only when some activity can handle the capture intent. The output file
     * path is saved in the preference keyed "-1" so that onActivityResult can read the photo back.
     * If creating the file throws before photoFile is set, the camera starts without EXTRA_OUTPUT.
     */
    private void showCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            Uri imageFileUri = null;
            try {
                String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/br.com.zenterel/" + Util.newNameImg();
                Util.setPreferencia(getApplicationContext(), "-1", path);
                photoFile = new File(path);
                photoFile.getParentFile().mkdirs(); // a pasta do app pode ainda não existir
                photoFile.createNewFile();
                imageFileUri = Uri.fromFile(photoFile);
            } catch (Exception ex) {
                // Error occurred while creating the File
            }

            if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            }
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    /**
     * The gallery pick goes through a chooser with the same request code as the camera.
     */
    private void showGaleria(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), PICK_IMAGE_REQUEST);
    }

    /**
     * Both sources arrive under PICK_IMAGE_REQUEST. A result with a data URI is treated as the
     * gallery, and anything else as the camera file saved in preference "-1". Either way the image
     * becomes the preview, novaImagemAdicionada is set, and a loaded server photo is marked for
     * deletion, since the post keeps a single photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST) {

                if (data != null && data.getData() != null) { // a câmera pode responder com um intent sem uri
                    //Resultado Galeria
                    try {
                        Uri fileUri = data.getData();
                        // The first path resolver may return null, in which case the _19 variant
                        // is tried.
                        String path = Util.getRealPathFromUri(getApplicationContext(), fileUri);
                        if(path == null)
                            path = Util.getRealPathFromUri_19(getApplicationContext(), fileUri);
                        File f = new File(path);
                        f.createNewFile();
                        // The image is reduced with bounds 500 and 300 before display, and the
                        // same preview is what gets uploaded later.
                        bitmap = Util.reduzirImagem(500, 300, f);
                        imgFile.setImageBitmap(bitmap);
                        imgCancelarAnexo.setVisibility(View.VISIBLE);
                        novaImagemAdicionada = true;
                        if(foto!=null){
                            idFotoRemovida = foto.getIdimagem();
                        }

                    }catch (Exception ex) {
                        Log.e("ZenterelTAG", "Erro Carregar Foto: " + ex.getMessage());
                    }

                } else {
                    //Resultado Camera
                    try{
                        String path = Util.getPreferencia(getApplicationContext(), "-1");
                        File f = new File(path);
                        f.createNewFile();
                        bitmap = Util.reduzirImagem(500, 300, f);

                        // The camera file's EXIF orientation is read so the preview can be drawn
                        // upright.
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        int angle = 0;

                        // Only 90, 180 and 270 are mapped. Every other tag leaves angle at 0, and
                        // the bitmap is copied unrotated. With ROTATE_90 on a 500x300 bitmap, the
                        // result is 300x500.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                angle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                angle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                angle = 270;
                                break;
                        }
                        Matrix mat = new Matrix();
                        mat.postRotate(angle);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);

                        imgFile.setImageBitmap(bitmap);
                        imgCancelarAnexo.setVisibility(View.VISIBLE);
                        novaImagemAdicionada = true;
                        if(foto!=null){
                            idFotoRemovida = foto.getIdimagem();
                        }
                    }catch (Exception ex) {
                        Log.e("ZenterelTAG", "Erro Carregar Foto Full: " + ex.getMessage());
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            Snackbar.make(view, "Usuario cancelou a captura de imagem!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            Snackbar.make(view, "Desculpe! Erro ao capturar imagem", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fileName", fileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileName = savedInstanceState.getString("fileName");
    }

    /**
     * Returns whether the package manager reports FEATURE_CAMERA.
     */
    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }


    /**
     * Re-runs the pending action only when the first result is a grant. A denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == 10){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showCamera();
        }
        if (requestCode == 11){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showGaleria();
        }

    }

    /**
     * Starts the save on a worker thread and returns true if validation passed, before the network
     * work finishes. The order inside matters: the post is saved first because its returned idpost
     * is the upload target, the old photo is deleted before the new one is uploaded, and only then
     * is the callback fired and the screen closed.
     */
    private boolean salvarPost() {
        boolean valido = false;
        if(validarCamposComuns()){
            ringProgressDialog = ProgressDialog.show(NovoPostActivity.this, "Aguarde ...", "Salvando Post ...", true);
            ringProgressDialog.setCancelable(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        RespostaPost respostaPost = null;
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();

                        // Title and text go into path segments through Util.encodeMessage. The
                        // type 0 is sent as 7, and idpost 0 asks for a new post.
                        String json = Conexao.post(getResources().getString(R.string.urlSavePost) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "filial") + "/" + Util.getPreferencia(getApplication(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" + (tppost == 0 ? 7 : tppost) + "/" + Util.encodeMessage(edTitulo.getText().toString()) + "/" + Util.encodeMessage(edTexto.getText().toString()) + "/1/" + idpost);
                        try {
                            respostaPost = gson.fromJson(parser.parse(json).getAsJsonObject(), RespostaPost.class);
                        }catch (Exception ex){
                            // When the reply does not parse as a RespostaPost, it is read as a
                            // RetornoObjString. Codigo 2 is treated as session expiry: the message
                            // goes to onSessionExpire and the screen finishes.
                            RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(json).getAsJsonObject(), RetornoObjString.class);

                            if(rObj != null && rObj.getCodigo() == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                        mNovoPostCallback.onSessionExpire(rObj.getObjeto());
                                    }
                                });
                                // finish is called from the worker thread. respostaPost stays null
                                // here, which is why the error branch below checks isFinishing.
                                finish();
                            }

                        }

                        if(respostaPost != null && respostaPost.getCodigo() == 0) {

                            // The delete runs only after a successful save, so a failed save
                            // leaves the old photo on the server.
                            if(idFotoRemovida != 0){//Remove a foto anterior do post
                                setMensagemThreadUi(ringProgressDialog, "Excluindo 1 foto");
                                String jsonExclusao = Conexao.post(getResources().getString(R.string.urlRemoveImagePost) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "filial") + "/" + Util.getPreferencia(getApplication(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/ImagemPost/" + idFotoRemovida);
                                RetornoObjString rObj = gson.fromJson(parser.parse(jsonExclusao).getAsJsonObject(), RetornoObjString.class);
                                if(rObj != null && rObj.getCodigo() == 0) {
                                    Log.d("ZenterelTAG", "Foto Deletada: " + idFotoRemovida);
                                }else {
                                    Log.d("ZenterelTAG", "Erro Delete: " + rObj.getObjeto());
                                }
                            }

                            // The upload needs a flag set by a camera or gallery result and a
                            // BitmapDrawable in imgFile.
                            if(novaImagemAdicionada && imgFile != null && imgFile.getDrawable() != null && ((BitmapDrawable)imgFile.getDrawable()).getBitmap() != null ) {
                                Bitmap b = ((BitmapDrawable) imgFile.getDrawable()).getBitmap();
                                // Comparing against a freshly decoded gallery placeholder keeps
                                // the placeholder icon from being uploaded after the attachment
                                // was cancelled.
                                if(!Util.compare(b, BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery))){
                                    setMensagemThreadUi(ringProgressDialog, "Adicinando 1 foto");
                                    // The image is attached to the id returned by the server, so
                                    // it also works for a brand new post whose idpost was 0.
                                    Conexao.uploadFile(getApplicationContext(), getResources().getString(R.string.urlUploadPostImage) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" + respostaPost.getObjeto().getIdpost(), b);
                                }
                            }

                            final RespostaPost finalRespostaPost = respostaPost;
                            // The switch is visible only for types 1, 2 and 4 in initLayout, but
                            // it is read here for every type.
                            if(switchCompat.isChecked()){
                                String nome = Util.getPreferencia(getApplicationContext(), "nome");
                                // Only the first two words of the stored name are used: a
                                // three-word name keeps two, and a single word falls back to "Novo
                                // Post: ".
                                if(nome != null && !nome.equals("") && nome.split(" ").length > 1)
                                    nome = "Novo Post de " + nome.split(" ")[0] + " " + nome.split(" ")[1] + ": ";
                                else
                                    nome = "Novo Post: ";
                                // The push runs on its own thread, so the save flow does not wait
                                // for it.
                                enviarPush(nome + Util.encodeMessage(edTitulo.getText().toString()) + " - " + Util.encodeMessage(edTexto.getText().toString()));
                            }

                            // The snackbar, dismissal, callback and finish all run together on the
                            // UI thread. The callback receives the Post from the server's reply.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(view, "Post Salvo!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    ringProgressDialog.dismiss();
                                    mNovoPostCallback.onNovoPostCallback(finalRespostaPost.getObjeto());
                                    finish();
                                }
                            });
                        } else if(!isFinishing()) { // a sessão expirada já fechou a tela
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    ringProgressDialog.dismiss();
                                }
                            });
                        }
                    }catch (Exception ex){
                        // Any exception in the save thread, including a null or malformed reply,
                        // ends here, and the dialog is dismissed so the screen is usable again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                ringProgressDialog.dismiss();
                            }
                        });
                    }
                }
            }).start();

            valido = true;
        }
        return valido;
    }

    /**
     * Sends msg to the push URL on its own thread. URLEncoder turns spaces into '+', and the
     * replace turns them into %20 for the path segment. Codigo 2 shows the server message and
     * opens LoginFragAct in a new task before closing this screen. Any failure shows a short error
     * toast.
     */
    private void enviarPush(final String msg){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String json = Conexao.post(getResources().getString(R.string.urlSendPush) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" + URLEncoder.encode(msg, "UTF-8").replace("+", "%20"));
                    RetornoObjString rObj;

                    // An empty or null reply is ignored without any message.
                    if(json != null && !json.equals("")){
                        rObj = new Gson().fromJson(new JsonParser().parse(json).getAsJsonObject(), RetornoObjString.class);
                        if(rObj != null && rObj.getCodigo() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }else if(rObj != null && rObj.getCodigo() == 2){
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
                }catch (Exception ex){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao enviar push", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * ProgressDialog text must change on the UI thread, so the save thread posts each message
     * through runOnUiThread.
     */
    private void setMensagemThreadUi(final ProgressDialog pd, final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(msg);
            }
        });
    }

    /**
     * Implemented by whoever opens this screen and assigned to mNovoPostCallback before the user
     * saves.
     */
    public interface NovoPostCallback{
        /**
         * Receives the Post returned by the server after a successful save, just before the screen
         * finishes.
         */
        public void onNovoPostCallback(Post post);
        /**
         * Receives the server's message when a save reply carries codigo 2.
         */
        public void onSessionExpire(String msg);
    }

}
