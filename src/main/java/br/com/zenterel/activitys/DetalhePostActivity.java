/*
 * Shows one post: the title and text from the "titulo_texto" extra, and its images in a ListView
 * backed by DetalheAdapter. Images for the "ids_fotos" extra load on a background thread, each
 * read from FeedFragment's disk cache or fetched with Conexao.post and then cached. They are
 * appended to bitmaps on the UI thread while a progress dialog that cannot be cancelled covers the
 * screen. The activity registers itself as DetalheAdapter's static zoom callback, so onZoom shows
 * a bitmap in imgZoom, and a tap on imgZoom hides it again.
 */
package br.com.zenterel.activitys;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.adapters.DetalheAdapter;
import br.com.zenterel.adapters.FeedAdapter;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.RespostaFoto;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Detalhe de um post: titulo, texto e todas as imagens
 * (extras "titulo_texto" = titulo|texto e "ids_fotos" = ids das imagens)
 */
public class DetalhePostActivity extends AppCompatActivity implements DetalheAdapter.ZoomCallBack {

    private TextView tvTituloDetalhe, tvTextoDetalhe;
    private ListView listView;
    private ImageView imgZoom;
    private DetalheAdapter adapter;
    /**
     * Handed to DetalheAdapter at creation. It starts empty and is appended to only on the UI
     * thread, each time followed by notifyDataSetChanged.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Set only when there are ids to load. carregarImagens dismisses it at the end, so it must be
     * shown before that call.
     */
    private ProgressDialog ringProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalhe_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Detalhe");
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }

        tvTituloDetalhe = (TextView) findViewById(R.id.tvTituloDetalhe);
        tvTextoDetalhe = (TextView) findViewById(R.id.tvTextoDetalhe);
        listView = (ListView) findViewById(R.id.listDetalhe);
        imgZoom = (ImageView) findViewById(R.id.imgZoom);

        imgZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgZoom.setVisibility(View.GONE);
            }
        });

        // Static field: whichever activity ran this line last receives the onZoom calls.
        DetalheAdapter.mZoomCallBach = this;
        adapter = new DetalheAdapter(DetalhePostActivity.this, bitmaps);
        listView.setAdapter(adapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String tituloTexto = bundle.getString("titulo_texto");
            try {
                // For "A|B", the title gets decoded A and the text decoded B. With no "|", index 1
                // throws, which leaves the title set and the text unchanged. A null extra fails
                // before either call. Both cases are caught here.
                tvTituloDetalhe.setText(Util.decodeMessage(tituloTexto.split("\\|")[0]));
                tvTextoDetalhe.setText(Util.decodeMessage(tituloTexto.split("\\|")[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int[] idsFotos = bundle.getIntArray("ids_fotos");
            if (idsFotos != null && idsFotos.length > 0) {
                ringProgressDialog = ProgressDialog.show(DetalhePostActivity.this, "Aguarde ...", "Carregando Imagens ...", true);
                ringProgressDialog.setCancelable(false);
                carregarImagens(idsFotos);
            }
        }
    }

    //rotina para carregar as imagens do post
    private void carregarImagens(final int[] listIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Images are collected apart from bitmaps and handed over in one step, so the
                // adapter's list is not touched off the UI thread. Because list is declared
                // outside the try, images loaded before an exception are still shown.
                final List<Bitmap> list = new ArrayList<>();
                try {
                    // The base address from R.string.urlFindByid is followed by the UsuarioLogado,
                    // matricula and encoded senhaantiga preferences, each after a "/", and ends in
                    // "/ImagemPostById/". Appending an id therefore gives the request for one
                    // image.
                    String url = getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado")
                            + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/ImagemPostById/";
                    for (int id : listIds) {
                        // This key, Util.getSimpleNameIdPost(url, id), is also the one used to
                        // store a fetched image below, so a second visit skips the request.
                        Bitmap bitmap = FeedFragment.getBitmapFromDiskCache(Util.getSimpleNameIdPost(url, id));
                        if (bitmap != null) {
                            list.add(bitmap);
                        } else {
                            String retorno = Conexao.post(url + id);
                            if (retorno != null) {
                                // The target size is 360 x 180 dp converted to pixels. A null
                                // reply or a codigo other than 0 drops that image, so the result
                                // can be shorter than listIds while keeping the id order.
                                RespostaFoto rFoto = FeedAdapter.getObjectFoto(getApplicationContext(),
                                        (int) Util.dpToPx(getApplicationContext(), 360), (int) Util.dpToPx(getApplicationContext(), 180), retorno);
                                if (rFoto != null && rFoto.getCodigo() == 0) {
                                    list.add(rFoto.getObjeto().getBitmap());
                                    FeedFragment.addBitmapToCache(Util.getSimpleNameIdPost(url, id), rFoto.getObjeto().getBitmap());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // This runs even when loading failed or found nothing, so the dialog is dismissed
                // and the adapter refreshed, possibly with no images.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bitmaps.addAll(list);
                        adapter.notifyDataSetChanged();
                        ringProgressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onZoom(ImageView fotodetalhe, Bitmap bmp, ViewGroup parent) {
        imgZoom.setImageBitmap(bmp);
        imgZoom.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
