package br.com.zenterel.posts;

import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import br.com.zenterel.R;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.activitys.NovoPostActivity;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.utils.Util;
import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Text posts: new (J20) and edit (J21), reached from the feed's button and rows. */
public class NovoPostTest extends PostsTest {

    private static final int AZUL = 0x1E4FA0, VERDE = 0x2E9E3E;

    /** Opens the new-post screen from the drawer entry's feed, fills it and posts; returns the feed. */
    private static ListView publicar(ContainerActivity main, int entrada, String tela, int tipo,
                                     String titulo, String texto, File foto, boolean push) {
        ListView feed = entrada(main, entrada);
        main.findViewById(R.id.fab).performClick();
        NovoPostActivity novo = next(main, NovoPostActivity.class);
        assertEquals(tela, ((Toolbar) novo.findViewById(R.id.toolbar)).getTitle().toString());
        SwitchCompat enviarPush = novo.findViewById(R.id.switch_new);
        assertEquals(tipo == 7 ? View.GONE : View.VISIBLE, enviarPush.getVisibility());
        digitar(novo, R.id.edTitulo, titulo);
        digitar(novo, R.id.edTexto, texto);
        if (foto != null) {
            novo.findViewById(R.id.container_foto_post).performClick();
            daGaleria(novo, foto);
            assertEquals(View.VISIBLE, novo.findViewById(R.id.imgCancelarAnexo).getVisibility());
        }
        enviarPush.setChecked(push);
        novo.findViewById(R.id.button2).performClick();
        idleUntil(novo::isFinishing);
        assertEquals(0, dialogosAbertos());
        int id = idDoPost(feed, titulo);
        Post post = post(feed, id);
        assertEquals(tipo, post.getIdtppost());
        assertEquals(texto, Util.decodeMessage(post.getTexto()));
        assertEquals(foto != null, post.isImagem());
        return feed;
    }

    /** J20: new posts of types 1, 2, 4 and 7, with and without a photo and a push; each shows in the feed. */
    @Test
    public void novoPost() throws Exception {
        ContainerActivity main = loginAsAdmin();
        feed(main);
        ListView feed = publicar(main, R.id.btnPalavraPresidente, "Palavra do Presidente", 1,
                "Reunião de resultados", "Quinta-feira às 10h, 100% de presença + café.", foto(AZUL), true);
        esperarFoto(feed, esperarPost(feed, idDoPost(feed, "Reunião de resultados"), p -> true), R.id.imgFoto_noticia, AZUL);
        assertEquals(Collections.singletonList("Novo Post de Carlos Almeida: Reunião de resultados - Quinta-feira às 10h, 100% de presença + café."),
                decodificados());

        publicar(main, R.id.btnNoticias, "Notícias", 2, "Refeitório reformado", "Reabre na segunda.", null, false);
        feed = publicar(main, R.id.btnClassificacao, "Classificados", 4, "Vendo notebook", "Usado, com carregador.", foto(VERDE), false);
        esperarFoto(feed, esperarPost(feed, idDoPost(feed, "Vendo notebook"), p -> true), R.id.imgFoto_noticia, VERDE);
        publicar(main, R.id.imgFeedGeral, "Usuário", 7, "Achados e perdidos", "Chave encontrada na portaria.", null, false);
        assertEquals(1, Backend.pushes().size());
    }

    /** Opens the editor of the post from its feed row's options. */
    static <T extends android.app.Activity> T editar(ContainerActivity main, ListView feed, int pos, Class<T> tela) {
        View acao = linha(feed, pos).findViewById(R.id.imgAcaoPost);
        assertEquals(View.VISIBLE, acao.getVisibility());
        acao.performClick();
        escolher("Editar");
        T editor = next(main, tela);
        idleUntil(() -> dialogosAbertos() == 0);
        return editor;
    }

    /** J21: editing an own text post: new text, photo replaced, then photo removed. */
    @Test
    public void editarPost() throws Exception {
        ContainerActivity main = loginAsUser();
        ListView feed = feed(main);
        NovoPostActivity editor = editar(main, feed, posicao(feed, 3), NovoPostActivity.class);
        assertEquals("Bolo de aniversário", texto(editor, R.id.edTitulo));
        assertEquals("Hoje às 15h no refeitório, venham todos!", texto(editor, R.id.edTexto));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imgCancelarAnexo).getVisibility());
        assertTrue(daCor(0xD62728, editor.findViewById(R.id.imgFile)));

        final String texto = "Mudou para as 16h. Wi-Fi da sala: bolo%40festa";
        digitar(editor, R.id.edTexto, texto);
        editor.findViewById(R.id.container_foto_post).performClick();
        daGaleria(editor, foto(VERDE));
        editor.findViewById(R.id.button2).performClick();
        idleUntil(editor::isFinishing);
        int pos = esperarPost(feed, 3, p -> texto.equals(Util.decodeMessage(p.getTexto())));
        assertEquals(1, post(feed, 3).getIdImagemList().length);
        esperarFoto(feed, pos, R.id.imgFoto_noticia, VERDE);

        // the editor shows the text as it was saved; the photo is removed
        editor = editar(main, feed, pos, NovoPostActivity.class);
        assertEquals(texto, texto(editor, R.id.edTexto));
        editor.findViewById(R.id.imgCancelarAnexo).performClick();
        editor.findViewById(R.id.button2).performClick();
        idleUntil(editor::isFinishing);
        esperarPost(feed, 3, p -> !p.isImagem() && p.getIdImagemList() == null);
    }

    /** The pushes as the receiving phone shows them (decoded once). */
    private static java.util.List<String> decodificados() {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (String p : Backend.pushes()) {
            l.add(Util.decodeMessage(p));
        }
        return l;
    }
}
