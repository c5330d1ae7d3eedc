package br.com.zenterel.posts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import br.com.zenterel.AppTest;
import br.com.zenterel.R;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Post;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the posts area's tests: the feed's rows, list dialogs, texts on screen. */
public abstract class PostsTest extends AppTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The feed list, once its first page is shown. */
    static ListView feed(Activity main) {
        idleUntil(() -> FeedFragment.adapter != null && FeedFragment.adapter.getCount() > 0);
        return main.findViewById(R.id.listView);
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

    /** The feed row of the post. */
    static View linhaDoPost(ListView feed, int idpost) {
        return linha(feed, posicao(feed, idpost));
    }

    /** Touches the list's row at position. */
    static void tocar(ListView lista, int pos) {
        lista.performItemClick(linha(lista, pos), pos, pos);
        idle();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void digitar(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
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

    /** How many progress dialogs are on screen. */
    static int dialogosAbertos() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                n++;
            }
        }
        return n;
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
