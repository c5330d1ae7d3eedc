/*
 * Runs in one of two modes, chosen by whether the launching intent carries extras. With extras, it
 * downloads the Base64 file of the post idpost on a worker thread, writes it as a PDF under
 * external storage and shows it in the PDFView. Without extras, it shows four buttons; each passes
 * a fixed post-type id to the static mListPostCallback and closes the activity. A reply with code
 * 2 sends the user back to the login screen.
 */
package br.com.zenterel.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Publicacoes;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;

public class PublicacaoActivity extends AppCompatActivity {

    /**
     * Static and assigned from outside; it must be set before any button is tapped in list mode,
     * or carregarListaPostagens throws a NullPointerException.
     */
    public static ListPostCallback mListPostCallback;
    private ProgressDialog ringProgressDialog;
    private PDFView pdfView;
    /**
     * Read from the "idpost" extra; Bundle.getInt returns 0 when the key is absent.
     */
    private int idpost;
    private Toolbar toolbar;
    private View view;
    private LinearLayout rrResvistas,
            btnRevistaFoco,
            btnRevistaEspacoCaulim,
            btnRevistaZenterelBarcarena,
            btnRevistaZenterelIpixuna;

    /**
     * Interface que podera ser passada para sua classe
     */
    public interface ListPostCallback {
        void onListPostCallback(int idTipoPost);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publicacao);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.parseColor("#2498CD"));
        toolbar.setLogo(R.drawable.form_ic_white_publicacoes);
        toolbar.setTitle("Publicações");
        setSupportActionBar(toolbar);

        // muda a cor da notification bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
        }

        view = findViewById(R.id.root_novo_post);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        // botão da tela
        rrResvistas = (LinearLayout) findViewById(R.id.rrResvistas);
        btnRevistaFoco = (LinearLayout) findViewById(R.id.btnRevistaFoco);
        btnRevistaEspacoCaulim = (LinearLayout) findViewById(R.id.btnRevistaEspacoCaulim);
        btnRevistaZenterelBarcarena = (LinearLayout) findViewById(R.id.btnRevistaZenterelBarcarena);
        btnRevistaZenterelIpixuna = (LinearLayout) findViewById(R.id.btnRevistaZenterelIpixuna);
        Bundle bundle = this.getIntent().getExtras();
        // Any extras bundle switches to viewer mode, even one without "idpost", in which case post
        // 0 is requested.
        if (bundle != null) {
            pdfView.setVisibility(View.VISIBLE);
            rrResvistas.setVisibility(View.GONE);
            idpost = bundle.getInt("idpost");
            carregarPdf(idpost);
        } else {
            pdfView.setVisibility(View.GONE);
            rrResvistas.setVisibility(View.VISIBLE);
            // Each button passes its own fixed type id (12, 13, 14 or 15) to the callback.
            btnRevistaFoco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carregarListaPostagens(12);
                }
            });

            btnRevistaEspacoCaulim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carregarListaPostagens(13);
                }
            });

            btnRevistaZenterelBarcarena.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carregarListaPostagens(14);
                }
            });

            btnRevistaZenterelIpixuna.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carregarListaPostagens(15);
                }
            });
        }
    }

    /**
     * Chama o callback passando o id do tipo de postagem para ser feito o reload da lista
     *
     * @param idTpPost - id do tipo do post
     */
    private void carregarListaPostagens(int idTpPost) {
        // carrega novamente a lista de arquivos com o tipo de postagem selecionado
        mListPostCallback.onListPostCallback(idTpPost);
        // Finishing returns to the caller, which reloads its list through the callback it
        // registered.
        finish();
    }

    /**
     * Acessa serviço para trazer arquivo em base64
     *
     * @param idpost - id da postagem
     */
    private void carregarPdf(final int idpost) {
        //Título Mensagem
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando Postagem ...", true);
        // The dialog cannot be cancelled; it is dismissed by the runnables posted below.
        ringProgressDialog.setCancelable(false);//não deixa que o usuário cancele a dialog

        new Thread(new Runnable() {
            public void run() {
                try {
                    // The URL adds the user, registration and encoded password, then
                    // "/ArquivoPost/" and the post id.
                    String retorno = Conexao.post(getResources().getString(R.string.urlFindByid) + "/" +
                            Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" +
                            Util.getPreferencia(getApplicationContext(), "matricula") + "/" +
                            Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))
                            + "/ArquivoPost/" + idpost);

                    // A null reply skips parsing, and the dialog is still dismissed after this
                    // block.
                    if (retorno != null) {
                        Publicacoes publicacoes = null;
                        try {
                            // The reply is read as Publicacoes first; if that throws, it is parsed
                            // as RetornoObjString to get the code and message.
                            publicacoes = new Gson().fromJson(
                                    new JsonParser().parse(retorno).getAsJsonObject(), Publicacoes.class);
                        } catch (Exception e) {
                            final RetornoObjString rObj = new Gson().fromJson(
                                    new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                            // Code 2 shows the message, opens login in a new task and finishes;
                            // any other code only shows the server message.
                            if (rObj != null && rObj.getCodigo() == 2) {
                                PublicacaoActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                        ringProgressDialog.dismiss();
                                    }
                                });
                                Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                PublicacaoActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
                                        ringProgressDialog.dismiss();
                                    }
                                });
                            }
                        }


                        // Only the first entry of the returned array is used, and nothing happens
                        // when its encoded file is null.
                        if (publicacoes != null && publicacoes.getCodigo() == 0) {
                            if (publicacoes.getObjeto()[0].getArquivoEncode() != null) {
                                // String.valueOf turns the encoded field into text before Base64
                                // decoding with the DEFAULT flags.
                                byte[] decodedString = Base64.decode(String.valueOf(publicacoes.getObjeto()[0].getArquivoEncode()), Base64.DEFAULT);

                                // mkdirs creates any missing parent folders of the app's PDF
                                // directory on external storage.
                                File path = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/br.com.zenterel/PDFs/");
                                if (!path.exists()) {
                                    path.mkdirs();
                                    path.createNewFile();
                                }
                                // The name comes from the attachment id, so downloading the same
                                // attachment again replaces the earlier file.
                                final File file = new File(path, "Anexo" + publicacoes.getObjeto()[0].getIdarquivo() + ".pdf");

                                // Opening with append set to false truncates any existing file,
                                // and the stream is closed before the UI thread reads the file.
                                FileOutputStream fop = new FileOutputStream(file, false);
                                fop.write(decodedString);
                                fop.flush();
                                fop.close();

                                // Atualiza UI
                                PublicacaoActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            showPdf(file);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    // Dismissed after the normal flow, including when the reply was null or had no
                    // file.
                    PublicacaoActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            ringProgressDialog.dismiss();
                        }
                    });
                } catch (Exception e1) {
                    // Any network, parsing or file error ends here with a generic toast and the
                    // dialog dismissed.
                    PublicacaoActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erro ao carregar publicações", Toast.LENGTH_SHORT).show();
                            ringProgressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Exibe o PDF salvo no arquivo informado
     *
     * @param file - arquivo PDF
     */
    private void showPdf(File file) {
        // Loads the file written by carregarPdf, so it must be called only after that write has
        // completed.
        pdfView.fromFile(file)
                .defaultPage(1)
                .showMinimap(false)
                .enableSwipe(true)
                .load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity and returns to whatever started it.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
