/*
 * Shows the logged-in user's profile form, fills it from a login JSON object kept in preferences,
 * and lets the user change contact data, role, password and profile photo. On creation,
 * preencheCampos fills the fields and starts two background tasks: CargoTask loads the role list
 * into the spinner, and ImageTask fetches and shows the current photo. The save button opens a
 * progress dialog and calls salvarDados, which validates the fields and posts an update URL
 * through AlterarSenhaTask; when that succeeds, the task writes the edited values back into the
 * stored login JSON. Taking or picking a photo goes through onActivityResult into uploadImageTask,
 * which shrinks the image, caches it for the feed and sends it as a multipart upload. Several
 * widgets, the selected role and the save dialog are static fields so the static task classes can
 * reach them, and each onCreate overwrites them with its own instance's objects.
 */
package br.com.zenterel.activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Cargo;
import br.com.zenterel.modelo.DadosLogin;
import br.com.zenterel.modelo.Login;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.modelo.Usuario;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.LinkedHashMapAdapter;
import br.com.zenterel.utils.Mask;
import br.com.zenterel.utils.MultipartUtility;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class AlterarDadosActivity extends AppCompatActivity {

    /**
     * Request code shared by the camera intent and the gallery chooser. onActivityResult tells
     * them apart only by whether the result carries a thumbnail extra or a data Uri.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private Bitmap bitmap;
    /**
     * Written only by the camera branch of selectImage. Below Android M it keeps its initial true.
     * On M and later it is false while the camera permission is still being requested, so that tap
     * does not launch the capture intent.
     */
    boolean granted = true;

    /**
     * Root layout used as the anchor for every Snackbar, including those shown from the static
     * AlterarSenhaTask.
     */
    private static View view;
    TextView tvUsuario;
    TextView tvMatricula;
    TextView tvFilial;
    /**
     * Static so that the static AlterarSenhaTask can read these fields and update the button. Each
     * onCreate replaces them with the current instance's widgets.
     */
    static EditText ad_senha_antiga;
    static EditText ad_nova_senha;
    static EditText ad_confirma_nova_senha;
    static Button ad_btn_salvar;
    private ProgressBar progressBar;
    private CircleImageView profile_image;
    static EditText ad_cpf;
    static EditText ad_telefone;
    static EditText ad_celular;
    static EditText ad_email;
    static EditText ad_base;
    TextView tvPerc;

    private Spinner spinnerCargo;
    private List<Cargo> cargos;
    /**
     * Selected role id. preencheCampos seeds it from the stored login, and then the spinner
     * listener overwrites it. It is sent in the update URL and saved by salvarDadosJson.
     */
    private static int idCargo;
    /**
     * Role name, set only by the spinner's selection listener. salvarDadosJson pairs it with
     * idCargo when it rebuilds the stored Cargo.
     */
    private static  String deCargo;
    /**
     * Photo path that createImageFile records with a "file:" prefix. It is kept across activity
     * recreation through the instance-state bundle.
     */
    private String fileName;
    /**
     * Dialog opened by the save click. salvarDados dismisses it when validation or the connection
     * check fails, and AlterarSenhaTask.onPostExecute dismisses it once a request returns.
     */
    private static ProgressDialog ringProgressDialogDados;
    /**
     * Non-cancelable upload dialog. uploadImageTask.onPostExecute dismisses it, or
     * onActivityResult dismisses it at once when there is no bitmap to send.
     */
    private ProgressDialog ringProgressDialog;
    /**
     * Password stored under "senhaantiga". When present, it replaces the disabled old-password
     * field in validarSenha and supplies the old password in the password-change URL.
     */
    private String senhaSalva;
    /**
     * Stays -1 unless preencheCampos finds a user object. uploadFile skips the feed cache while it
     * is -1.
     */
    private int idUsuario = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alterar_dados);

        // Assigned before the spinner lookup below, which searches inside this view.
        view = findViewById(R.id.root_ad);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Atualizar Dados");
        toolbar.setBackgroundColor(Color.parseColor("#EAEAEC"));
        toolbar.setTitleTextColor(Color.parseColor("#9E97A9"));
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Status bar colouring uses window APIs that exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }

        ad_btn_salvar = (Button) findViewById(R.id.ad_btn_salvar);
        ad_senha_antiga = (EditText) findViewById(R.id.ad_senha_antiga);
        ad_nova_senha = (EditText) findViewById(R.id.ad_nova_senha);
        ad_confirma_nova_senha = (EditText) findViewById(R.id.ad_confirma_nova_senha);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        ad_cpf = (EditText) findViewById(R.id.ad_cpf);
        ad_telefone = (EditText) findViewById(R.id.ad_telefone);
        ad_celular = (EditText) findViewById(R.id.ad_celular);
        ad_email = (EditText) findViewById(R.id.ad_email);
        ad_base = (EditText) findViewById(R.id.ad_base);

        tvUsuario = (TextView) findViewById(R.id.tvUsuario);
        tvMatricula = (TextView) findViewById(R.id.tvMatricula);
        tvFilial = (TextView) findViewById(R.id.tvFilial);
        tvPerc = (TextView) findViewById(R.id.tvPerc);
        // Hidden at start, and no code in this class makes it visible again.
        tvPerc.setVisibility(View.GONE);

        profile_image = (CircleImageView) findViewById(R.id.imgfotoProfile);

        spinnerCargo = (Spinner) view.findViewById(R.id.spinner2);

        // The masks are 14, 13 and 14 characters long: CPF, landline, then mobile. validar
        // requires exactly these lengths.
        ad_cpf.addTextChangedListener(Mask.insert("###.###.###-##", ad_cpf));
        ad_telefone.addTextChangedListener(Mask.insert("(##)####-####", ad_telefone));
        ad_celular.addTextChangedListener(Mask.insert("(##)#####-####", ad_celular));

        // The name is stored encoded and is decoded before display. Registration and branch
        // description are shown as stored.
        tvUsuario.setText("Usuário: " + Util.decodeMessage(Util.getPreferencia(getApplicationContext(), "nome")));
        tvMatricula.setText("Matrícula: "+Util.getPreferencia(getApplicationContext(), "matricula"));
        tvFilial.setText("Filial: "+Util.getPreferencia(getApplicationContext(), "descricao"));

        preencheCampos();

        senhaSalva = Util.getPreferencia(getApplicationContext(), "senhaantiga");

        // A stored password (not empty and not the text "false") is shown as one asterisk per
        // character, and the field is locked. For example, a six-character password shows
        // "******". The field then holds no real password, so later code uses senhaSalva instead.
        if (senhaSalva != null && !senhaSalva.equals("") && !senhaSalva.equals("false")) {
            int tamanho = senhaSalva.length();
            String psw="";
            for (int i=0; i<tamanho; i++) {
                psw += "*";
            }
            ad_senha_antiga.setText(psw);
            ad_senha_antiga.setEnabled(false);
        }

        ad_btn_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created before salvarDados runs because that method's failure
                // paths dismiss it.
                ringProgressDialogDados = ProgressDialog.show(AlterarDadosActivity.this, "Aguarde ...", "Salvando Imagem ...", true);
                ringProgressDialogDados.setCancelable(true);
                salvarDados();
            }
        });

        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Only a warning. The "Tirar Foto" option is still offered, and on such devices
        // resolveActivity in selectImage finds no capture activity.
        if(!isDeviceSupportCamera()){
            Snackbar.make(view, "Desculpe! Seu aparelho não suporta câmera", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Parses the "login_obj" preference as a JSON object into Login and copies each non-null value
     * into its field. A missing or malformed preference throws, the exception is printed, and any
     * remaining fields stay as laid out. The role and photo requests start only when a user object
     * exists; without one, the spinner stays empty and the default picture remains.
     */
    private void preencheCampos(){
        try {
            String loginS = Util.getPreferencia(getApplicationContext(), "login_obj");

            Gson gson = new Gson();

            JsonParser parser = new JsonParser();

            Login login = gson.fromJson(parser.parse(loginS).getAsJsonObject(), Login.class);

            if (login != null) {
               DadosLogin objeto = login.getObjeto();
               if (objeto != null) {
                   // Set before CargoTask starts so that popularSpinner can preselect this role.
                   if (objeto.getCargo() != null)
                        idCargo = objeto.getCargo().getIdcargo();
                   if (objeto.getTelfixo() != null)
                        ad_telefone.setText(objeto.getTelfixo());
                   if (objeto.getCel() != null)
                        ad_celular.setText(objeto.getCel());
                   if (objeto.getBase() != null)
                       ad_base.setText(objeto.getBase());

                   Usuario usuario = objeto.getUsuario();
                   if (usuario != null) {
                       // Recorded so that uploadFile can cache the new photo under this user's
                       // key.
                       idUsuario = objeto.getUsuario().getIdusuario();
                       if (usuario.getCpf() != null)
                           ad_cpf.setText(usuario.getCpf());
                       if (usuario.getEmail() != null)
                           ad_email.setText(usuario.getEmail());

                       // Path segments: logged-in user, registration, encoded stored password,
                       // then the resource name. ImageTask's URL also appends the user id.
                       new CargoTask(spinnerCargo).execute(getResources().getString(R.string.urlFindCargo) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" + "Cargo");
                       new ImageTask(getApplicationContext(), profile_image, progressBar).execute(getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/" + "ImagemUsuario" + "/" + usuario.getIdusuario());
                   }
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only fileName is saved. onCreate refills the form fields from preferences anyway.
        outState.putString("fileName", fileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileName = savedInstanceState.getString("fileName");
    }

    /**
     * Checks for the platform camera feature through the package manager.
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
     * Request code 10 matches the camera request in selectImage. Both outcomes return without
     * action, so after granting, the photo option has to be chosen again.
     */
    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] results)
    {
        switch (requestcode) {
            case 10:
                if (results[0] == PackageManager.PERMISSION_GRANTED) {
                } else {

                }
                return;
        }
    }

    /**
     * Options are matched by their label text, so a changed label also needs the matching
     * comparison changed.
     */
    private void selectImage() {
        final CharSequence[] options = { "Tirar Foto", "Escolher da Galeria","Cancelar" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Adicionar Foto!");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Tirar Foto")) {
                    // Runtime permission checks exist only from M on. On older versions, granted
                    // stays true and the capture intent is launched directly.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
                        } else {
                            granted = true;
                        }
                    }
                    if (granted){
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // When no app can handle image capture, resolveActivity returns null and
                        // the tap does nothing.
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null){
                            startActivityForResult(takePictureIntent, PICK_IMAGE_REQUEST);
                        }
                    }
                } else if (options[item].equals("Escolher da Galeria")) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), PICK_IMAGE_REQUEST);
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST) {
            if(resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        // Each read is wrapped separately so that a failure reading the extras
                        // still lets the Uri be tried.
                        if (data.getExtras() != null)
                            bitmap = (Bitmap) data.getExtras().get("data");
                    } catch (Exception e) {}

                    Uri filePath = null;
                    try {
                        filePath = data.getData();
                    } catch (Exception e) {}
                    try {
                        if (filePath != null) {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                            profile_image.setImageBitmap(bitmap);
                        } else {
                            profile_image.setImageBitmap(bitmap);
                        }

                        // Shown only after the bitmap is loaded. An IOException from getBitmap
                        // jumps to the catch before this line, so no dialog is left open.
                        ringProgressDialog = ProgressDialog.show(AlterarDadosActivity.this, "Aguarde ...", "Salvando Imagem ...", true);
                        ringProgressDialog.setCancelable(false);
                        // Without a bitmap there is nothing to upload; the user is told and the
                        // dialog closes right away.
                        if (bitmap != null)
                            new uploadImageTask(bitmap).execute();
                        else {
                            Snackbar.make(view, "A imagem não foi alterada", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            ringProgressDialog.dismiss();
                        }
                    }catch (IOException e)
                    {
                        e.printStackTrace();
                        Log.e("ZenterelTAG", "Erro foto: "+e.getMessage());
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                Snackbar.make(view, "Usuario cancelou a captura de imagem!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else {
                Snackbar.make(view, "Desculpe! Erro ao capturar imagem", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }
    }

    /**
     * Names the file "JPEG_" plus a ddMMyyyy_HHmmss timestamp in the public Pictures directory.
     * createTempFile adds a unique suffix before ".jpg", so two calls within one second still get
     * different files. The absolute path is stored in fileName with a "file:" prefix.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        fileName = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Non-cancelable dialog whose OK button does nothing beyond closing it.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setMessage("Enviando Imagem...")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True only when both new-password fields are blank; a null widget or empty text counts as
     * blank. salvarDados then sends a data-only update. If just one field is filled, this returns
     * false and validarSenha reports the missing one.
     */
    private boolean validarSenhaVazia() {
        if ((ad_nova_senha == null || ad_nova_senha.getText() == null || ad_nova_senha.getText().toString().equals("")) && (ad_confirma_nova_senha == null || ad_confirma_nova_senha.getText() == null || ad_confirma_nova_senha.getText().toString().equals("")))
            return true;
        else
            return false;
    }

    /**
     * Checks run in order: old password, new password, confirmation, difference from the old
     * password, then equality. The first failure shows its Snackbar and returns false.
     */
    private boolean validarSenha() {
        if (ad_senha_antiga == null || ad_senha_antiga.getText() == null || ad_senha_antiga.getText().toString().equals("")) {
            Snackbar.make(view, "Informe a senha antiga corretamente.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }
        if (ad_nova_senha == null || ad_nova_senha.getText() == null || ad_nova_senha.getText().toString().equals("")) {
            Snackbar.make(view, "Informe a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }
        if (ad_confirma_nova_senha == null || ad_confirma_nova_senha.getText() == null || ad_confirma_nova_senha.getText().toString().equals("")) {
            Snackbar.make(view, "Repita a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }
        // A disabled field holds only asterisks, so the saved password is compared instead. For
        // example, with "abc123" stored and shown as "******", typing "abc123" as the new password
        // is rejected.
        String senhaAntiga = ad_senha_antiga.isEnabled() ? ad_senha_antiga.getText().toString() : senhaSalva;
        // Both the new password and its confirmation are checked against the old one before they
        // are checked against each other.
        if (senhaAntiga.equals(ad_nova_senha.getText().toString())
                ||
            senhaAntiga.equals(ad_confirma_nova_senha.getText().toString())) {
            Snackbar.make(view, "A senha não pode ser igual a senha antiga.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }
        if (ad_nova_senha.getText().toString().equals(ad_confirma_nova_senha.getText().toString()))
            return true;
        else
            Snackbar.make(view, "Senhas não são iguais.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        return false;
    }

    /**
     * Lengths are counted on the masked text. "(12)3456-7890" has 13 characters and passes as a
     * landline, but a nine-digit number typed there has 14 and fails. Email and base only need to
     * be non-empty.
     */
    private boolean validar(){

        if (ad_cpf == null || ad_cpf.getText().toString().equals("") || ad_cpf.length() != 14) {
            Snackbar.make(view, "Informe seu CPF!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }

        if (ad_telefone == null || ad_telefone.getText().toString().equals("") || ad_telefone.length() != 13) {
            Snackbar.make(view, "Informe seu telefone!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }

        if (ad_celular == null || ad_celular.getText().toString().equals("") || ad_celular.length() != 14) {
            Snackbar.make(view, "Informe seu celular!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }

        if (ad_email == null || ad_email.getText().toString().equals("")) {
            Snackbar.make(view, "Informe seu email!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }

        if (ad_base == null || ad_base.getText().toString().equals("")) {
            Snackbar.make(view, "Informe sua base!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return false;
        }

        return true;
    }

    /**
     * Builds the feed cache key from the user id and the "versao_foto_usuario" preference. For
     * example, id 57 and version "3" give "ImagemUsuario/57/3".
     */
    private String getSimpleNameId(String param, int id){
        String[] partes = param.split("/");
        return "ImagemUsuario/"+id+"/"+Util.getPreferencia(getApplicationContext(), "versao_foto_usuario");
    }

    /**
     * Runs validar, then the connection check, then chooses the request. The masks are stripped:
     * "(12)3456-7890" is sent as "1234567890", and "123.456.789-09" as "12345678909". Email and
     * base pass through Util.encodeMessage, and the role goes as the numeric idCargo.
     */
    private void salvarDados() {
        if (validar()) {
            if (new Conexao().verificaConexao(getApplicationContext())) {
                // With both new-password fields blank, the path carries only the stored password
                // and the edited data; the other branch adds a new-password segment.
                if (validarSenhaVazia()) {
                    try {
                        new AlterarSenhaTask(getApplicationContext(), AlterarDadosActivity.this).execute(getResources().getString(R.string.urlUpdateDataUser) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" +
                                Util.getPreferencia(getApplication(), "filial") + "/" +
                                Util.getPreferencia(getApplication(), "matricula") + "/" +
                                Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" +
                                ad_telefone.getText().toString().replace("(", "").replace(")", "").replace("-", "") + "/" +
                                ad_celular.getText().toString().replace("(", "").replace(")", "").replace("-", "") + "/" +
                                Util.encodeMessage(ad_email.getText().toString()) + "/" +
                                ad_cpf.getText().toString().replace(".", "").replace("-", "") + "/" +
                                idCargo + "/" + Util.encodeMessage(ad_base.getText().toString()));
                    } catch (Exception e) {}
                }else if (validarSenha()) {
                    try {
                        // The old password in this path is senhaSalva, not text typed into
                        // ad_senha_antiga. It is followed by the encoded new password, so this URL
                        // has one more segment than the data-only one.
                        new AlterarSenhaTask(getApplicationContext(), AlterarDadosActivity.this).execute(getResources().getString(R.string.urlUpdateDataUser) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" +
                                Util.getPreferencia(getApplication(), "filial") + "/" +
                                Util.getPreferencia(getApplication(), "matricula") + "/" +
                                Util.encodeMessage(senhaSalva) + "/" +
                                Util.encodeMessage(ad_nova_senha.getText().toString()) + "/" +
                                ad_telefone.getText().toString().replace("(", "").replace(")", "").replace("-", "") + "/" +
                                ad_celular.getText().toString().replace("(", "").replace(")", "").replace("-", "") + "/" +
                                Util.encodeMessage(ad_email.getText().toString()) + "/" +
                                ad_cpf.getText().toString().replace(".", "").replace("-", "") + "/" +
                                idCargo + "/" + Util.encodeMessage(ad_base.getText().toString()));
                    } catch (Exception e) {}
                }else ringProgressDialogDados.dismiss();
            } else {
                // Offline: nothing is sent, and the save dialog is closed here because no task
                // will close it.
                Snackbar.make(view, "Sem Conexão!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                ringProgressDialogDados.dismiss();
            }
        } else ringProgressDialogDados.dismiss();
    }

    /**
     * Static nested task. It reaches the form widgets, the Snackbar anchor and the save dialog
     * through static fields. Its success branches call activity.startActivity and activity.finish,
     * so it must be built with the two-argument constructor; the one-argument constructor leaves
     * activity null.
     */
    private static class AlterarSenhaTask extends AsyncTask<String, Void, String> {
        Context context;
        AlterarDadosActivity activity;

        public AlterarSenhaTask(Context applicationContext) {
            context = applicationContext;
        }

        public AlterarSenhaTask(Context applicationContext, AlterarDadosActivity alterarDadosActivity) {
            this.context = applicationContext;
            this.activity = alterarDadosActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ad_btn_salvar.setText("Aguarde...");
            ad_btn_salvar.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String resposta = null;
            try {
                // the URL carries the passwords, so it is not logged
                Log.d("ZenterelTAG", "Atualizando dados do usuario");
                // Any exception leaves resposta null, and onPostExecute reports that as a failed
                // update.
                resposta = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(String retorno) {
            if (retorno != null) {
                ad_btn_salvar.setText("SALVO!");
                RetornoObjString r = montaLogin(retorno);
                if (r == null) {
                    Snackbar.make(view, "Erro Atualizar Dados", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (r.getCodigo()==0) {
                    Toast.makeText(context, r.getObjeto(), Toast.LENGTH_SHORT).show();
                    // Must run before finish, while the static form fields still hold this
                    // screen's values.
                    salvarDadosJson();
                    if (Util.getPreferencia(context, "primeiroacesso").equals("true")) {
                        activity.startActivity(new Intent(context, TermosDeUso.class));
                    }
                    activity.finish();
                } else if (r.getCodigo()==2) {
                    Toast.makeText(context, r.getObjeto(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(context, LoginFragAct.class);
                    // The start goes through the application context, which is not an activity, so
                    // Android requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    activity.finish();
                } else Toast.makeText(context, r.getObjeto(), Toast.LENGTH_SHORT).show();
            } else Snackbar.make(view, "Erro Atualizar Dados", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            ad_btn_salvar.setText("SALVAR");
            ad_btn_salvar.setClickable(true);
            ringProgressDialogDados.dismiss();
        }

        /**
         * Re-reads the stored login JSON and overwrites CPF and phones (digits only, as in the
         * URL), email, base and role. It then writes the JSON back. The email is also stored under
         * "emial". When a new password was typed, it replaces "senhaantiga", which later requests
         * encode into their URLs.
         */
        private void salvarDadosJson(){
            String loginS = Util.getPreferencia(context, "login_obj");

            Gson gson = new Gson();

            JsonParser parser = new JsonParser();
            Login login = gson.fromJson(parser.parse(loginS).getAsJsonObject(), Login.class);

            if (login != null) {
                DadosLogin objeto = login.getObjeto();
                Usuario usuario = objeto != null ? objeto.getUsuario() : null;

                if (objeto != null && usuario != null) {
                    usuario.setCpf(ad_cpf.getText().toString().replace("-", "").replace(".", ""));
                    usuario.setEmail(ad_email.getText().toString());

                    objeto.setBase(ad_base.getText().toString());
                    objeto.setTelfixo(ad_telefone.getText().toString().replace("(", "").replace(")", "").replace("-", ""));
                    objeto.setCel(ad_celular.getText().toString().replace("(", "").replace(")", "").replace("-", ""));
                    // idCargo and deCargo hold whatever the spinner listener last set, or the
                    // values seeded by preencheCampos.
                    objeto.setCargo(new Cargo(idCargo, deCargo));
                    objeto.setUsuario(usuario);

                    Util.setPreferencia(context, "emial", ad_email.getText().toString());
                    if (!ad_nova_senha.getText().toString().equals(""))
                        Util.setPreferencia(context, "senhaantiga", ad_nova_senha.getText().toString());
                    Util.setPreferencia(context, "login_obj", gson.toJson(login));
                }
            }
        }

        /**
         * Parses the whole response as one RetornoObjString. Any parse failure returns null, which
         * onPostExecute reports as an update error.
         */
        private RetornoObjString montaLogin(String retorno){
            RetornoObjString rObj = null;
            try {

                Gson gson = new Gson();

                JsonParser parser = new JsonParser();

                rObj = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
            } catch (Exception e) {}
            return rObj;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner, non-static task, so it uses the activity's resources, preferences, profile_image and
     * idUsuario directly.
     */
    private class uploadImageTask extends AsyncTask<Void, Integer, String> {

        Bitmap bitmap;

        public uploadImageTask(Bitmap bitmap){
            this.bitmap = bitmap;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * Sizes the image through Util.reduzirImagem against profile_image, working from a file of
         * the picked bitmap. The reduced bitmap goes into the feed cache so the feed can show the
         * new photo. It is then written to a file and sent as the "imagem" part. The URL carries
         * no photo id; the server is reached with user, branch, registration and encoded password.
         */
        private String uploadFile() {
            String responseString = null;
            try {
                String url = getResources().getString(R.string.urlUploadUserImage) + "/"
                        + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" +
                        Util.getPreferencia(getApplication(), "filial") + "/" +
                        Util.getPreferencia(getApplication(), "matricula") + "/" +
                        Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga"));
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                Bitmap bitUp = Util.reduzirImagem(profile_image, Util.getFileFromBitmap(getApplicationContext(), bitmap));
                // An early null reaches onPostExecute, which shows the generic upload error.
                if (bitUp == null) return null;
                if (idUsuario != -1)
                    FeedFragment.addBitmapToCache(getSimpleNameId(url, idUsuario), bitUp);
                File f = Util.getFileFromBitmap(getApplicationContext(), bitUp);
                if (f == null) return null;
                multipart.addFilePart("imagem", f);
                List<String> response = multipart.finish();
                // Only the last response line is kept, so the JSON reply must arrive on the final
                // line.
                for (String line : response)
                    responseString = line;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            RetornoObjString r = montaRetorno(result);
            if (r != null) {
                if (r.getCodigo() == 0)
                    Snackbar.make(view, r.getObjeto(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else if (r.getMensagem() != null && !r.getMensagem().equals(""))
                    Snackbar.make(view, r.getMensagem(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                else Snackbar.make(view, "Erro ao enviar imagem!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else Snackbar.make(view, "Erro ao enviar imagem!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            ringProgressDialog.dismiss();
        }

        /**
         * A null or non-JSON reply makes parsing throw; the error is logged and null is returned.
         */
        private RetornoObjString montaRetorno(String retorno) {
            RetornoObjString rObj = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                rObj = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
            } catch (Exception e) {
                Log.e("ZenterelTAG", "Erro Enviar Imagem: " + e.getMessage());
            }
            return rObj;
        }
    }

    /**
     * Loads the role list into the spinner. On a session error, it sends the user to the login
     * screen instead.
     */
    private class CargoTask extends AsyncTask<String, Void, String> {

        Spinner spinner;

        public CargoTask(Spinner spinner){
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String resposta = null;
            try {
                // Reads a stored response from preferences under the same key onPostExecute
                // writes. The request goes out only when that value is null or empty, so after one
                // successful load the list comes from storage.
                resposta = Util.getPreferencia(getApplicationContext(), "");
                if (resposta == null || resposta.isEmpty()) {
                    resposta = Conexao.post(params[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(String retorno) {
            if (retorno != null) {
                List<Cargo> cargos = montaRersposta(retorno);
                if (cargos != null && !cargos.isEmpty()) {
                    // The response is stored only when it produced a non-empty list, so a failed
                    // reply is fetched again next time.
                    Util.setPreferencia(getApplicationContext(), "", retorno);
                    popularSpinner(cargos, spinner);
                } else Snackbar.make(view, "Erro listar filiais", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }

        /**
         * On success, also assigns the outer cargos field and returns that list. If array parsing
         * fails, it tries the whole reply as a RetornoObjString: code 2 toasts the message, opens
         * the login screen and finishes, and the method returns null. This runs from onPostExecute
         * on the main thread, so the Toast and activity calls are allowed.
         */
        private List<Cargo> montaRersposta(String retorno) {
            List<Cargo> lerRetorno = null;
            try {

                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // The array is taken as the text after the first 42 characters, minus the final
                // character. Any change to the reply wrapper must keep this offset in step.
                JsonArray j = parser.parse(retorno.substring(42, retorno.length() - 1)).getAsJsonArray();
                cargos = new ArrayList<>();
                for (JsonElement result : j) {
                    cargos.add(gson.fromJson(result, Cargo.class));
                }
                lerRetorno = cargos;
            } catch (Exception e) {
                try {
                    Gson gson = new Gson();
                    JsonParser parser = new JsonParser();
                    RetornoObjString rObj = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
                    if (rObj != null) {
                        if (rObj.getCodigo()==2){
                            Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception e1) {
                }
            }
            return lerRetorno;
        }

        /**
         * Builds an ordered id-to-name map for the adapter. The listener maps a position back
         * through cargos, which assumes role ids are distinct. A repeated id would collapse into
         * one map entry and shift later positions away from the list.
         */
        private void popularSpinner(final List<Cargo> cargos, final Spinner spinner){
            LinkedHashMap<Integer, String> dados = new LinkedHashMap<Integer, String>();
            for (Cargo c : cargos) {
                dados.put(c.getIdcargo(), c.getNome());
            }
            //Cria o adapter utilizando um de meus adapters customizado
            LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(getApplicationContext(), R.layout.spinner, dados);
            adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
            spinner.setAdapter(adapter);

            // When the stored id is not found, getIndexSpinner returns 0 and the first role is
            // selected.
            try { spinner.setSelection(getIndexSpinner(spinner, idCargo));
            } catch (Exception e) {}

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Updates the static role fields, which the next save reads.
                    idCargo = cargos.get(position).getIdcargo();
                    deCargo = cargos.get(position).getNome();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        /**
         * Expects each item's toString to start with the numeric id followed by "=". For example,
         * "7=Tecnico" parses to 7. The index of the first match is returned, or 0 when none
         * matches.
         */
        private int getIndexSpinner(Spinner spinner, Integer idCargo){
            int index = 0;
            for (int i=0;i<spinner.getCount();i++){
                if (Integer.parseInt(spinner.getItemAtPosition(i).toString().split("=")[0]) == idCargo) {
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    /**
     * Static task that receives its widgets through the constructor instead of reaching into the
     * activity.
     */
    private static class ImageTask extends AsyncTask<String, Void, String> {

        private CircleImageView img;
        Context context;
        ProgressBar process;

        public ImageTask(Context applicationContext, CircleImageView img, ProgressBar process){
            this.context = applicationContext;
            this.img = img;
            this.process = process;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown during the fetch and set INVISIBLE afterwards, so it keeps
            // its layout space.
            process.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String resposta = null;
            try {
                // the URL carries the password, so it is not logged
                Log.d("ZenterelTAG", "Buscando foto do usuario");
                resposta = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(String retorno) {
            if (retorno != null) {
                String objFoto = montaFeed(retorno);
                if (objFoto != null && !objFoto.equals("")) {
                    // The photo arrives as Base64 text. decodeByteArray returns null for bytes it
                    // cannot decode.
                    byte[] decodedString = Base64.decode(objFoto, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    img.setImageBitmap(decodedByte);
                }
            }
            process.setVisibility(View.INVISIBLE);
        }

        /**
         * Drops the first 43 characters and the last one. A reply of 44 characters yields an empty
         * string, which the caller ignores. A shorter reply makes substring throw, and null is
         * returned.
         */
        private String montaFeed(String retorno){
            String s = null;
            try {
                s = retorno.substring(43, retorno.length() - 1);
            } catch (Exception e) {
            }
            return s;
        }
    }
}
