/*
 * Builds the form for a ride post titled "Carona Amiga": departure and arrival places, date, time,
 * seats, driver, notes and at most one image. The form then saves it to a server whose address
 * carries every value as a URL path segment. When started with extras for an existing post, it
 * parses the fields back out of the post's sentence text and loads the first attached image on a
 * worker thread. Saving runs on another worker thread in this order: save the ride, delete the
 * replaced image, upload the new one, then optionally request a push. The fields foto,
 * idFotoRemovida and novaImagemAdicionada carry the image choices made on screen into that thread.
 * Results reach the caller through the static mNovoPostCallback, which has to be assigned before a
 * save completes.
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
import android.os.Build;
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
import java.util.Calendar;

public class NovoPostCarronaAmigaActivity extends AppCompatActivity{

    /**
     * Static, so it is shared by every instance of this screen. The save thread calls it on the UI
     * thread with the saved post, or with the server's message when the session has expired.
     */
    public static NovoPostCallback mNovoPostCallback;

    private RelativeLayout root_novo_post;
    private RelativeLayout container_foto_post;
    private CircleImageView imgFotoUsuario;
    private ProgressDialog ringProgressDialog;

    private EditText edTitulo;
    private EditText edTexto;
    private ImageView imgFile;
    private Toolbar toolbar;
    private EditText edVagas;
    private EditText edData;

    private EditText edHora;
    private EditText edLocalChegada;
    private EditText edLocalSaida;
    private EditText edObs;
    private EditText edMotorista;

    private SwitchCompat switchCompat;

    private View view;
    /**
     * Both flags stay true on versions below M, where no runtime permission is requested. They are
     * set to false while a request is pending, and the chosen action then resumes from
     * onRequestPermissionsResult.
     */
    boolean granted = true;
    boolean granted_foto_19 = true;
    /**
     * Camera and gallery share this one request code. onActivityResult tells them apart by whether
     * the result intent carries a Uri.
     */
    private int PICK_IMAGE_REQUEST = 1;

    private FrameLayout framImg;
    private ImageView imgIconePost;
    private ImageView imgCancelarAnexo;
    private TextView tvItemPost;
    private TextView tvNome;

    private Bitmap bitmap;
    /**
     * Kept across recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    private String fileName;

    private Button btnPostar;
    private Button btnCancelar;

    private int tppost;

    /**
     * Ids of the images of the post being edited, read from the extras. Only the first one is ever
     * loaded.
     */
    private int[] idsFotos;
    /**
     * Zero means a new post. The value is sent as the last path segment of the save URL, so the
     * server can tell an edit from an insert.
     */
    private int idpost=0;
    /**
     * Image that came from the server while editing. Its id is what gets deleted when the user
     * removes or replaces it.
     */
    private Foto foto;
    /**
     * A non-zero value makes the save thread call the remove-image endpoint for this id after the
     * post itself is saved.
     */
    private int idFotoRemovida=0;
    /**
     * Set only when the user picked or shot a picture on this screen. Without it the save thread
     * never uploads, so an unchanged image is not sent again.
     */
    private boolean novaImagemAdicionada = false;
    private RespostaPost respostaPost=null;
    /**
     * Initial values for the date and time pickers. They are taken once in onCreate, so the
     * pickers always open at the moment the screen was created, not at the last chosen value.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    /**
     * The views are found first so the edit branch can fill them. The purple styling and the field
     * parsing run only when the intent carries extras. The click listeners are attached afterwards
     * in every case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        setContentView(R.layout.novo_post_carona_amiga);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }


        // This is a single snapshot of the current date and time, used only to seed the pickers.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);


        this.view = findViewById(R.id.root_novo_post);
        this.framImg = (FrameLayout) findViewById(R.id.framImg);
        this.imgIconePost = (ImageView) findViewById(R.id.imgIconePost);
        this.imgCancelarAnexo = (ImageView) findViewById(R.id.imgCancelarAnexo);
        this.tvItemPost = (TextView) findViewById(R.id.tvItemPost);
        this.tvNome = (TextView) findViewById(R.id.tvNome);
        this.root_novo_post = (RelativeLayout) findViewById(R.id.root_novo_post);
        this.container_foto_post = (RelativeLayout) findViewById(R.id.container_foto_post);
        this.imgFile = (ImageView) findViewById(R.id.imgFile);
        this.btnPostar = (Button) findViewById(R.id.button2);
        this.btnCancelar = (Button) findViewById(R.id.button);
        this.imgFotoUsuario = (CircleImageView) findViewById(R.id.imgFotoUsuario);

        this.edTitulo = (EditText) findViewById(R.id.edTitulo);
        this.edTexto = (EditText) findViewById(R.id.edTexto);
        this.edVagas = (EditText) findViewById(R.id.edVagas);
        this.edData = (EditText) findViewById(R.id.edData);
        this.edHora = (EditText) findViewById(R.id.edHora);
        this.edLocalChegada = (EditText) findViewById(R.id.edLocalChegada);
        this.edLocalSaida = (EditText) findViewById(R.id.edLocalSaida);
        this.edObs = (EditText) findViewById(R.id.edObs);
        this.switchCompat = (SwitchCompat) findViewById(R.id.switch_new);

        // Looked up through the root view instead of the activity. Both searches cover the same
        // layout tree.
        this.edMotorista = (EditText) this.view.findViewById(R.id.edMotorista);


        // The focus listener fires both when the field gains focus and when it loses it. Checking
        // isFocused opens the picker only on gaining focus. Tapping the field while it already has
        // focus does not reopen the picker.
        if(edData !=null)
            edData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Util.hideKeyboard(NovoPostCarronaAmigaActivity.this);
                    if(edData.isFocused())
                        carregarData();
                }
            });
        if(edHora !=null)
            edHora.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Util.hideKeyboard(NovoPostCarronaAmigaActivity.this);
                    if(edHora.isFocused())
                        carregarHora();
                }
            });



        // Extras mark a launch from the feed, possibly for editing. Without them the screen keeps
        // the layout's default colors and starts blank.
        if(bundle != null){
            initLayout();
            // The post type is read under the key "7".
            this.tppost = bundle.getInt("7");
            this.idsFotos =bundle.getIntArray("ids_fotos");
            this.idpost = bundle.getInt("idposteditar");
            String texto = bundle.getString("texto_post");
            // Util.FOTO_USUARIO is a static bitmap held by Util. It is shown as the author's
            // avatar.
            this.imgFotoUsuario.setImageBitmap(Util.FOTO_USUARIO);

            // The name is stored encoded in preferences and decoded for display. Any failure is
            // only printed, and the name view keeps its layout text.
            try {
                this.tvNome.setText(Util.decodeMessage(Util.getPreferencia(getApplicationContext(), "nome")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rebuilds the fields by splitting the post sentence on fixed Portuguese phrases, and
            // every phrase must be present for the [1] lookups. For example, "... Sr(a) Ana. O
            // local de saída será (a) Centro, às 08:00, no dia X, o local de chegada será (a)
            // Praia. O veículo possui 3 vagas" yields driver Ana, departure Centro, hour 08:00,
            // date X, arrival Praia and seats 3.
            if(texto!=null){
                String motorista = texto.split(" Sr\\(a\\) ")[1].split("\\. O local de saída será \\(a\\) ")[0];
                String locSai = texto.split("local de saída será \\(a\\) ")[1].split(", às ")[0];
                String hora = texto.split(", às ")[1].split(", no dia")[0];
                String data = texto.split(", no dia ")[1].split(", o local de chegada")[0];
                String locChe = texto.split("local de chegada será \\(a\\) ")[1].split("\\. O veículo")[0];
                String vagas = texto.split(" possui ")[1].split(" vaga")[0];
                // Notes are whatever follows " OBS.:" and stay empty when the marker is absent.
                // split takes a regular expression, so the dot in " OBS.:" matches any character.
                String obs="";
                if(texto.split(" OBS.:").length>1)
                    obs = texto.split(" OBS.:")[1];

                if(locSai!=null && !locSai.equals(""))
                    this.edLocalSaida.setText(locSai.trim());
                if(locChe!=null && !locChe.equals(""))
                    this.edLocalChegada.setText(locChe.trim());
                if(data!=null && !data.equals(""))
                    this.edData.setText(data.trim());
                if(hora!=null && !hora.equals(""))
                    this.edHora.setText(hora.trim());
                if(vagas!=null && !vagas.equals(""))
                    this.edVagas.setText(vagas.trim());
                if(obs!=null && !obs.equals(""))
                    this.edObs.setText(obs.trim());
                if(this.edMotorista!=null && !this.edMotorista.equals(""))
                    this.edMotorista.setText(motorista.trim());
            }

            // The spinner is not cancelable. The UI callback at the end of carregarImagens always
            // dismisses it, even when loading fails.
            if(idpost!=0 || (idsFotos!=null && idsFotos.length>0)){
                Util.hideKeyboard(this);
                ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando Imagens ...", true);
                ringProgressDialog.setCancelable(false);
                carregarImagens(idsFotos);
            }
        }


        //Eventos
        if (container_foto_post != null)
            container_foto_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
        if(imgFile !=null)
            imgFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });

        if(framImg !=null)
            framImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
        if(btnPostar !=null)
            btnPostar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salvar();
                }
            });
        if(btnCancelar !=null)
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        // Removing the attachment only resets the view. The save thread reads the image back from
        // imgFile, so showing the gallery icon again is what prevents an upload. A server image is
        // also queued for deletion.
        if(imgCancelarAnexo !=null)
            imgCancelarAnexo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bitmap = null;
                    imgFile.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                    imgCancelarAnexo.setVisibility(View.GONE);
                    if(foto!=null)
                        idFotoRemovida = foto.getIdimagem();
                }
            });

        // This only warns the user. The "Tirar Foto" option is still offered in selectImage.
        if (!isDeviceSupportCamera()) {
            Snackbar.make(this.view, "Desculpe! Seu aparelho não suporta câmera", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Fetches at most one image, because the counter breaks on the second id. It tries the shared
     * disk cache first; on a miss it posts to the image endpoint, decodes the reply and stores it
     * in the cache. Every exception is swallowed, so the UI step still runs. A null array fails
     * inside the try, and the spinner is dismissed all the same.
     */
    private void carregarImagens(final int[] listIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The image is scaled for a 150 dp square, converted to pixels for this
                    // screen's density.
                    int larguraImg =  (int) Util.dpToPx(getApplicationContext(), 150);
                    int alturaImg =  (int) Util.dpToPx(getApplicationContext(), 150);
                    // The user, registration and encoded password preferences go into the path.
                    // The image id is appended per request.
                    String url = getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/ImagemPostById/";
                    int cont = 0;
                    for (int idImagem : listIds) {
                        cont++;
                        if (cont > 1)
                            break;

                        // The cache key is derived from the base URL plus the image id, the same
                        // key used when storing. So a key stored by FeedFragment is found here.
                        Bitmap bitmapCache = FeedFragment.getBitmapFromDiskCache(Util.getSimpleNameIdPost(url, idImagem));
                        if (bitmapCache != null) {
                            foto = new Foto(idImagem, bitmapCache);
                        } else {
                            Conexao c = new Conexao();
                            String retorno = c.post(url + idImagem);
                            if (retorno != null) {
                                RespostaFoto rFoto = getObjectFoto(getApplicationContext(), larguraImg, alturaImg, retorno);

                                // A codigo of 0 is treated as success throughout these responses.
                                if (rFoto != null && rFoto.getCodigo() == 0) {
                                    foto = new Foto(idImagem, rFoto.getObjeto().getBitmap());
                                    FeedFragment.addBitmapToCache(Util.getSimpleNameIdPost(url, idImagem), rFoto.getObjeto().getBitmap());
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                }
                // Runs after the loop whether or not an image was found. The cancel button appears
                // only when a bitmap actually arrived.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (foto != null && foto.getBitmap() != null) {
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
     * Parses the JSON reply into RespostaFoto, decodes the Base64 field fotoEncode and scales it
     * to w by h. On any exception it logs the raw JSON and returns whatever rfoto holds by then.
     * That can be null, or an object whose bitmap was never set, which is why callers check the
     * bitmap too.
     */
    public static RespostaFoto getObjectFoto(Context c,int w, int h, String json) {
        RespostaFoto rfoto = null;
        try {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonElement e = parser.parse(json).getAsJsonObject();
            rfoto = gson.fromJson(e, RespostaFoto.class);
            byte[] decodedString = Base64.decode(String.valueOf(rfoto.getObjeto().getFotoEncode()), Base64.DEFAULT);
            if (rfoto != null)
                rfoto.getObjeto().setBitmap(Util.reduzirImagem(w, h, decodedString));

        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro Buscar Imagem por Id. Json: " + json + " ---- Error: " + e.getMessage());
        }
        return rfoto;
    }


    /**
     * The keyboard is hidden again after every resume. Otherwise an EditText regaining focus could
     * bring it back over the form.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Util.hideKeyboard(this);
    }

    /**
     * Recolors the toolbar, the post button and the switch with the same purple. It turns the
     * switch on, so a push is requested by default.
     */
    private void initLayout() {
        toolbar.setBackgroundColor(Color.parseColor("#8A429B"));
        toolbar.setLogo(R.drawable.form_ic_white_carona_amiga);
        toolbar.setTitle("Carona Amiga");
        setSupportActionBar(toolbar);
        this.btnPostar.setBackgroundResource(R.drawable.edit_custom_carona);
        this.switchCompat.setTextColor(Color.parseColor("#8A429B"));
        Util.setColorSwitch(switchCompat, Color.parseColor("#8A429B"), Color.parseColor("#DCDCDC"), Color.parseColor("#E6D9EA"));
        this.switchCompat.setChecked(true);
    }


    /**
     * The picker reports monthOfYear from zero, hence the +1. For example, dayOfMonth 5 with
     * monthOfYear 2 becomes "05-03-" followed by the year, using two-digit padding.
     */
    private void carregarData() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(NovoPostCarronaAmigaActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                edData.setText(Util.stringDataHora2Digitos(dayOfMonth) + "-" + Util.stringDataHora2Digitos(monthOfYear + 1) + "-" + year);
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    /**
     * Uses a 24-hour picker. Hour 9 and minute 5 become "09:05".
     */
    private void carregarHora() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(NovoPostCarronaAmigaActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                edHora.setText(Util.stringDataHora2Digitos(hourOfDay) + ":" + Util.stringDataHora2Digitos(minute));
                // Moving focus to the seats field lets a later tap on the hour field gain focus
                // again, so the picker can reopen.
                edVagas.requestFocus();
            }
        }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * The toolbar's up arrow closes the screen without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner that salvarPost later reuses, then starts the save. If the dialog cannot
     * be shown, that error is ignored. An exception from salvarPost dismisses the dialog.
     */
    private void salvar() {
        try {
            if(validatCamposCarona()){
                try {
                    ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Salvando Post ...", true);
                    ringProgressDialog.setCancelable(false);
                } catch (Exception e) {
                }
                salvarPost();
            }
        } catch (Exception e) {
            ringProgressDialog.dismiss();
        }
    }

    /**
     * Checks the fields in a fixed order: departure, arrival, date, time, seats. Only the first
     * empty one gets a Snackbar. Driver and notes are not checked; empty notes are sent as "0"
     * later.
     */
    private boolean validatCamposCarona() {
        boolean valido = false;
        if(this.edLocalSaida != null && !this.edLocalSaida.getText().toString().equals("")){
            if(this.edLocalChegada != null && !this.edLocalChegada.getText().toString().equals("")){
                if(this.edData != null && !this.edData.getText().toString().equals("")){
                    if(this.edHora != null && !this.edHora.getText().toString().equals("")){
                        if(this.edVagas != null && !this.edVagas.getText().toString().equals("")){
                            valido=true;
                        }else
                            Snackbar.make(view, "Informa o número de vagas!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                    }else
                        Snackbar.make(view, "Informe a hora!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                }else
                    Snackbar.make(view, "Informe a data!", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
            }else
                Snackbar.make(view, "Informa o local de chegada!", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
        }else
            Snackbar.make(view, "Informa o local de saída!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        return valido;
    }


    private void selectImage() {
        // The labels are compared as strings in the click handler, so they must match the literals
        // below.
        final CharSequence[] options = {"Tirar Foto", "Escolher da Galeria", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Adicionar Foto!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Tirar Foto")) {
                    // From M onward, a missing permission starts a request with code 10 and clears
                    // the flag. The camera then opens from onRequestPermissionsResult instead of
                    // here.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                        } else {
                            granted = true;
                        }
                    }
                    if (granted)
                        showCamera();
                } else if (options[item].equals("Escolher da Galeria")) {
                    // Same flow as the camera, using request code 11 for reading external storage.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            granted_foto_19 = false;
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                        } else {
                            granted_foto_19 = true;
                        }
                    }
                    if (granted_foto_19)
                        showGaleria();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Proceeds only if some app can handle image capture. The target file is created in advance
     * and the camera is asked to write the full-size picture there.
     */
    private void showCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            Uri imageFileUri = null;
            try {
                String path = Environment.getExternalStorageDirectory().toString() + "/Android/data/br.com.zenterel/" + Util.newNameImg();
                // The path is kept in preferences under "-1", not in a field. The result branch
                // without a Uri reads it back from there, even when this activity instance no
                // longer exists.
                Util.setPreferencia(getApplicationContext(), "-1",path);
                photoFile = new File(path);
                // The folder for the app may not exist yet.
                photoFile.getParentFile().mkdirs(); // a pasta do app pode ainda não existir
                photoFile.createNewFile();
                imageFileUri = Uri.fromFile(photoFile);
            } catch (Exception e) {

            }

            if (photoFile != null)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    /**
     * Uses the same request code as the camera. The gallery result carries a Uri, which routes it
     * to the first branch of onActivityResult.
     */
    private void showGaleria() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), PICK_IMAGE_REQUEST);
    }


    /**
     * A Uri in the result means a gallery pick. Without one the picture is read from the file
     * saved in showCamera. Both paths scale the image to 500 by 300, show it and mark it as new.
     * They also queue any server image for deletion, since only one image is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST) {
                if (data != null && data.getData() != null) { // a câmera pode responder com um intent sem uri

                    try {
                        Uri fileUri = data.getData();
                        // The first helper resolves most content Uris. The _19 variant is tried
                        // only when it returns null.
                        String path = Util.getRealPathFromUri(getApplicationContext(),fileUri);
                        if(path == null)
                            path = Util.getRealPathFromUri_19(getApplicationContext(),fileUri);

                       File f = new File(path);
                        f.createNewFile();
                        bitmap = Util.reduzirImagem(500,300,f);
                        imgFile.setImageBitmap(bitmap);
                        imgCancelarAnexo.setVisibility(View.VISIBLE);
                        novaImagemAdicionada = true;

                        if(foto!=null)
                            idFotoRemovida = foto.getIdimagem();

                    } catch (Exception ex) {

                        Log.e("ZenterelTAG", "Erro Carregar Foto: " + ex.getMessage());
                    }

                } else {
                    try {
                        // This is the path stored by showCamera just before launching the camera.
                        String path = Util.getPreferencia(getApplicationContext(),"-1");
                        File f = new File(path);
                        f.createNewFile();
                        bitmap = Util.reduzirImagem(500, 300, f);

                        // Camera files often store rotation only as EXIF metadata. The bitmap is
                        // turned by the recorded angle so it displays upright; for example,
                        // ORIENTATION_ROTATE_90 rotates by 90 and swaps width and height. Any
                        // other value, including mirrored ones, leaves rotate at 0, which gives an
                        // identity matrix.
                        ExifInterface exif = new ExifInterface(path);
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
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);

                        imgFile.setImageBitmap(bitmap);
                        imgCancelarAnexo.setVisibility(View.VISIBLE);
                        novaImagemAdicionada = true;
                        if(foto!=null)
                            idFotoRemovida = foto.getIdimagem();
                    } catch (Exception ex) {
                        Log.e("ZenterelTAG", "Erro Carregar Foto Full: " + ex.getMessage());
                    }

                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Other result codes fall to the generic error below.
            Snackbar.make(this.view, "Usuario cancelou a captura de imagem!", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            Snackbar.make(this.view, "Desculpe! Erro ao capturar imagem", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    /**
     * Only fileName survives recreation this way. The camera path survives through preferences
     * instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fileName", this.fileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.fileName = savedInstanceState.getString("fileName");
    }

    /**
     * Reports whether the device declares a camera feature. It is used only for the warning in
     * onCreate.
     */
    private boolean isDeviceSupportCamera() {
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request codes 10 and 11 match the ones sent from selectImage. On a grant this continues the
     * action the user chose; a denial does nothing. The granted flags are not updated here, and
     * selectImage checks the permission again on the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera();
            }
        }
        if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showGaleria();
            }
        }
    }


    /**
     * Validates again, then does all network work on a new thread. The return value only says the
     * thread was started, not that the post was saved. The outcome is reported through the
     * Snackbar, the dialog and mNovoPostCallback.
     */
    private boolean salvarPost() {
        boolean valido = false;
        if (validatCamposCarona()) {
            ringProgressDialog.setMessage("Salvando Post ..."); // o diálogo foi aberto em salvar()
            ringProgressDialog.setCancelable(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        String retorno = null;
                        RespostaPost rPost = null;

                        Conexao c = new Conexao();
                        // Every value is a path segment, so each user field goes through
                        // Util.encodeMessage. Slashes in date and hour are turned into dashes,
                        // which matters for typed text since the pickers already write dashes.
                        // Empty notes are sent as "0".
                        String url = getResources().getString(R.string.urlSaveRide) + "/"
                                + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/"
                                + Util.getPreferencia(getApplication(), "filial") + "/"
                                + Util.getPreferencia(getApplication(), "matricula") + "/"
                                + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/"
                                + Util.encodeMessage(edLocalSaida.getText().toString()) + "/"
                                + Util.encodeMessage(edLocalChegada.getText().toString()) + "/"
                                + Util.encodeMessage(edData.getText().toString().replace("/", "-")) + "/"
                                + Util.encodeMessage(edHora.getText().toString().replace("/", "-")) + "/"
                                + Util.encodeMessage(edMotorista.getText().toString()) + "/"
                                + Util.encodeMessage(edVagas.getText().toString()) + "/"
                                + (!edObs.getText().toString().equals("") ?Util.encodeMessage(edObs.getText().toString()):"0") + "/"
                                + idpost;
                        retorno = c.post(url);


                        // The reply is first read as a RespostaPost. If that fails it is read as a
                        // RetornoObjString, where codigo 2 means an expired session: the caller is
                        // told, and the screen closes.
                        try{
                            rPost = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPost.class);
                        }catch (Exception e){
                            final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                            if (rObj != null && rObj.getCodigo() == 2) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ringProgressDialog.dismiss();
                                        mNovoPostCallback.onSessionExpire(rObj.getObjeto());
                                    }
                                });
                                finish();
                            }
                        }

                        // Steps after a successful save run in this order: delete the old image,
                        // upload the new one, request the push, then notify the caller on the UI
                        // thread.
                        if (rPost != null && rPost.getCodigo() == 0) {
                            //Deletar imagem e depois adicionar nova
                            if (idFotoRemovida != 0) {
                                setMensagemThreadUi(ringProgressDialog, "Excluindo 1 foto");
                                // The removed or replaced image is deleted through its own
                                // endpoint. A failure is only logged and does not stop the save.
                                url = getResources().getString(R.string.urlRemoveImagePost) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/"
                                        + Util.getPreferencia(getApplication(), "filial") + "/"
                                        + Util.getPreferencia(getApplication(), "matricula") + "/"
                                        + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/"
                                        + "ImagemPost/" + idFotoRemovida;
                                retorno = c.post(url);
                                RetornoObjString rDelete = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
                                if (rDelete != null && rDelete.getCodigo() == 0)
                                    Log.d("ZenterelTAG", "Foto Deletada: " + idFotoRemovida);
                                else {
                                    Log.d("ZenterelTAG", "Erro Delete: " + rDelete.getObjeto());
                                }
                            }

                            //Enviar a nova imagem, se houver uma diferente do ícone padrão
                            if (novaImagemAdicionada && imgFile != null && imgFile.getDrawable() != null
                                    && ((BitmapDrawable) imgFile.getDrawable()).getBitmap() != null) {
                                // The image is read back from the view, not from the bitmap field.
                                // The comparison with the gallery icon skips the upload when the
                                // attachment was removed after picking.
                                Bitmap bitmap = ((BitmapDrawable) imgFile.getDrawable()).getBitmap();
                                if(!Util.compare(bitmap,BitmapFactory.decodeResource(NovoPostCarronaAmigaActivity.this.getResources(),android.R.drawable.ic_menu_gallery))){
                                    setMensagemThreadUi(ringProgressDialog, "Adicinando 1 foto");
                                    c = new Conexao();
                                    // The upload targets the id returned in the save reply. This
                                    // way a new post, sent with idpost 0, still gets its image.
                                    url = getResources().getString(R.string.urlUploadPostImage) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/"
                                            + Util.getPreferencia(getApplication(), "matricula") + "/"
                                            + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" + rPost.getObjeto().getIdpost();

                                    retorno = c.uploadFile(getApplicationContext(),url, bitmap);
                                    Log.d("ZenterelTAG",String.valueOf(retorno)); // Log.d não aceita mensagem nula
                                }
                            }



                            // The push title uses the first two words of the stored name. A name
                            // with fewer than two words, or none at all, gets the generic text
                            // instead.
                            if (switchCompat.isChecked()) {
                                String nome = Util.getPreferencia(getApplicationContext(), "nome");
                                if(nome==null || nome.equals("") || nome.split(" ").length <= 1)
                                    nome="Uma nova Carona amiga foi publicada";
                                else
                                    nome = "Nova Carona Amiga publicada por "+ nome.split(" ")[0]+" "+nome.split(" ")[1] + ": ";
                                enviarPush(nome);
                            }

                            // A final copy is needed to reach the reply from the Runnable.
                            final RespostaPost finalRespostaPost = rPost;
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
                        } else if (!isFinishing()) { // a sessão expirada já fechou a tela
                            // The error Snackbar is skipped when the screen is already finishing,
                            // for example after the session-expiry branch.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    ringProgressDialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception in the thread, including a null or malformed reply, ends
                        // here. The user gets the same error message and the dialog is closed.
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
            valido = true;
        }
        return valido;
    }


    /**
     * Requests a push with msg on a thread of its own, so the save thread does not wait for it. A
     * codigo of 2 shows the server message, opens LoginFragAct in a new task and closes this
     * screen. Exceptions only show a Toast.
     */
    private void enviarPush(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String retorno = null;

                    // URLEncoder follows form encoding and turns spaces into "+". They are
                    // replaced with "%20" so the message fits a path segment; for example "Nova
                    // Carona" becomes "Nova%20Carona".
                    String url = getResources().getString(R.string.urlSendPush) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/"
                            + Util.getPreferencia(getApplicationContext(), "matricula") + "/"
                            + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" + URLEncoder.encode(msg, "UTF-8").replace("+", "%20");
                    Conexao c = new Conexao();
                    retorno = c.post(url);


                    if (retorno != null && !retorno.equals("")) {
                        final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        if (rObj != null && rObj.getCodigo() == 0)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        else if (rObj != null && rObj.getCodigo() == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                }
                            });

                            Intent i = new Intent(getApplicationContext(), LoginFragAct.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();

                        }
                    }
                } catch (Exception e) {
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
     * Worker threads use this to change the dialog text, because dialog views may only be touched
     * on the UI thread.
     */
    private void setMensagemThreadUi(final ProgressDialog pd, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(msg);
            }
        });
    }


    /**
     * Implemented by whoever opens this screen and stored in mNovoPostCallback. The first method
     * gets the Post from the save reply; the second gets the server's session-expiry message.
     */
    public interface NovoPostCallback {
        void onNovoPostCallback(Post post);
        void onSessionExpire(String msg);
    }
}
