/*
 * Binds each Post in a list to a reused feed row. It fills the texts, the counters and a header
 * frame that depends on the post type, and loads up to four post photos plus an avatar off the
 * main thread, either from a disk cache or from a network call. getView resets a recycled row,
 * cancels the tasks its holder still owns, stamps the holder with the new position and wires every
 * click, so a background result is applied only while that stamp still matches. Like, unlike and
 * delete requests run in their own tasks; on a zero result code they change the shared Post or
 * list and call notifyDataSetChanged to redraw. One static AdapterCallback, set by the newest
 * constructor call, receives avatar taps, next-page requests and session-expiry notices, including
 * those raised inside the static task classes.
 */
package br.com.zenterel.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ComentarioActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.CurtidasActivity;
import br.com.zenterel.activitys.DetalhePostActivity;
import br.com.zenterel.activitys.NovoPostActivity;
import br.com.zenterel.activitys.NovoPostCarronaAmigaActivity;
import br.com.zenterel.activitys.NovoPostGaleriaActivity;
import br.com.zenterel.activitys.PublicacaoActivity;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Foto;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.RespostaFoto;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends ArrayAdapter<Post> {
    private Context context;
    private View convertView;
    /**
     * Kept apart from context because AlertDialog and the runtime permission request need an
     * Activity, while intents are started from context with FLAG_ACTIVITY_NEW_TASK.
     */
    private Activity activity;
    /**
     * Same list object handed to the ArrayAdapter constructor, so DeletarPostTask removing a Post
     * here also removes it from what the adapter shows.
     */
    public List<Post> posts;
    /**
     * Holds the decoded post text between a share click and shared(), which reads it when it
     * builds the snapshot intent.
     */
    private String textoCompartilhar;
    /**
     * Static, so every adapter instance and every static task reports to the fragment given to the
     * most recent constructor call.
     */
    private static AdapterCallback mAdapterCallback;

    public FeedAdapter(Context context, List<Post> listaPosts, Activity activity, FeedFragment feedFragment) {
        super(context, 0, listaPosts);
        this.context = context;
        this.activity = activity;
        this.posts = listaPosts;
        try {
            // The cast is checked here so a fragment lacking the interface fails at construction,
            // with a clearer message, rather than on the first callback.
            mAdapterCallback = ((AdapterCallback) feedFragment);
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must implement AdapterCallback.");
        }
    }

    @Override
    public Post getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ViewHolder holder1;

        // A fresh row looks up every view once and caches them in the holder, so later binds of
        // the same row skip findViewById.
        if (convertView == null) {
            // Inflating with a null parent means the root's layout parameters are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_feed, null);
            holder = new ViewHolder();

            holder.imgCurtir = (ImageView) convertView.findViewById(R.id.imgCurtir);
            holder.imgComentario = (ImageView) convertView.findViewById(R.id.imgComentario);
            holder.imgCompartilhar = (ImageView) convertView.findViewById(R.id.imgCompartilhar);
            holder.imgAcaoPost = (ImageView) convertView.findViewById(R.id.imgAcaoPost);
            holder.profile_image = (CircleImageView) convertView.findViewById(R.id.profile_image);
            holder.tvTexto = (TextView) convertView.findViewById(R.id.tvTexto);
            holder.tvCurtidas = (TextView) convertView.findViewById(R.id.tvCurtidas);
            holder.tvCompartilhamentos = (TextView) convertView.findViewById(R.id.tvCompartilhamentos);
            holder.tvTitulo = (TextView) convertView.findViewById(R.id.tvTitulo);
            holder.tvNomeUsuario = (TextView) convertView.findViewById(R.id.tvNomeUsuario);
            holder.tvDia = (TextView) convertView.findViewById(R.id.tvDia);
            holder.tvData = (TextView) convertView.findViewById(R.id.textView56);
            holder.triangulo = (FrameLayout) convertView.findViewById(R.id.triangulo);
            holder.topoPost = (RelativeLayout) convertView.findViewById(R.id.topoPost);
            holder.rr1foto = (RelativeLayout) convertView.findViewById(R.id.rr1foto);
            holder.rr2fotos = (LinearLayout) convertView.findViewById(R.id.rr2fotos);
            holder.llCurtidas = (LinearLayout) convertView.findViewById(R.id.linearLayout2);
            holder.rr3fotos = (RelativeLayout) convertView.findViewById(R.id.rr3fotos);
            holder.rr4fotos = (RelativeLayout) convertView.findViewById(R.id.rr4fotos);
            holder.rrContainerFotos = (RelativeLayout) convertView.findViewById(R.id.rrContainerFotos);
            holder.rrRootPost = (RelativeLayout) convertView.findViewById(R.id.rrRootPost);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            holder.imgFoto_galeria2_1 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria2_1);
            holder.imgFoto_galeria2_2 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria2_2);

            holder.imgFoto_galeria3_1 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria3_1);
            holder.imgFoto_galeria3_2 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria3_2);
            holder.imgFoto_galeria3_3 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria3_3);

            holder.imgFoto_galeria4_1 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria4_1);
            holder.imgFoto_galeria4_2 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria4_2);
            holder.imgFoto_galeria4_3 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria4_3);
            holder.imgFoto_galeria4_4 = (ImageView) convertView.findViewById(R.id.imgFoto_galeria4_4);

            // img is the single-photo view. It receives a bitmap only when exactly one photo
            // loads, and the comment, share and menu handlers use its drawable to tell such a post
            // apart.
            holder.img = (ImageView) convertView.findViewById(R.id.imgFoto_noticia);

            holder.isRunning = true;
            //Associa o layout ao holder
            convertView.setTag(holder);

        } else {

            // A recycled row still carries the previous post's holder, along with any of its tasks
            // that are still running.
            holder = (ViewHolder) convertView.getTag();

            // cancel(true) interrupts the old requests. A cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so it cannot paint the old post's data onto this row.
            if (holder.taskCurtir != null)
                holder.taskCurtir.cancel(true);
            if (holder.taskImagensPost != null)
                holder.taskImagensPost.cancel(true);
            if (holder.taskImagemUsuario != null)
                holder.taskImagemUsuario.cancel(true);
            if (holder.taskDescurtir != null)
                holder.taskDescurtir.cancel(true);

            holder.isRunning = false;
            // Clearing images and texts keeps the previous post's content from showing while the
            // new loads are pending; the gallery containers stay hidden until ImagePostTask
            // decides which one to show.
            holder.img.setImageBitmap(null);
            holder.profile_image.setImageBitmap(null);
            holder.tvTexto.setText("");
            holder.tvCurtidas.setText("");
            holder.tvCompartilhamentos.setText("");
            holder.tvTitulo.setText("");
            holder.tvNomeUsuario.setText("");
            holder.tvDia.setText("");
            holder.tvData.setText("");
            holder.rr2fotos.setVisibility(View.GONE);
            holder.rr3fotos.setVisibility(View.GONE);
            holder.rr4fotos.setVisibility(View.GONE);

            holder.imgFoto_galeria2_1.setImageBitmap(null);
            holder.imgFoto_galeria2_2.setImageBitmap(null);

            holder.imgFoto_galeria3_1.setImageBitmap(null);
            holder.imgFoto_galeria3_2.setImageBitmap(null);
            holder.imgFoto_galeria3_3.setImageBitmap(null);

            holder.imgFoto_galeria4_1.setImageBitmap(null);
            holder.imgFoto_galeria4_2.setImageBitmap(null);
            holder.imgFoto_galeria4_3.setImageBitmap(null);
            holder.imgFoto_galeria4_4.setImageBitmap(null);
        }

        //Carrega a feed do adapter
        final Post post = getItem(position);

        // Stamp read by every task's onPostExecute: a result is applied only if the holder still
        // shows the position the task was started for.
        holder.position = position;

        if (post != null) {

            // Ao chegar no ultimo item da pagina, pede a proxima pagina
            if (position == (FeedFragment.numPage * 10) - 1) {
                mAdapterCallback.onNextPosts(FeedFragment.tipoFeed, ++FeedFragment.numPage);
            }
            /*
            ---------------------------------------
               CARREGA A MOLDURA DA ITEM DA FEED
            ---------------------------------------
             */
            carregarMoldura(post.getIdtppost(), holder);

            /*
            ------------------------
               CARREGA OS DADOS
            ------------------------
             */
            carregarInfoPost(this.activity, holder, post, position);

            detalhePost(holder, post);

            // holder is reassigned on each call, so a final copy is captured by the listeners
            // below; they read the holder's views at click time, not a snapshot.
            holder1 = holder;
            holder.imgCurtir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Liking is gated by Util.permissao with PADRAO. post.isCurtiu() picks the
                    // unlike or the like URL, and each task is kept in its own holder field so a
                    // later reuse of this row can cancel it.
                    if (Util.permissao(context, Util.Modulo.PADRAO, true)) {
                        if (post.isCurtiu()) {
                            // The path is user, filial, matricula and the encoded senhaantiga
                            // preference, then a /Curtir/ segment and the post id; the like URL
                            // below has no such segment.
                            holder1.taskDescurtir = new CurtirTask(position, holder1, post, FeedAdapter.this).execute(
                                    context.getResources().getString(R.string.urlDesLikePost)
                                            + "/" + Util.getPreferencia(context, "UsuarioLogado")
                                            + "/" + Util.getPreferencia(context, "filial")
                                            + "/" + Util.getPreferencia(context, "matricula")
                                            + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
                                            + "/Curtir/" + post.getIdpost());
                        } else {
                            holder1.taskCurtir = new CurtirTask(position, holder1, post, FeedAdapter.this).execute(context.getResources().getString(R.string.urlLikePost)
                                    + "/" + Util.getPreferencia(context, "UsuarioLogado")
                                    + "/" + Util.getPreferencia(context, "filial")
                                    + "/" + Util.getPreferencia(context, "matricula")
                                    + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
                                    + "/" + post.getIdpost());
                        }
                    }
                }
            });
            holder.imgComentario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row's bitmaps are handed over through static fields on Util for the
                    // comment screen to read. They are set to null when absent so that a previous
                    // post's image is not carried over.
                    if (holder1.img != null && holder1.img.getDrawable() != null
                            && ((BitmapDrawable) holder1.img.getDrawable()).getBitmap() != null) {
                        Util.FOTO = ((BitmapDrawable) holder1.img.getDrawable()).getBitmap();
                    } else {
                        Util.FOTO = null;
                    }

                    if (holder1.profile_image != null && holder1.profile_image.getDrawable() != null
                            && ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap() != null) {
                        Util.FOTO_COMENTARIO = ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap();
                    } else {
                        Util.FOTO_COMENTARIO = null;
                    }

                    Intent it = new Intent(context, ComentarioActivity.class);
                    it.putExtra("7", post.getIdtppost());
                    it.putExtra("idpost", post.getIdpost());
                    it.putExtra("post", post);

                    it.putExtra("positionfeed", holder1.position);
                    // Title, text and the relative time shown in tvDia are joined with '|' into
                    // one extra.
                    it.putExtra("titulo_texto", post.getTitulo() + "|" + post.getTexto() + "|" +
                            holder1.tvDia.getText().toString());
                    // Keeps only the first two space-separated words of the name: a three-word
                    // name becomes its first two words, and a one-word name passes unchanged.
                    String s = post.getNomeusuario().trim();
                    if (s.split(" ").length > 1) {
                        s = s.split(" ")[0] + " " + s.split(" ")[1];
                    }
                    it.putExtra("nome_comentario", s);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
            });
            holder.imgCompartilhar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Util.permissao(context, Util.Modulo.PADRAO, true)) {
                            Bitmap imagem = null;
                            // Only the single-photo view counts here, so multi-photo and text-only
                            // posts take the snapshot path below.
                            if (holder1.img != null && holder1.img.getDrawable() != null
                                    && ((BitmapDrawable) holder1.img.getDrawable()).getBitmap() != null) {
                                imagem = ((BitmapDrawable) holder1.img.getDrawable()).getBitmap();
                            }

                            textoCompartilhar = Util.decodeMessage(post.getTexto());
                            // Without a single bitmap, the whole row is rendered to an image and
                            // shared, which needs WRITE_EXTERNAL_STORAGE. If that permission is
                            // missing, only the request (code 1) is made and this click shares
                            // nothing, so the user must tap again after granting it.
                            if (imagem == null) {
                                int permission = ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permission != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1
                                    );
                                } else {
                                    shared(holder1.rrRootPost);
                                }
                                return;
                            }

                            // Otherwise the text and the single photo go out together; the stream
                            // URI comes from Util.getUriFromBitmap, and both paths set the type to
                            // image/jpeg.
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, textoCompartilhar);
                            if (imagem != null) {
                                share.putExtra(Intent.EXTRA_STREAM, Util.getUriFromBitmap(context, imagem));
                            }
                            share.setType("image/jpeg");

                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(share);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.llCurtidas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(context, CurtidasActivity.class);
                    it.putExtra(Util.LIST_COMENTARIOS_POST, post);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
            });
            // The action menu appears for the post's author, matched against the idusuario
            // preference parsed as an int, or for a user who passes the SO_ADM check. The explicit
            // GONE in the else branch matters because a recycled row may have shown the menu for
            // another post.
            if (post.getIdusuario() == Integer.parseInt(Util.getPreferencia(context, "idusuario"))
                    || Util.permissao(context, Util.Modulo.SO_ADM, false)) {
                holder.imgAcaoPost.setVisibility(View.VISIBLE);
                holder.imgAcaoPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Takes the single-photo bitmap if one is displayed, null otherwise, and
                        // opens the delete/edit menu for this post.
                        Bitmap imagem = null;
                        if (holder1.img != null && holder1.img.getDrawable() != null
                                && ((BitmapDrawable) holder1.img.getDrawable()).getBitmap() != null) {
                            imagem = ((BitmapDrawable) holder1.img.getDrawable()).getBitmap();
                        }

                        FeedAdapter.this.Acoes(post.getIdpost(), position, holder1, post, imagem);
                    }
                });
            } else {
                holder.imgAcaoPost.setVisibility(View.GONE);
            }
            holder.profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar taps report the author's id, the avatar bitmap if it has loaded (else
                    // null) and the shortened name in tvNomeUsuario, so the callback receives what
                    // the row displays.
                    Bitmap imagem = null;
                    if (holder1.profile_image != null && holder1.profile_image.getDrawable() != null
                            && ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap() != null) {
                        imagem = ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap();
                    }
                    mAdapterCallback.onMethodCallback(post.getIdusuario(), imagem, holder1.tvNomeUsuario.getText().toString());
                }
            });
            // Tapping the name sends the same data to the callback as tapping the avatar.
            holder.tvNomeUsuario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap imagem = null;
                    if (holder1.profile_image != null && holder1.profile_image.getDrawable() != null
                            && ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap() != null) {
                        imagem = ((BitmapDrawable) holder1.profile_image.getDrawable()).getBitmap();
                    }
                    mAdapterCallback.onMethodCallback(post.getIdusuario(), imagem,
                            holder1.tvNomeUsuario.getText().toString());
                }
            });

            //Associa o layout ao holder
            convertView.setTag(holder);
        }
        return convertView;
    }

    /**
     * Builds a send intent whose stream is a snapshot of the given view and whose text is
     * textoCompartilhar, as set by the last share click. Any failure, such as a zero-sized view,
     * is swallowed, so the click then does nothing.
     */
    public void shared(RelativeLayout v) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, textoCompartilhar);
            share.putExtra(Intent.EXTRA_STREAM, Util.getUriFromBitmap(context, loadBitmapFromView(v)));
            share.setType("image/jpeg");

            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(share);
        } catch (Exception e) {

        }
    }


    /**
     * Forces the view to measure and lay out at its current size and position, then draws it into
     * a new ARGB_8888 bitmap of that size. At 4 bytes per pixel, a 1080 by 1500 view needs
     * 6,480,000 bytes. Bitmap.createBitmap throws IllegalArgumentException when width or height is
     * 0, as for a view not yet laid out.
     */
    public static Bitmap loadBitmapFromView(View v) {
        int width = v.getWidth();
        int height = v.getHeight();

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);
        v.layout((int) v.getX(), (int) v.getY(), v.getMeasuredWidth() + (int) v.getX(), v.getMeasuredHeight() + (int) v.getY());

        Bitmap b = Bitmap.createBitmap(width,
                height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Attaches the photo-area click. Types 3 and 12 to 15, which also share the publicacoes frame
     * in carregarMoldura, open PublicacaoActivity by post id. Other types open DetalhePostActivity
     * with the title/text pair and the photo ids, and nothing happens when the post has no id
     * list.
     */
    private void detalhePost(ViewHolder holder, final Post post) {
        //Quando clicar sobre a imagem vai para a tela de DETALHE
        holder.rrContainerFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //* Não abre detalhe quando for post do tipo 3, 12, 13, 14 ou 15
                    int idtppost = post.getIdtppost();
                    if (idtppost == 3
                            || idtppost == 12
                            || idtppost == 13
                            || idtppost == 14
                            || idtppost == 15) {
                        Intent it = new Intent(context, PublicacaoActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("idpost", post.getIdpost());
                        context.startActivity(it);
                    } else {
                        int[] idFotos = post.getIdImagemList();

                        if (idFotos != null) {
                            Intent it = new Intent(context, DetalhePostActivity.class);
                            it.putExtra("titulo_texto", post.getTitulo() + "|" + post.getTexto());
                            it.putExtra("ids_fotos", idFotos);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(it);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Fills the texts and the like icon, then starts the photo and avatar tasks. The text part
     * runs inside one try, so a failure such as an unparseable date leaves the later fields empty
     * but still lets the image loading below run.
     */
    private void carregarInfoPost(Activity activity, final ViewHolder holder, Post post, int position) {
        try {
            final String nomeUsuario = Util.decodeMessage(post.getNomeusuario());
            String s = nomeUsuario.trim();
            if (s.split(" ").length > 1) {
                holder.tvNomeUsuario.setText(s.split(" ")[0] + " " + s.split(" ")[1]);
            } else {
                holder.tvNomeUsuario.setText(s);
            }
            // dtpost is parsed as an English month abbreviation, day, year, 12-hour time and an
            // AM/PM marker; Locale.US lets the month and marker parse whatever the device language
            // is.
            SimpleDateFormat parser =
                    new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            Date data = parser.parse(post.getDtpost());
            // The post time is moved one hour (3,600,000 ms) later before subtracting. A post
            // stamped two hours ago therefore yields 3,600,000 ms, which Util.calcDif turns into
            // the text shown in tvDia.
            long timedif = new Date().getTime() - (data.getTime() + 1 * 60 * 60 * 1000);
            holder.tvDia.setText(Util.calcDif(timedif + ""));
            // The absolute date uses 24-hour time and the device's default locale.
            holder.tvData.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(data));
            holder.tvTexto.setText(Util.decodeMessage(post.getTexto()));
            holder.tvTitulo.setText(Util.decodeMessage(post.getTitulo()));
            // Both counters are stored on Post as strings and are shown as they are; CurtirTask
            // parses the like count when it changes it.
            holder.tvCurtidas.setText(post.getNumeroCurtidas());
            holder.tvCompartilhamentos.setText(post.getNumeroComentario());

            // The icon reflects isCurtiu, which CurtirTask flips on success before
            // notifyDataSetChanged rebinds this row.
            if (post.isCurtiu())
                holder.imgCurtir.setImageResource(R.drawable.feed_ic_like_hover);
            else
                holder.imgCurtir.setImageResource(R.drawable.feed_ic_like);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The base URL ends in /ImagemPostById/, and ImagePostTask appends each photo id to it.
        // Posts without photos hide every gallery container and the progress bar.
        if (post.isImagem()) {
            holder.img.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.taskImagensPost = new ImagePostTask(context, position, holder, post.getIdImagemList())
                    .execute(context.getResources().getString(R.string.urlFindByid)
                            + "/" + Util.getPreferencia(context, "UsuarioLogado")
                            + "/" + Util.getPreferencia(context, "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
                            + "/ImagemPostById/");
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.rr1foto.setVisibility(View.GONE);
            holder.rr2fotos.setVisibility(View.GONE);
            holder.rr3fotos.setVisibility(View.GONE);
            holder.rr4fotos.setVisibility(View.GONE);
        }

        // The avatar URL ends with the author's id, and getVersao is passed along so ImageTask can
        // build its cache key from the URL and the version. When the post has no avatar, no task
        // runs, and on a reused row the avatar stays cleared.
        if (post.isUsuarioImagem()) {
            holder.taskImagemUsuario = new ImageTask(position, holder, post.getVersao())
                    .execute(context.getResources().getString(R.string.urlFindByid)
                            + "/" + Util.getPreferencia(context, "UsuarioLogado")
                            + "/" + Util.getPreferencia(context, "matricula")
                            + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
                            + "/ImagemUsuario/"
                            + post.getIdusuario());
        }
    }

    /**
     * Picks the header background and triangle drawables by post type. Type 0 and any unlisted
     * value get the general frame with a title color of #90000000, which is black at alpha 0x90
     * (144 of 255, about 56%); types 4, 5, 6 and 8 use a white title.
     */
    private void carregarMoldura(int idtppost, ViewHolder holder) {
        switch (idtppost) {
            case 0:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_geral);
                holder.tvTitulo.setTextColor(Color.parseColor("#90000000"));
                break;
            case 1:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_palavra_presidente);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_palavra_presidente);
                holder.tvTitulo.setTextColor(Color.parseColor("#90000000"));
                break;
            case 2:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_noticias);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_noticias);
                break;
            case 3:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_publicacoes);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_publicacoes);
                break;
            case 4:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_classificados);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_classificados);
                holder.tvTitulo.setTextColor(Color.WHITE);
                break;
            case 5:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_galeria);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_galeria);
                holder.tvTitulo.setTextColor(Color.WHITE);
                break;
            case 6:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_carona_amiga);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_carona_amiga);
                holder.tvTitulo.setTextColor(Color.WHITE);
                break;
            case 8:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_calendario);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_calendario);
                holder.tvTitulo.setTextColor(Color.WHITE);
                break;
            case 12:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_publicacoes);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_publicacoes);
                break;
            case 13:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_publicacoes);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_publicacoes);
                break;
            case 14:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_publicacoes);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_publicacoes);
                break;
            case 15:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top_publicacoes);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_publicacoes);
                break;
            default:
                holder.topoPost.setBackgroundResource(R.drawable.corner_top);
                holder.triangulo.setBackgroundResource(R.drawable.triangulo_geral);
                holder.tvTitulo.setTextColor(Color.parseColor("#90000000"));
                break;
        }
    }

    /**
     * Loads one avatar. It checks the disk cache under a key from
     * Util.getSimpleNameIdUsuarioVersao; on a miss it posts the URL, strips the reply with
     * montaFeedUser, Base64-decodes it, scales it to 80 by 80 through Util.reduzirImagem and
     * stores the result in the cache. If the key is null, nothing is loaded and the result is
     * null.
     */
    private static class ImageTask extends AsyncTask<String, Void, Bitmap> {

        private int mPosition;
        private int versao;
        private ViewHolder mHolder;

        public ImageTask(int position, ViewHolder holder, int versao) {
            mPosition = position;
            mHolder = holder;
            this.versao = versao;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                Log.d("ZenterelTAG", "URL FOTO(S) USUARIO");

                String simpleUrl = Util.getSimpleNameIdUsuarioVersao(urls[0], versao);

                if (simpleUrl != null) {
                    bitmap = FeedFragment.getBitmapFromDiskCache(simpleUrl);
                    //VERIFICA SE A IMAGEM NAO ENCONTROU NO CACHE (IGUAL A NULL)
                    if (bitmap == null) {
                        String retorno = Conexao.post(urls[0]);
                        if (retorno != null) {
                            String s = montaFeedUser(retorno);
                            if (s != null) {
                                byte[] decodedString = Base64.decode(String.valueOf(s), Base64.DEFAULT);
                                bitmap = Util.reduzirImagem(80, 80, decodedString);
                                //ADICIONA NO CACHE
                                FeedFragment.addBitmapToCache(Util.getSimpleNameIdUsuarioVersao(urls[0], versao), bitmap);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The avatar is applied only if the holder still shows the same position and a bitmap
            // arrived; otherwise the row keeps what it has.
            if (mHolder.position == mPosition && bitmap != null) {
                mHolder.profile_image.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Loads up to four photos of one post. Each comes from the disk cache by a key from
     * Util.getSimpleNameIdPost or, on a miss, by posting the base URL plus the id and scaling the
     * reply to 360 by 180 dp. The size of the resulting list decides the gallery layout.
     */
    private static class ImagePostTask extends AsyncTask<String, Void, List<Bitmap>> {

        private int mPosition;
        private Context context;
        private ViewHolder mHolder;
        private int[] listIds;

        public ImagePostTask(Context applicationContext, int position, ViewHolder holder, int[] idImagemList) {
            mPosition = position;
            mHolder = holder;
            context = applicationContext;
            listIds = idImagemList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before loading, so the spinner shows even when every photo
            // is already cached.
            mHolder.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Bitmap> doInBackground(String... urls) {
            try {
                Log.d("ZenterelTAG", "URL FOTO(S) FEED");

                List<Bitmap> list = new ArrayList<>();

                // Carrega no maximo 4 imagens por post
                int totalLoadFeed = 5;
                
                // totalLoadFeed is decremented before the check. Ids one to four bring it to 4, 3,
                // 2 and 1; the fifth makes it 0 and breaks, so at most four ids are processed.
                for (int id : listIds) {

                    if(--totalLoadFeed == 0)
                        break;

                    // Cache hits are added without any network call, so a post whose photos are
                    // all cached never reaches Conexao.
                    Bitmap bitmap = FeedFragment.getBitmapFromDiskCache(Util.getSimpleNameIdPost(urls[0], id));

                    if (bitmap != null) {
                        list.add(bitmap);

                    } else {
                        // A null reply skips this id and moves on. A parsed reply with a nonzero
                        // code, or no parsed reply at all, stops the loop and keeps the photos
                        // gathered so far.
                        String retorno = Conexao.post(urls[0] + id);
                        if (retorno != null) {
                            final RespostaFoto rFoto = getObjectFoto(context,
                                    (int) Util.dpToPx(context, 360), (int) Util.dpToPx(context, 180),
                                    retorno);
                            if (rFoto != null && rFoto.getCodigo() == 0) {
                                list.add(rFoto.getObjeto().getBitmap());
                                //ADICIONA NO CACHE
                                FeedFragment.addBitmapToCache(Util.getSimpleNameIdPost(urls[0], id), rFoto.getObjeto().getBitmap());
                            } else {
                                break;
                            }
                        }
                    }
                }

                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when an exception escapes the loop; onPostExecute then leaves the photo
            // views untouched.
            return null;
        }

        @Override
        protected void onPostExecute(List<Bitmap> list) {
            // Results for a reused row are dropped, and its spinner is left to the newer task.
            if (mHolder.position == mPosition) {
                if (list != null) {
                    carregaImagensItemFeed(mHolder, list);
                }
                // INVISIBLE, unlike GONE, keeps the spinner's space in the layout.
                mHolder.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends one like or unlike request. The holder and position guard the UI update, and the Post
     * is changed in place so the new state survives rebinding.
     */
    private static class CurtirTask extends AsyncTask<String, Void, String> {
        private int mPosition;
        private ViewHolder mHolder;
        private Post post;
        private FeedAdapter adapter;

        public CurtirTask(int position, ViewHolder holder, Post post, FeedAdapter adapter) {
            mPosition = position;
            mHolder = holder;
            this.post = post;
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.d("ZenterelTAG", "URL CURTIR");

                return Conexao.post(urls[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mHolder.position == mPosition) {
                // A null reply means the request failed outright and shows the error snackbar. A
                // reply with a nonzero code changes nothing here; code 2 is handled inside
                // montaRetorno.
                if (result != null) {
                    RetornoObjString retorno = montaRetorno(result);
                    if (retorno != null && retorno.getCodigo() == 0) {

                        // The toggle follows isCurtiu rather than which URL was sent: a post with
                        // count 7 and isCurtiu false becomes count 8 and true, and
                        // notifyDataSetChanged redraws the icon and the counter.
                        if (post.isCurtiu()) {
                            post.setNumeroCurtidas("" + (Integer.parseInt(post.getNumeroCurtidas()) - 1));
                            post.setCurtiu(false);
                        } else {
                            post.setNumeroCurtidas("" + (Integer.parseInt(post.getNumeroCurtidas()) + 1));
                            post.setCurtiu(true);
                        }
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Snackbar.make(mHolder.imgCurtir, "Erro ao curtir", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        }

        /**
         * Returns the parsed reply only for code 0. For code 2 it passes the reply's objeto to
         * onSessionExpire on the shared callback and returns null, as it also does for every other
         * code and for JSON that fails to parse.
         */
        private RetornoObjString montaRetorno(String json) {
            try {
                Gson gson = new Gson();
                JsonParser parser1 = new JsonParser();
                JsonElement e = parser1.parse(json).getAsJsonObject();
                RetornoObjString re = gson.fromJson(e, RetornoObjString.class);

                if (re != null && re.getCodigo() == 0) {
                    return re;
                } else if (re.getCodigo() == 2) {
                    // Codigo 2: sessao expirada
                    mAdapterCallback.onSessionExpire(re.getObjeto());
                }

            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * Sends a delete request for one post and, on success, removes that post from the list backing
     * the adapter.
     */
    private static class DeletarPostTask extends AsyncTask<String, Void, String> {
        private int mPosition;
        private ViewHolder mHolder;
        private FeedAdapter adapterFeed;
        List<Post> posts;
        Post post;

        public DeletarPostTask(FeedAdapter adapterFeed, int position, ViewHolder holder, List<Post> posts, Post post) {
            mPosition = position;
            mHolder = holder;
            this.adapterFeed = adapterFeed;
            this.posts = posts;
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.d("ZenterelTAG", "URL DELETAR");

                return Conexao.post(urls[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // When the holder has been rebound to another position by the time the reply arrives,
            // the snackbar and the list update are both skipped.
            if (mHolder.position == mPosition) {
                if (result != null) {
                    RetornoObjString retorno = montaRetorno(result);
                    if (retorno != null && retorno.getCodigo() == 0) {
                        Snackbar.make(mHolder.imgAcaoPost, "Post Deletado!", Snackbar.LENGTH_LONG).setAction("Action", null).show();

                        // List.remove(Object) drops the first element equal to post; the change
                        // shows once notifyDataSetChanged runs.
                        posts.remove(post);

                        adapterFeed.notifyDataSetChanged();
                    }

                }
            }
        }

        /**
         * Handles codes the same way as CurtirTask.montaRetorno: 0 returns the reply, 2 forwards
         * objeto to onSessionExpire, and anything else gives null.
         */
        private RetornoObjString montaRetorno(String json) {
            try {
                Gson gson = new Gson();
                JsonParser parser1 = new JsonParser();
                JsonElement e = parser1.parse(json).getAsJsonObject();
                RetornoObjString re = gson.fromJson(e, RetornoObjString.class);

                if (re != null && re.getCodigo() == 0) {
                    return re;
                } else if (re.getCodigo() == 2) {
                    // Codigo 2: sessao expirada
                    mAdapterCallback.onSessionExpire(re.getObjeto());
                }

            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * Returns the reply with its first 42 characters and its last character cut off, and ImageTask
     * Base64-decodes what remains. A reply shorter than 43 characters makes substring throw; the
     * error is logged and null is returned.
     */
    private static String montaFeedUser(String json) {
        String s = null;
        try {
            s = json.substring(42, json.length() - 1);

        } catch (Exception e) {
            Log.e("ZenterelTAG", "GSON2: " + e.getMessage());
        }
        return s;
    }

    /**
     * Applies the same cut to a JSON array of Foto objects, keeps at most MAX_LOAD of them and
     * decodes each into a bitmap scaled to 180 by 180 dp. An error part-way returns the photos
     * decoded before it, or null if the array itself did not parse.
     */
    private static List<Foto> getListObjectFoto(Context context, String json) {

        final int MAX_LOAD = 4;

        List<Foto> lista = null;
        try {
            Gson gson = new Gson();
            JsonParser parser1 = new JsonParser();

            JsonArray j = parser1.parse(json.substring(42, json.length() - 1)).getAsJsonArray();

            lista = new ArrayList<>();

            // The bound is the smaller of the array size and 4: six entries give 4 iterations,
            // three entries give 3.
            for (int i = 0; i < (j.size() <= MAX_LOAD ? j.size() : MAX_LOAD); i++) {
                Foto obj = gson.fromJson(j.get(i), Foto.class);
                byte[] decodedString = Base64.decode(String.valueOf(obj.getFotoEncode()), Base64.DEFAULT);
                Bitmap bitmap = Util.reduzirImagem(
                        (int) Util.dpToPx(context, 180),
                        (int) Util.dpToPx(context, 180),
                        decodedString);
                obj.setBitmap(bitmap);
                lista.add(obj);
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", "GSON2: " +e.getMessage());
        }
        return lista;

    }

    /**
     * Parses a single-object reply into RespostaFoto, Base64-decodes its objeto's fotoEncode and
     * attaches a bitmap scaled to w by h. Any error is logged together with the raw JSON, and
     * whatever was parsed so far is returned, so callers check both for null and for codigo 0.
     */
    public static RespostaFoto getObjectFoto(Context c, int w, int h, String json) {
        RespostaFoto rfoto = null;
        try {
            Gson gson = new Gson();
            JsonParser parser1 = new JsonParser();
            JsonElement e = parser1.parse(json).getAsJsonObject();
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
     * Shows exactly one gallery container, chosen by photo count, and fills its views in list
     * order. Zero photos hide all four containers, and more than four fall back to the four-photo
     * layout with the first four bitmaps. Only the single-photo case sets img.
     */
    private static void carregaImagensItemFeed(ViewHolder mHolder, List<Bitmap> bitmaps) {
        int numFotos = bitmaps.size();
        switch (numFotos) {
            case 0:
                mHolder.rr1foto.setVisibility(View.GONE);
                mHolder.rr2fotos.setVisibility(View.GONE);
                mHolder.rr3fotos.setVisibility(View.GONE);
                mHolder.rr4fotos.setVisibility(View.GONE);
                break;
            case 1:
                mHolder.rr1foto.setVisibility(View.VISIBLE);
                mHolder.rr2fotos.setVisibility(View.GONE);
                mHolder.rr3fotos.setVisibility(View.GONE);
                mHolder.rr4fotos.setVisibility(View.GONE);
                mHolder.img.setImageBitmap(bitmaps.get(0));
                break;
            case 2:
                mHolder.rr1foto.setVisibility(View.GONE);
                mHolder.rr2fotos.setVisibility(View.VISIBLE);
                mHolder.rr3fotos.setVisibility(View.GONE);
                mHolder.rr4fotos.setVisibility(View.GONE);
                mHolder.imgFoto_galeria2_1.setImageBitmap(bitmaps.get(0));
                mHolder.imgFoto_galeria2_2.setImageBitmap(bitmaps.get(1));
                break;
            case 3:
                mHolder.rr1foto.setVisibility(View.GONE);
                mHolder.rr2fotos.setVisibility(View.GONE);
                mHolder.rr3fotos.setVisibility(View.VISIBLE);
                mHolder.rr4fotos.setVisibility(View.GONE);
                mHolder.imgFoto_galeria3_1.setImageBitmap(bitmaps.get(0));
                mHolder.imgFoto_galeria3_2.setImageBitmap(bitmaps.get(1));
                mHolder.imgFoto_galeria3_3.setImageBitmap(bitmaps.get(2));
                break;
            case 4:
                mHolder.rr1foto.setVisibility(View.GONE);
                mHolder.rr2fotos.setVisibility(View.GONE);
                mHolder.rr3fotos.setVisibility(View.GONE);
                mHolder.rr4fotos.setVisibility(View.VISIBLE);
                mHolder.imgFoto_galeria4_1.setImageBitmap(bitmaps.get(0));
                mHolder.imgFoto_galeria4_2.setImageBitmap(bitmaps.get(1));
                mHolder.imgFoto_galeria4_3.setImageBitmap(bitmaps.get(2));
                mHolder.imgFoto_galeria4_4.setImageBitmap(bitmaps.get(3));
                break;
            default:
                mHolder.rr1foto.setVisibility(View.GONE);
                mHolder.rr2fotos.setVisibility(View.GONE);
                mHolder.rr3fotos.setVisibility(View.GONE);
                mHolder.rr4fotos.setVisibility(View.VISIBLE);
                mHolder.imgFoto_galeria4_1.setImageBitmap(bitmaps.get(0));
                mHolder.imgFoto_galeria4_2.setImageBitmap(bitmaps.get(1));
                mHolder.imgFoto_galeria4_3.setImageBitmap(bitmaps.get(2));
                mHolder.imgFoto_galeria4_4.setImageBitmap(bitmaps.get(3));
                break;
        }
    }

    /**
     * Caches a row's views and owns its in-flight tasks. position is the adapter position last
     * bound, which every task compares before touching the views; the task fields exist so getView
     * can cancel them on reuse.
     */
    static class ViewHolder {
        ImageView
                imgCurtir, imgComentario, imgCompartilhar, imgAcaoPost,
                imgFoto_galeria2_1, imgFoto_galeria2_2,
                imgFoto_galeria3_1, imgFoto_galeria3_2, imgFoto_galeria3_3,
                imgFoto_galeria4_1, imgFoto_galeria4_2, imgFoto_galeria4_3, imgFoto_galeria4_4,
                img;
        CircleImageView profile_image;

        LinearLayout llCurtidas;
        LinearLayout rr2fotos;
        RelativeLayout rr1foto, rrContainerFotos, rrRootPost, rr3fotos, rr4fotos, topoPost;
        FrameLayout triangulo;
        ProgressBar progressBar;
        TextView tvTexto, tvCurtidas, tvCompartilhamentos, tvTitulo, tvNomeUsuario, tvDia, tvData;
        AsyncTask taskCurtir, taskImagensPost, taskImagemUsuario, taskDescurtir;
        boolean isRunning;
        int position;
    }

    /**
     * Implemented by the fragment given to the constructor. onMethodCallback receives avatar or
     * name taps, onNextPosts receives the feed type and the new page number from getView, and
     * onSessionExpire receives the objeto of a code-2 reply.
     */
    public interface AdapterCallback {
        void onMethodCallback(int idUsuario, Bitmap foto, String nome);

        void onNextPosts(int tppost, int page);

        void onSessionExpire(String objeto);
    }

    /**
     * Opens the post menu. The chosen index is mapped back to its label, so the labels in options
     * and the equals checks must stay in step. Deletar asks for confirmation before starting
     * DeletarPostTask, and Editar opens an editor chosen by post type.
     */
    public void Acoes(final int idpost, final int position, final ViewHolder holder, final Post post, Bitmap foto) {

        final CharSequence[] options = {"Deletar", "Editar", "Cancelar"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("OPÇÕES:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Deletar")) {

                    new AlertDialog.Builder(activity)
                            .setTitle("Atenção")
                            .setMessage("Deseja realmente excluir este post?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The delete URL follows the like URL's order (user, filial,
                                    // matricula, encoded senhaantiga), with a /Post/ segment
                                    // before the post id.
                                    new DeletarPostTask(FeedAdapter.this, position, holder, posts, post)
                                            .execute(context.getResources().getString(R.string.urlRemovePost)
                                                    + "/" + Util.getPreferencia(context, "UsuarioLogado")
                                                    + "/" + Util.getPreferencia(context, "filial")
                                                    + "/" + Util.getPreferencia(context, "matricula")
                                                    + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
                                                    + "/Post/" + idpost);
                                }
                            })
                            .setNegativeButton("Não", null).show();
                } else if (options[item].equals("Editar")) {
                    try {
                        Intent it;
                        // Type 5 opens NovoPostGaleriaActivity, type 6 opens
                        // NovoPostCarronaAmigaActivity and every other type opens
                        // NovoPostActivity. Each receives the type under key "7", the photo ids,
                        // the decoded title and text, and the id of the post to edit.
                        if (post.getIdtppost() == 5) {
                            it = new Intent(context, NovoPostGaleriaActivity.class);
                        } else if (post.getIdtppost() == 6) {
                            it = new Intent(context, NovoPostCarronaAmigaActivity.class);
                        } else {
                            it = new Intent(context, NovoPostActivity.class);
                        }
                        it.putExtra("7", post.getIdtppost());
                        it.putExtra("ids_fotos", post.getIdImagemList());
                        it.putExtra("titulo_post", Util.decodeMessage(post.getTitulo()));
                        it.putExtra("texto_post", Util.decodeMessage(post.getTexto()));
                        it.putExtra("idposteditar", idpost);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (options[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
