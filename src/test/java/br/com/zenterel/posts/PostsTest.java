package br.com.zenterel.posts;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Predicate;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.adapters.FeedAdapter;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.main.MainScreenTest;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.utils.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the posts area's tests: the feed's rows, list dialogs, texts on screen, photos. */
public abstract class PostsTest extends AppTest {

    @Before
    public void permissoes() {
        // the user allows the camera and the gallery when asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The feed list on top (the drawer's feeds are laid over the first one), once its first page is shown. */
    static ListView feed(Activity main) {
        idleUntil(() -> FeedFragment.adapter != null && FeedFragment.adapter.getCount() > 0);
        ViewGroup conteudo = main.findViewById(R.id.content_main);
        return conteudo.getChildAt(conteudo.getChildCount() - 1).findViewById(R.id.listView);
    }

    static int posicao(ListView lista, int idpost) {
        ListAdapter a = lista.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Post && ((Post) o).getIdpost() == idpost) {
                return i;
            }
        }
        return -1;
    }

    static Post post(ListView lista, int idpost) {
        int i = posicao(lista, idpost);
        if (i < 0) {
            throw new AssertionError("post " + idpost + " not in the list");
        }
        return (Post) lista.getAdapter().getItem(i);
    }

    /** The list's row at position, scrolled into view. */
    static View linha(final ListView lista, final int pos) {
        lista.setSelection(pos);
        idleUntil(() -> pos >= lista.getFirstVisiblePosition() && pos <= lista.getLastVisiblePosition());
        return lista.getChildAt(pos - lista.getFirstVisiblePosition());
    }

    /** Touches a drawer entry and waits for the feed it opens. */
    static ListView entrada(Activity main, int id) {
        final FeedAdapter antes = FeedFragment.adapter;
        main.findViewById(id).performClick();
        idleUntil(() -> FeedFragment.adapter != null && FeedFragment.adapter != antes);
        return feed(main);
    }

    /** Waits for the post, in the state the condition asks, in the feed; returns its position. */
    static int esperarPost(final ListView feed, final int idpost, final Predicate<Post> estado) {
        final int[] pos = {-1};
        idleUntil(() -> {
            ListAdapter a = feed.getAdapter();
            for (int i = a.getCount() - 1; i >= 0; i--) {
                Object o = a.getItem(i);
                if (o instanceof Post && ((Post) o).getIdpost() == idpost && estado.test((Post) o)) {
                    pos[0] = i;
                    return true;
                }
            }
            return false;
        });
        return pos[0];
    }

    /** The id of the post with that title in the feed, once there. */
    static int idDoPost(final ListView feed, final String titulo) {
        final int[] id = {0};
        idleUntil(() -> {
            ListAdapter a = feed.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                Object o = a.getItem(i);
                if (o instanceof Post && titulo.equals(Util.decodeMessage(((Post) o).getTitulo()))) {
                    id[0] = ((Post) o).getIdpost();
                    return true;
                }
            }
            return false;
        });
        return id[0];
    }

    /** Waits for the feed row at position to show an image of about that colour. */
    static void esperarFoto(final ListView feed, final int pos, final int id, final int rgb) {
        idleUntil(() -> daCor(rgb, linha(feed, pos).findViewById(id)));
    }

    /** A photo as the gallery holds it: a JPEG file of one colour. */
    static File foto(int rgb) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File f = File.createTempFile("IMG_", ".jpg", dir);
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000 | rgb);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }

    /** In the "Adicionar Foto!" dialog, picks the gallery; the gallery answers with the photo. */
    static void daGaleria(Activity tela, File foto) {
        escolher("Escolher da Galeria");
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pedido.intent.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        idle();
    }

    /** The phone's camera app, from here on. */
    static void camera(Activity tela) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(tela.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MainScreenTest.Midia.class, MediaStore.AUTHORITY);
    }

    /** In the "Adicionar Foto!" dialog, picks the camera; it writes the photo where asked and answers with an empty intent. */
    static void daCamera(Activity tela, int rgb) throws IOException {
        escolher("Tirar Foto");
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        Uri saida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(foto(rgb).toPath(), new File(saida.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** The feed row of the post. */
    static View linhaDoPost(ListView feed, int idpost) {
        return linha(feed, posicao(feed, idpost));
    }

    /** Touches the list's row at position. */
    static void tocar(ListView lista, int pos) {
        lista.performItemClick(linha(lista, pos), pos, pos);
        idle();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Touches an item of the list dialog on screen. */
    static void escolher(String item) {
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (item.equals(l.getAdapter().getItem(i).toString())) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Touches the positive button of the dialog on screen. */
    static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the Snackbar shown on the activity, or null. */
    static String snackbar(Activity a) {
        idle();
        TextView t = procurar(a.getWindow().getDecorView(), R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static TextView procurar(View v, int id) {
        if (v.getId() == id && v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                TextView t = procurar(g.getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The class name of the activity the activity started last. */
    static String iniciada(Activity a) {
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** True when the image shown is of about that colour (0xRRGGBB; cached images are JPEG). */
    static boolean daCor(int rgb, ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int s = 0; s <= 16; s += 8) {
            if (Math.abs(((p >> s) & 0xFF) - ((rgb >> s) & 0xFF)) > 8) {
                return false;
            }
        }
        return true;
    }
}
