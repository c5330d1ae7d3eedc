// Backend stand-in: the in-memory state of the stand-in server and its loading from the seed file
// (stubs/backend/seed.json, or the file named by the system property "standin.seed").
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Backend.enc;

final class Dados {

    static final long HORA = 60L * 60 * 1000;
    static final long DIA = 24 * HORA;

    // Same field names as the app's models Filial, Perfil and Cargo: sent as they are.
    static class Filial {
        int idfilial;
        String descricao;
    }

    static class Perfil {
        int idperfil;
        String descricao;
    }

    static class Cargo {
        int idcargo;
        String nome;
    }

    static class Usuario {
        int id, idfilial, idperfil, idcargo, versao;
        String matricula, senha;                 // plain
        String nome;                             // plain
        String email, cpf, telfixo, cel, base;   // plain
        boolean primeiroAcesso, ativo = true;
        byte[] foto;                             // PNG, null = no photo
        long dtcadastro;
    }

    static class Post {
        int id, tipo, idusuario, status = 1;
        String titulo, texto;                    // encoded
        long dtpost, dtentrada;
        Long dtfim;
        List<Integer> imagens = new ArrayList<>();
        Set<Integer> curtiram = new LinkedHashSet<>();
        Arquivo arquivo;
    }

    static class Imagem {
        int id, idpost;
        byte[] bytes;
    }

    static class Arquivo {
        int id;
        String titulo;                           // encoded
        long dtinclusao;
        byte[] pdf;
    }

    static class Comentario {
        int id, idpost, idusuario;
        String descricao;                        // encoded
        long dt;
    }

    static class Pesquisa {
        int id;
        String titulo, texto;                    // encoded
        List<Pergunta> perguntas = new ArrayList<>();
    }

    static class Pergunta {
        int id;
        String pergunta;                         // encoded
        List<Resposta> respostas = new ArrayList<>();
    }

    static class Resposta {
        int id;
        String resposta;                         // encoded
    }

    static class Voto {
        int id, idusuario, idresposta;
        long dt;
    }

    static class Acesso {
        int idusuario;
        long quando;
    }

    static class Sessao {
        int idusuario;
    }

    static class Redefinicao {
        String token, issuer;
        int idusuario;
        boolean usada;
    }

    static class Video {
        String videoId, titulo, descricao;
        int cor;
        long publicado;
    }

    final List<Filial> filiais = new ArrayList<>();
    final List<Perfil> perfis = new ArrayList<>();
    final List<Cargo> cargos = new ArrayList<>();
    final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Imagem> imagens = new LinkedHashMap<>();
    final Map<Integer, Comentario> comentarios = new LinkedHashMap<>();
    final List<Pesquisa> pesquisas = new ArrayList<>();
    final List<Voto> votos = new ArrayList<>();
    final List<Acesso> acessos = new ArrayList<>();
    final Map<String, Sessao> sessoes = new LinkedHashMap<>();
    final Map<String, Redefinicao> redefinicoes = new LinkedHashMap<>();
    final List<String> pushes = new ArrayList<>();
    final List<String> links = new ArrayList<>();
    String playlistId, playlistTitulo;
    final List<Video> videos = new ArrayList<>();

    /** Ids of everything created here or loaded without an id in the seed. */
    int seq = 100;

    static File arquivoSeed() {
        String p = System.getProperty("standin.seed");
        if (p != null) {
            return new File(p);
        }
        return new File(System.getProperty("basedir", "."), "stubs/backend/seed.json");
    }

    static Dados carregar() {
        try {
            String texto = new String(Files.readAllBytes(arquivoSeed().toPath()), StandardCharsets.UTF_8);
            Dados d = new Dados();
            d.ler(JsonParser.parseString(texto).getAsJsonObject(), System.currentTimeMillis());
            return d;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: seed não encontrado: " + arquivoSeed().getAbsolutePath(), e);
        }
    }

    private void ler(JsonObject seed, long agora) {
        long hoje = inicioDoDia(agora);
        for (JsonElement e : seed.getAsJsonArray("filiais")) {
            filiais.add(Backend.GSON.fromJson(e, Filial.class));
        }
        for (JsonElement e : seed.getAsJsonArray("perfis")) {
            perfis.add(Backend.GSON.fromJson(e, Perfil.class));
        }
        for (JsonElement e : seed.getAsJsonArray("cargos")) {
            cargos.add(Backend.GSON.fromJson(e, Cargo.class));
        }
        for (JsonElement e : seed.getAsJsonArray("usuarios")) {
            JsonObject o = e.getAsJsonObject();
            Usuario u = new Usuario();
            u.id = num(o, "idusuario");
            u.matricula = str(o, "matricula");
            u.senha = str(o, "senha");
            u.idfilial = num(o, "idfilial");
            u.idperfil = num(o, "idperfil");
            u.idcargo = num(o, "idcargo");
            u.nome = str(o, "nome");
            u.email = str(o, "email");
            u.cpf = str(o, "cpf");
            u.telfixo = str(o, "telfixo");
            u.cel = str(o, "cel");
            u.base = str(o, "base");
            u.primeiroAcesso = o.has("primeiroAcesso") && o.get("primeiroAcesso").getAsBoolean();
            u.ativo = !o.has("ativo") || o.get("ativo").getAsBoolean();
            u.dtcadastro = agora - num(o, "diasCadastro") * DIA;
            if (o.has("cor")) {
                u.foto = Midia.png(96, 96, cor(str(o, "cor")));
                u.versao = 1;
            }
            usuarios.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("acessos")) {
            JsonObject o = e.getAsJsonObject();
            Acesso a = new Acesso();
            a.idusuario = num(o, "idusuario");
            a.quando = hoje - num(o, "diasAtras") * DIA + num(o, "hora") * HORA;
            acessos.add(a);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            lerPost(e.getAsJsonObject(), agora, hoje);
        }
        for (JsonElement e : seed.getAsJsonArray("pesquisas")) {
            JsonObject o = e.getAsJsonObject();
            Pesquisa p = new Pesquisa();
            p.id = ++seq;
            p.titulo = enc(str(o, "titulo"));
            p.texto = enc(str(o, "texto"));
            for (JsonElement ep : o.getAsJsonArray("perguntas")) {
                JsonObject op = ep.getAsJsonObject();
                Pergunta q = new Pergunta();
                q.id = ++seq;
                q.pergunta = enc(str(op, "pergunta"));
                for (JsonElement er : op.getAsJsonArray("respostas")) {
                    Resposta r = new Resposta();
                    r.id = ++seq;
                    r.resposta = enc(er.getAsString());
                    q.respostas.add(r);
                }
                for (JsonElement ev : lista(op, "votos")) {
                    Voto v = new Voto();
                    v.id = ++seq;
                    v.idusuario = num(ev.getAsJsonObject(), "idusuario");
                    v.idresposta = q.respostas.get(num(ev.getAsJsonObject(), "resposta")).id;
                    v.dt = agora - DIA;
                    votos.add(v);
                }
                p.perguntas.add(q);
            }
            pesquisas.add(p);
        }
        JsonObject pl = seed.getAsJsonObject("playlist");
        playlistId = str(pl, "id");
        playlistTitulo = str(pl, "titulo");
        for (JsonElement e : pl.getAsJsonArray("videos")) {
            JsonObject o = e.getAsJsonObject();
            Video v = new Video();
            v.videoId = str(o, "videoId");
            v.titulo = str(o, "titulo");
            v.descricao = str(o, "descricao");
            v.cor = cor(str(o, "cor"));
            v.publicado = agora - num(o, "diasAtras") * DIA;
            videos.add(v);
        }
    }

    private void lerPost(JsonObject o, long agora, long hoje) {
        Post p = new Post();
        p.id = num(o, "idpost");
        p.tipo = num(o, "idtppost");
        p.idusuario = num(o, "idusuario");
        p.dtpost = agora - num(o, "horasAtras") * HORA;
        p.dtentrada = p.dtpost;
        if (o.has("carona")) {
            JsonObject c = o.getAsJsonObject("carona");
            String data = Servico.formatar("dd-MM-yyyy", hoje + num(c, "diasAdiante") * DIA);
            p.titulo = Servico.tituloCarona(str(c, "saida"), str(c, "chegada"));
            p.texto = Servico.textoCarona(str(c, "saida"), str(c, "chegada"), data, str(c, "hora"),
                    str(c, "motorista"), str(c, "vagas"), str(c, "obs"));
        } else {
            p.titulo = enc(str(o, "titulo"));
            p.texto = enc(str(o, "texto"));
        }
        if (o.has("diaDoMes")) {            // calendar event in the current month
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(hoje);
            c.set(Calendar.DAY_OF_MONTH, num(o, "diaDoMes"));
            p.dtentrada = c.getTimeInMillis();
            p.dtfim = p.dtentrada;
        }
        if (o.has("diasEntrada")) {         // message of the day: its date window
            p.dtentrada = hoje + num(o, "diasEntrada") * DIA;
            p.dtfim = hoje + num(o, "diasFim") * DIA;
        }
        for (JsonElement e : lista(o, "imagens")) {
            Imagem i = new Imagem();
            i.id = ++seq;
            i.idpost = p.id;
            i.bytes = Midia.png(320, 160, cor(e.getAsString()));
            imagens.put(i.id, i);
            p.imagens.add(i.id);
        }
        for (JsonElement e : lista(o, "curtidas")) {
            p.curtiram.add(e.getAsInt());
        }
        for (JsonElement e : lista(o, "comentarios")) {
            JsonObject oc = e.getAsJsonObject();
            Comentario c = new Comentario();
            c.id = ++seq;
            c.idpost = p.id;
            c.idusuario = num(oc, "idusuario");
            c.descricao = enc(str(oc, "descricao"));
            c.dt = agora - num(oc, "horasAtras") * HORA;
            comentarios.put(c.id, c);
        }
        if (o.has("pdf")) {
            Arquivo a = new Arquivo();
            a.id = ++seq;
            a.titulo = enc(str(o, "pdf"));
            a.dtinclusao = p.dtpost;
            a.pdf = Midia.pdf(str(o, "pdf"));
            p.arquivo = a;
        }
        posts.put(p.id, p);
    }

    static long inicioDoDia(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    private static JsonArray lista(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static int cor(String hex) {
        return Integer.parseInt(hex.substring(1), 16);
    }
}
