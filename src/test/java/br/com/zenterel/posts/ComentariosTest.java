/*
 * Drives the comment, like and detail screens from rows of the feed, using helpers inherited from
 * PostsTest such as loginAsAdmin, feed, linhaDoPost, next and idleUntil. Each test logs in, finds
 * a post's row by its id, clicks one view of that row and takes the activity started from the
 * container. The comment tests check that the comment list and the feed's Post object move
 * together: adding or deleting a comment changes getNumeroComentario, and editing leaves it alone.
 * Backend.falhar with a call's name and Backend.reset bring failures and an ended session into the
 * screens.
 */
package br.com.zenterel.posts;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ComentarioActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.CurtidasActivity;
import br.com.zenterel.activitys.DetalhePostActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.Post;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Comments, who liked and a post's detail, reached from the feed's rows. */
public class ComentariosTest extends PostsTest {

    /**
     * Clicks the comment icon on the post's feed row and takes the ComentarioActivity it starts.
     * The count is only checked once the progress bar is GONE, because the list fills after it
     * loads. quantos is the number of comments expected, for example 2 for post 1 and 0 for post
     * 2.
     */
    private static ComentarioActivity abrirComentarios(ContainerActivity main, ListView feed, int idpost, int quantos) {
        linhaDoPost(feed, idpost).findViewById(R.id.imgComentario).performClick();
        ComentarioActivity tela = next(main, ComentarioActivity.class);
        final ListView lista = tela.findViewById(R.id.listView2);
        idleUntil(() -> tela.findViewById(R.id.progressBar3).getVisibility() == View.GONE);
        assertEquals(quantos, lista.getCount());
        return tela;
    }

    /**
     * Types the text and clicks send. The same pair saves a new comment and also an edit, since
     * after choosing Editar the input field holds the comment being edited.
     */
    private static void enviar(ComentarioActivity tela, String comentario) {
        digitar(tela, R.id.edComentario, comentario);
        tela.findViewById(R.id.imgEnviarComentario).performClick();
    }

    /** The post's header and comments; add, edit and delete one; the feed's count follows. */
    @Test
    public void comentarios() {
        ContainerActivity main = loginAsAdmin();
        ListView feed = feed(main);
        // The Post is taken before the screen opens, and every later count assert reads this same
        // object.
        Post post = post(feed, 1);
        ComentarioActivity tela = abrirComentarios(main, feed, 1, 2);
        final ListView lista = tela.findViewById(R.id.listView2);
        assertEquals("Palavra do Presidente", texto(tela, R.id.tvTituloPostComentario));
        assertEquals("Obrigado a todos pelo empenho neste trimestre. Seguimos juntos!", texto(tela, R.id.tvTextoComentario));
        assertEquals("Carlos Almeida", texto(tela, R.id.tvNomeDonoPostCom));
        assertEquals("Ana Souza", texto(linha(lista, 0), R.id.tvNomeComentario));
        assertEquals("Parabéns a toda a equipe!", texto(linha(lista, 0), R.id.tvTextoComentario));

        enviar(tela, "Ótimo trimestre!");
        idleUntil(() -> lista.getCount() == 3);
        assertEquals("Ótimo trimestre!", texto(linha(lista, 2), R.id.tvTextoComentario));
        // The count is a string on Post, and one added comment takes it from 2 to 3.
        assertEquals("3", post.getNumeroComentario());
        // No dialog may still be open once the send has finished.
        assertEquals(0, dialogosAbertos());

        // an edit shows and keeps the text as typed, and the count stays
        tocar(lista, 2);
        // Tapping a comment offers a choice of actions, and Editar loads its text back into the
        // input field.
        escolher("Editar");
        assertEquals("Ótimo trimestre!", texto(tela, R.id.edComentario));
        // %25 would turn into % if any step decoded the text as a URL escape, and the asserts
        // below rule that out.
        enviar(tela, "Cupom do refeitório: %25OFF");
        // The emptied input field marks the end of the save.
        idleUntil(() -> texto(tela, R.id.edComentario).isEmpty());
        assertEquals(3, lista.getCount());
        assertEquals("Cupom do refeitório: %25OFF", texto(linha(lista, 2), R.id.tvTextoComentario));
        assertEquals("3", post.getNumeroComentario());

        // Deletes the first comment, not the edited one, so the two left are the seed's second
        // comment and the edited one.
        tocar(lista, 0);
        escolher("Excluir");
        // The deletion only happens after a confirmation step.
        confirmar();
        idleUntil(() -> lista.getCount() == 2);
        assertEquals("2", post.getNumeroComentario());

        // the stand-in kept them
        tela.finish();
        // A new screen loads the comments again, so its rows show what was stored, in the stored
        // order.
        ComentarioActivity outra = abrirComentarios(main, feed, 1, 2);
        ListView lista2 = outra.findViewById(R.id.listView2);
        assertEquals("Seguimos juntos.", texto(linha(lista2, 0), R.id.tvTextoComentario));
        assertEquals("Cupom do refeitório: %25OFF", texto(linha(lista2, 1), R.id.tvTextoComentario));
    }

    /** The first comment on a post with none can be edited and deleted without reopening the screen. */
    @Test
    public void primeiroComentario() {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        // Post 2 starts with no comments, so the list is empty after loading.
        ComentarioActivity tela = abrirComentarios(main, feed, 2, 0);
        final ListView lista = tela.findViewById(R.id.listView2);
        enviar(tela, "Primeiro!");
        idleUntil(() -> lista.getCount() == 1);

        // Edits the row that was just added on this screen, not one reloaded from the server.
        tocar(lista, 0);
        escolher("Editar");
        enviar(tela, "Primeiro, editado");
        idleUntil(() -> texto(tela, R.id.edComentario).isEmpty());
        assertEquals("Primeiro, editado", texto(linha(lista, 0), R.id.tvTextoComentario));

        tocar(lista, 0);
        escolher("Excluir");
        confirmar();
        idleUntil(() -> lista.getCount() == 0);
        // After one add and one delete, the feed's count is back at 0.
        assertEquals("0", post(feed, 2).getNumeroComentario());
    }

    /** A comment sent after the session ended leads back to the login screen. */
    @Test
    public void comentarioComSessaoExpirada() {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        ComentarioActivity tela = abrirComentarios(main, feed, 3, 1);
        // Resetting the backend here ends the session that the open screen still holds.
        Backend.reset();
        enviar(tela, "Chego às 15h");
        // The send must start the login screen from this activity and finish it, show a toast and
        // leave no dialog open.
        next(tela, LoginFragAct.class);
        assertTrue(tela.isFinishing());
        assertEquals("Sessão expirada. Faça login novamente.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dialogosAbertos());
        // The failed send leaves the post's count at 1.
        assertEquals("1", post(feed, 3).getNumeroComentario());
    }

    /** Comments with failing calls: a list that did not load takes a new comment; a comment not saved or not deleted stays. */
    @Test
    public void chamadasQueFalham() {
        ContainerActivity main = loginAsAdmin();
        ListView feed = feed(main);
        Post post = post(feed, 1);
        // With the loading call failing, the list stays empty even though post 1 has two comments.
        Backend.falhar("FindCommentsByPost");
        ComentarioActivity tela = abrirComentarios(main, feed, 1, 0);
        final ListView lista = tela.findViewById(R.id.listView2);
        enviar(tela, "Ótimo trimestre!");
        idleUntil(() -> lista.getCount() == 1);
        // The count is 3, not 1: it rises from the post's own 2, not from the length of the list.
        assertEquals("3", post.getNumeroComentario());

        Backend.falhar("CommentPost");
        enviar(tela, "Outro");
        // A failed save closes its dialog and keeps the list at one comment.
        idleUntil(() -> dialogosAbertos() == 0);
        assertEquals(1, lista.getCount());

        Backend.falhar("RemoveCommentsByPost");
        tocar(lista, 0);
        escolher("Excluir");
        confirmar();
        // A failed delete shows a snackbar message and keeps both the row and the count.
        idleUntil(() -> "Erro ao excluir comentário".equals(snackbar(tela)));
        assertEquals(1, lista.getCount());
        assertEquals("3", post.getNumeroComentario());
    }

    /** Who liked a post, and a post nobody liked. */
    @Test
    public void curtidas() {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        // The view linearLayout2 on a feed row opens the list of who liked the post, and post 1
        // has two likes.
        linhaDoPost(feed, 1).findViewById(R.id.linearLayout2).performClick();
        CurtidasActivity tela = next(main, CurtidasActivity.class);
        ListView lista = tela.findViewById(R.id.listCurtidas);
        assertEquals(2, lista.getCount());
        assertEquals("Ana Souza", texto(linha(lista, 0), R.id.tvNomeComentario));
        assertEquals("Mariana Costa", texto(linha(lista, 1), R.id.tvNomeComentario));

        // Post 4 has no likes, so its screen opens with an empty list.
        linhaDoPost(feed, 4).findViewById(R.id.linearLayout2).performClick();
        CurtidasActivity vazia = next(main, CurtidasActivity.class);
        assertEquals(0, ((ListView) vazia.findViewById(R.id.listCurtidas)).getCount());
    }

    /** A post's detail: title, text and all its images; a tap enlarges one. */
    @Test
    public void detalhe() {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        // Clicking the photo container of post 5 opens its detail screen.
        linhaDoPost(feed, 5).findViewById(R.id.rrContainerFotos).performClick();
        DetalhePostActivity tela = next(main, DetalhePostActivity.class);
        final ListView lista = tela.findViewById(R.id.listDetalhe);
        // The images load after the screen starts, so the test waits for four rows.
        idleUntil(() -> lista.getCount() == 4);
        assertEquals("Visita técnica", texto(tela, R.id.tvTituloDetalhe));
        assertEquals("Registro da visita técnica ao porto.", texto(tela, R.id.tvTextoDetalhe));
        // Each value is the RGB color of one seeded image, in list order, and daCor checks that an
        // ImageView shows it.
        int[] cores = {0x8C564B, 0xE377C2, 0x7F7F7F, 0xBCBD22};
        for (int i = 0; i < 4; i++) {
            assertTrue(daCor(cores[i], linha(lista, i).findViewById(R.id.fotodetalhe)));
        }
        // Clicking the third image shows it in the zoom view, which must become VISIBLE with the
        // same color.
        linha(lista, 2).findViewById(R.id.fotodetalhe).performClick();
        ImageView zoom = tela.findViewById(R.id.imgZoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertTrue(daCor(0x7F7F7F, zoom));
    }
}
