// Backend stand-in: the app's REST calls (one per url* string, /zenterel/<Name>/<segments>), answered
// from the in-memory state in Dados. Every call is a POST; its values are the raw path segments.
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import static standin.Backend.dec;
import static standin.Backend.enc;
import static standin.Backend.erro;
import static standin.Backend.m;
import static standin.Backend.ok;

final class Servico {

    /** The calls: the names of the app's url* strings without "url" (all 45 of this server in strings.xml). */
    static final Set<String> CHAMADAS = new HashSet<>(Arrays.asList(
            "FindFilial", "Login", "endEmailRecoverPass", "ChangePassViaEmail", "AtualizarSenha", "FindFeed",
            "FindByid", "FindAll", "FindCargo", "LikePost", "DesLikePost", "RemovePost", "SavePost", "SaveRide",
            "RemoveImagePost", "UploadPostImage", "UploadUserImage", "UpdateDataUser", "SaveUser", "SendPush",
            "SaveMessageDay", "FindCommentsByPost", "CommentPost", "RemoveCommentsByPost",
            "FindAdministrativeReportHitsPerHour", "FindAdministrativeReportHitsPerDay",
            "FindAdministrativeReportHitsPerMonth", "FindAdministrativeReportHitsPerYear",
            "FindAdministrativeReportQtdAccessByWeek", "FindAdministrativeReportQtdAccessByMonth",
            "FindAdministrativeReportQtdAccessByYear", "FindAdministrativeReportEntriesByWeek",
            "FindAdministrativeReportEntriesByMonth", "FindAdministrativeReportEntriesByYear",
            "FindAdministrativeReportEntriesByProfile", "FindAdministrativeReportUsers", "FindSearchs",
            "SaveSearch", "SaveQuestion", "SaveAnswer", "Remove", "SaveUserAnswer", "FindCalendar",
            "SaveEventCalendar", "FindPlaylist"));

    /** Calls whose path is token/filial/matricula/senha/...; the others are token/matricula/senha/... */
    private static final Set<String> COM_FILIAL = new HashSet<>(Arrays.asList(
            "FindFeed", "LikePost", "DesLikePost", "RemovePost", "SavePost", "SaveRide", "RemoveImagePost",
            "UploadUserImage", "UpdateDataUser", "SaveUser", "SaveMessageDay", "CommentPost",
            "RemoveCommentsByPost", "Remove", "SaveSearch", "SaveUserAnswer", "FindCalendar",
            "SaveEventCalendar", "AtualizarSenha"));

    private static final int ADM = 1;
    private static final int POSTS_POR_PAGINA = 10;

    final Dados dados;

    Servico(Dados dados) {
        this.dados = dados;
    }

    String atender(String nome, String[] s, byte[] corpo, String tipoConteudo) throws ParseException {
        switch (nome) {
            case "FindFilial":
                return ok(dados.filiais);
            case "Login":
                return login(s);
            case "endEmailRecoverPass":
                return enviarEmailRedefinicao(s);
            case "ChangePassViaEmail":
                return trocarSenhaPorEmail(s);
        }
        int n = COM_FILIAL.contains(nome) ? 4 : 3;
        Dados.Sessao sessao = s.length >= n ? dados.sessoes.get(s[0]) : null;
        Dados.Usuario u = sessao == null ? null : dados.usuarios.get(sessao.idusuario);
        if (u == null || !u.matricula.equals(dec(s[n - 2])) || !u.senha.equals(dec(s[n - 1]))) {
            return erro(2, "Sessão expirada. Faça login novamente.");
        }
        String[] a = Arrays.copyOfRange(s, n, s.length);
        if (nome.startsWith("FindAdministrativeReport")) {
            return u.idperfil == ADM ? relatorio(nome.substring("FindAdministrativeReport".length()), a)
                    : erro(1, "Acesso restrito ao administrador.");
        }
        switch (nome) {
            case "AtualizarSenha":
                u.senha = dec(a[0]);
                return ok("Senha alterada com sucesso!");
            case "UpdateDataUser":
                return atualizarDados(u, a);
            case "UploadUserImage":
                // [/idusuario]: the photo of the user just registered (ContainerActivity); without it, the user's own
                return enviarFotoUsuario(a.length > 0 ? dados.usuarios.get(Integer.parseInt(a[0])) : u, corpo, tipoConteudo);
            case "SaveUser":
                return salvarUsuario(u, a);
            case "FindByid":
                return buscarPorId(a[0], Integer.parseInt(a[1]));
            case "FindAll":
                return buscarTodos(a[0]);
            case "FindCargo":
                return ok(dados.cargos);
            case "FindFeed":
                return feed(u, Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "LikePost":
                return curtir(u, Integer.parseInt(a[0]), true);
            case "DesLikePost":
                return curtir(u, Integer.parseInt(a[1]), false);
            case "RemovePost":
                return removerPost(u, Integer.parseInt(a[1]));
            case "SavePost":
                return salvarPost(u, Integer.parseInt(a[0]), a[1], a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4]), null);
            case "SaveRide":
                return salvarPost(u, 6, tituloCarona(dec(a[0]), dec(a[1])),
                        textoCarona(dec(a[0]), dec(a[1]), dec(a[2]), dec(a[3]), dec(a[4]), dec(a[5]),
                                a[6].equals("0") ? "" : dec(a[6])),
                        1, Integer.parseInt(a[7]), null);
            case "SaveEventCalendar":
                return salvarPost(u, Integer.parseInt(a[0]), a[1], a[2], Integer.parseInt(a[3]), Integer.parseInt(a[5]),
                        new long[]{data(a[4]), data(a[4])});
            case "SaveMessageDay":
                if (u.idperfil != ADM) {
                    return erro(1, "Acesso restrito ao administrador.");
                }
                return salvarPost(u, 11, a[0], a[1], Integer.parseInt(a[2]), Integer.parseInt(a[5]),
                        new long[]{data(a[3]), data(a[4])});
            case "RemoveImagePost":
                return removerImagem(u, Integer.parseInt(a[1]));
            case "UploadPostImage":
                return enviarImagemPost(u, Integer.parseInt(a[0]), corpo, tipoConteudo);
            case "SendPush":
                return push(u, dec(a[0]));
            case "FindCommentsByPost":
                return comentarios(Integer.parseInt(a[0]));
            case "CommentPost":
                return comentar(u, a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "RemoveCommentsByPost":
                return removerComentario(u, Integer.parseInt(a[1]));
            case "FindSearchs":
                return pesquisas();
            case "SaveSearch":
                return salvarPesquisa(a[0], a[1], Integer.parseInt(a[2]));
            case "SaveQuestion":
                return salvarPergunta(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "SaveAnswer":
                return salvarResposta(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "Remove":
                return removerDaPesquisa(a[0], Integer.parseInt(a[1]));
            case "SaveUserAnswer":
                return votar(u, Integer.parseInt(a[0]));
            case "FindCalendar":
                return calendario(u);
            case "FindPlaylist":
                return ok(m("url", "https://www.youtube.com/playlist?list=" + dados.playlistId));
            default:
                return erro(1, "Serviço desconhecido: " + nome);
        }
    }

    // ---------------------------------------------------------------- login, password, users

    private String login(String[] s) {
        Dados.Usuario u = usuario(dec(s[1]), s[0]);
        if (u == null || !u.senha.equals(dec(s[2]))) {
            return erro(1, "Matrícula ou senha inválida");
        }
        if (!u.ativo) {
            return erro(1, "Usuário inativo");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Dados.Sessao sessao = new Dados.Sessao();
        sessao.idusuario = u.id;
        dados.sessoes.put(token, sessao);
        Dados.Acesso acesso = new Dados.Acesso();
        acesso.idusuario = u.id;
        acesso.quando = System.currentTimeMillis();
        dados.acessos.add(acesso);
        return ok(m("usuario", usuarioJson(u, token), "cargo", cargo(u.idcargo),
                "telfixo", u.telfixo, "cel", u.cel, "base", u.base));
    }

    /** endEmailRecoverPass/email/idFilial/matricula/0 */
    private String enviarEmailRedefinicao(String[] s) {
        Dados.Usuario u = usuario(dec(s[2]), s[1]);
        if (u == null || u.email.isEmpty() || !u.email.equalsIgnoreCase(dec(s[0]))) {
            return erro(1, "Matrícula, filial e e-mail não conferem.");
        }
        Dados.Redefinicao r = new Dados.Redefinicao();
        r.token = UUID.randomUUID().toString().replace("-", "");
        r.issuer = String.valueOf(u.id);
        r.idusuario = u.id;
        dados.redefinicoes.put(r.token, r);
        String link = Backend.HOST + "/redefinirsenha/" + r.token + "/" + r.issuer;
        dados.links.add(link);
        // The reply says the e-mail was sent, but this stub sends nothing: the reset link is only
        // printed to standard output and added to dados.links.
        System.out.println("[standin] e-mail para " + u.email + ": para redefinir sua senha, abra " + link);
        return ok("E-mail enviado para " + u.email);
    }

    /** ChangePassViaEmail/issuer/token/idFilial/matricula/novaSenha; a link's token is accepted once. */
    private String trocarSenhaPorEmail(String[] s) {
        Dados.Redefinicao r = dados.redefinicoes.get(s[1]);
        Dados.Usuario u = usuario(dec(s[3]), s[2]);
        if (r == null || r.usada || !r.issuer.equals(s[0]) || u == null || u.id != r.idusuario) {
            return erro(1, "Link de redefinição inválido ou já utilizado.");
        }
        r.usada = true;
        u.senha = dec(s[4]);
        return ok("Senha alterada com sucesso!");
    }

    private Dados.Usuario usuario(String matricula, String idfilial) {
        for (Dados.Usuario u : dados.usuarios.values()) {
            if (u.matricula.equals(matricula) && String.valueOf(u.idfilial).equals(idfilial)) {
                return u;
            }
        }
        return null;
    }

    /** [novaSenha/]telefone/celular/email/cpf/idcargo/base */
    private String atualizarDados(Dados.Usuario u, String[] a) {
        int i = 0;
        if (a.length == 7) {
            u.senha = dec(a[i++]);
        }
        u.telfixo = dec(a[i++]);
        u.cel = dec(a[i++]);
        u.email = dec(a[i++]);
        u.cpf = dec(a[i++]);
        int idcargo = Integer.parseInt(a[i++]);
        if (cargo(idcargo) != null) {
            u.idcargo = idcargo;
        }
        u.base = dec(a[i]);
        u.primeiroAcesso = false;
        return ok("Dados atualizados com sucesso!");
    }

    private String enviarFotoUsuario(Dados.Usuario alvo, byte[] corpo, String tipoConteudo) {
        byte[] foto = Midia.parte(corpo, tipoConteudo, "imagem");
        if (foto == null || foto.length == 0) {
            return erro(1, "Nenhuma imagem recebida.");
        }
        alvo.foto = foto;
        alvo.versao++;
        return ok("Foto atualizada com sucesso!");
    }

    /** perfil/nome/cargo/filial/login/senha/cpf/email/idusuario ("%20" = empty) */
    private String salvarUsuario(Dados.Usuario adm, String[] a) {
        if (adm.idperfil != ADM) {
            return erro(1, "Acesso restrito ao administrador.");
        }
        int idperfil = Integer.parseInt(a[0]);
        int idcargo = Integer.parseInt(a[2]);
        String idfilial = a[3];
        String matricula = dec(a[4]);
        if (perfil(idperfil) == null || cargo(idcargo) == null || filial(Integer.parseInt(idfilial)) == null) {
            return erro(1, "Perfil, cargo ou filial inválido.");
        }
        if (matricula.trim().isEmpty() || usuario(matricula, idfilial) != null) {
            return erro(1, "Matrícula já cadastrada nesta filial.");
        }
        Dados.Usuario u = new Dados.Usuario();
        u.id = ++dados.seq;
        u.idperfil = idperfil;
        u.nome = dec(a[1]);
        u.idcargo = idcargo;
        u.idfilial = Integer.parseInt(idfilial);
        u.matricula = matricula;
        u.senha = dec(a[5]);
        u.cpf = dec(a[6]).trim();
        u.email = dec(a[7]).trim();
        u.telfixo = "";
        u.cel = "";
        u.base = "";
        u.primeiroAcesso = true;
        u.dtcadastro = System.currentTimeMillis();
        dados.usuarios.put(u.id, u);
        return ok(usuarioJson(u, null));
    }

    // ---------------------------------------------------------------- look-ups

    private String buscarPorId(String tipo, int id) {
        switch (tipo) {
            case "ImagemUsuario": {
                Dados.Usuario x = dados.usuarios.get(id);
                return x != null && x.foto != null ? ok(base64(x.foto)) : erro(1, "Usuário sem foto.");
            }
            case "ImagemPostById": {
                Dados.Imagem i = dados.imagens.get(id);
                return i != null ? ok(m("idimagem", i.id, "fotoEncode", base64(i.bytes))) : erro(1, "Imagem não encontrada.");
            }
            case "Contato": {
                Dados.Usuario x = dados.usuarios.get(id);
                return x != null ? ok(contatoJson(x)) : erro(1, "Contato não encontrado.");
            }
            case "Perfil": {
                Dados.Perfil p = perfil(id);
                return p != null ? ok(p) : erro(1, "Perfil não encontrado.");
            }
            case "ArquivoPost": {
                Dados.Post p = dados.posts.get(id);
                if (p == null || p.arquivo == null) {
                    return erro(1, "Publicação sem arquivo.");
                }
                Dados.Arquivo f = p.arquivo;
                return ok(Arrays.asList(m("idarquivo", f.id, "dtinclusao", data(f.dtinclusao), "descricao", p.texto,
                        "arquivoEncode", base64(f.pdf), "titulo", f.titulo)));
            }
            default:
                return erro(1, "Consulta desconhecida: " + tipo);
        }
    }

    private String buscarTodos(String tipo) {
        switch (tipo) {
            case "Perfil":
                return ok(dados.perfis);
            case "Cargo":
                return ok(dados.cargos);
            case "Filial":
                return ok(dados.filiais);
            case "Contato": {
                List<Object> lista = new ArrayList<>();
                for (Dados.Usuario x : dados.usuarios.values()) {
                    if (x.ativo) {
                        lista.add(contatoJson(x));
                    }
                }
                return ok(lista);
            }
            default:
                return erro(1, "Consulta desconhecida: " + tipo);
        }
    }

    // ---------------------------------------------------------------- posts

    /** tipo 0 = everything but the message of the day, 3 = all publications (12-15), 11 = message of the day. */
    private String feed(Dados.Usuario u, int tipo, int pagina) {
        final long hoje = Dados.inicioDoDia(System.currentTimeMillis());
        List<Dados.Post> lista = new ArrayList<>();
        for (Dados.Post p : dados.posts.values()) {
            if (tipo == 0 ? p.tipo != 11 : tipo == 3 ? p.tipo >= 12 && p.tipo <= 15 : p.tipo == tipo) {
                lista.add(p);
            }
        }
        List<Object> resposta = new ArrayList<>();
        if (tipo == 11) {
            // the message whose window holds today comes first: the app shows objeto[0]
            lista.sort(Comparator.comparing((Dados.Post p) -> !(p.dtfim != null && p.dtentrada <= hoje && hoje <= p.dtfim))
                    .thenComparing(p -> -p.id));
        } else {
            lista.sort(Comparator.comparing((Dados.Post p) -> -p.dtpost).thenComparing(p -> -p.id));
            int de = Math.max(pagina - 1, 0) * POSTS_POR_PAGINA;
            lista = lista.subList(Math.min(de, lista.size()), Math.min(de + POSTS_POR_PAGINA, lista.size()));
        }
        for (Dados.Post p : lista) {
            resposta.add(postJson(p, u));
        }
        return ok(resposta);
    }

    private String calendario(Dados.Usuario u) {
        List<Object> lista = new ArrayList<>();
        for (Dados.Post p : dados.posts.values()) {
            if (p.tipo >= 8 && p.tipo <= 10) {
                // the app's Calendario: counters are ints, no image list
                Map<String, Object> c = postJson(p, u);
                c.put("numeroCurtidas", p.curtiram.size());
                c.put("numeroComentario", numeroComentarios(p));
                c.remove("idImagemList");
                c.remove("versao");
                c.remove("usuariosCurtiram");
                lista.add(c);
            }
        }
        return ok(lista);
    }

    private String curtir(Dados.Usuario u, int idpost, boolean curtir) {
        Dados.Post p = dados.posts.get(idpost);
        if (p == null) {
            return erro(1, "Post não encontrado.");
        }
        if (curtir ? !p.curtiram.add(u.id) : !p.curtiram.remove(u.id)) {
            return erro(1, curtir ? "Post já curtido." : "Post não curtido.");
        }
        return ok(curtir ? "Post curtido." : "Curtida removida.");
    }

    /** New post when idpost is 0, otherwise an edit by its author or the administrator. datas = {entrada, fim} or null. */
    private String salvarPost(Dados.Usuario u, int tipo, String titulo, String texto, int status, int idpost, long[] datas) {
        Dados.Post p;
        if (idpost == 0) {
            p = new Dados.Post();
            p.id = ++dados.seq;
            p.idusuario = u.id;
            p.dtpost = System.currentTimeMillis();
            p.dtentrada = p.dtpost;
            dados.posts.put(p.id, p);
        } else {
            p = dados.posts.get(idpost);
            if (p == null) {
                return erro(1, "Post não encontrado.");
            }
            if (!podeAlterar(u, p.idusuario)) {
                return erro(1, "Sem permissão para alterar este post.");
            }
        }
        p.tipo = tipo;
        p.titulo = titulo;
        p.texto = texto;
        p.status = status;
        if (datas != null) {
            p.dtentrada = datas[0];
            p.dtfim = datas[1];
        }
        return ok(postJson(p, u));
    }

    private String removerPost(Dados.Usuario u, int idpost) {
        Dados.Post p = dados.posts.get(idpost);
        if (p == null) {
            return erro(1, "Post não encontrado.");
        }
        if (!podeAlterar(u, p.idusuario)) {
            return erro(1, "Sem permissão para excluir este post.");
        }
        dados.posts.remove(idpost);
        dados.imagens.values().removeIf(i -> i.idpost == idpost);
        dados.comentarios.values().removeIf(c -> c.idpost == idpost);
        return ok("Post excluído.");
    }

    private String removerImagem(Dados.Usuario u, int idimagem) {
        Dados.Imagem i = dados.imagens.get(idimagem);
        if (i == null) {
            return erro(1, "Imagem não encontrada.");
        }
        Dados.Post p = dados.posts.get(i.idpost);
        if (p != null && !podeAlterar(u, p.idusuario)) {
            return erro(1, "Sem permissão para excluir esta imagem.");
        }
        dados.imagens.remove(idimagem);
        if (p != null) {
            p.imagens.remove(Integer.valueOf(idimagem));
        }
        return ok("Imagem excluída.");
    }

    private String enviarImagemPost(Dados.Usuario u, int idpost, byte[] corpo, String tipoConteudo) {
        Dados.Post p = dados.posts.get(idpost);
        if (p == null) {
            return erro(1, "Post não encontrado.");
        }
        if (!podeAlterar(u, p.idusuario)) {
            return erro(1, "Sem permissão para alterar este post.");
        }
        byte[] bytes = Midia.parte(corpo, tipoConteudo, "imagem");
        if (bytes == null || bytes.length == 0) {
            return erro(1, "Nenhuma imagem recebida.");
        }
        Dados.Imagem i = new Dados.Imagem();
        i.id = ++dados.seq;
        i.idpost = idpost;
        i.bytes = bytes;
        dados.imagens.put(i.id, i);
        p.imagens.add(i.id);
        return ok("Imagem salva.");
    }

    private String push(Dados.Usuario u, String mensagem) {
        // The reply says the push was sent, but this stub delivers it to no device: the message is
        // only added to dados.pushes and printed to standard output.
        dados.pushes.add(mensagem);
        System.out.println("[standin] push de " + u.matricula + ": " + mensagem);
        return ok("Push enviado.");
    }

    private boolean podeAlterar(Dados.Usuario u, int idautor) {
        return u.id == idautor || u.idperfil == ADM;
    }

    /** Ride text in the form NovoPostCarronaAmigaActivity reads back when editing (plain in, encoded out). */
    static String textoCarona(String saida, String chegada, String data, String hora, String motorista,
                              String vagas, String obs) {
        return enc("Carona oferecida pelo(a) Sr(a) " + motorista.trim()
                + ". O local de saída será (a) " + saida.trim() + ", às " + hora.trim() + ", no dia " + data.trim()
                + ", o local de chegada será (a) " + chegada.trim() + ". O veículo possui " + vagas.trim() + " vaga(s)."
                + (obs.trim().isEmpty() ? "" : " OBS.: " + obs.trim()));
    }

    static String tituloCarona(String saida, String chegada) {
        return enc("Carona: " + saida.trim() + " - " + chegada.trim());
    }

    // ---------------------------------------------------------------- comments

    private String comentarios(int idpost) {
        if (!dados.posts.containsKey(idpost)) {
            return erro(1, "Post não encontrado.");
        }
        List<Object> lista = new ArrayList<>();
        for (Dados.Comentario c : dados.comentarios.values()) {
            if (c.idpost == idpost) {
                lista.add(comentarioJson(c));
            }
        }
        return ok(lista);
    }

    private String comentar(Dados.Usuario u, String descricao, int idpost, int idcomentario) {
        Dados.Comentario c;
        if (idcomentario == 0) {
            if (!dados.posts.containsKey(idpost)) {
                return erro(1, "Post não encontrado.");
            }
            c = new Dados.Comentario();
            c.id = ++dados.seq;
            c.idpost = idpost;
            c.idusuario = u.id;
            c.dt = System.currentTimeMillis();
            dados.comentarios.put(c.id, c);
        } else {
            c = dados.comentarios.get(idcomentario);
            if (c == null) {
                return erro(1, "Comentário não encontrado.");
            }
            if (!podeAlterar(u, c.idusuario)) {
                return erro(1, "Sem permissão para alterar este comentário.");
            }
        }
        c.descricao = descricao;
        return ok(comentarioJson(c));
    }

    private String removerComentario(Dados.Usuario u, int idcomentario) {
        Dados.Comentario c = dados.comentarios.get(idcomentario);
        if (c == null) {
            return erro(1, "Comentário não encontrado.");
        }
        Dados.Post p = dados.posts.get(c.idpost);
        if (!podeAlterar(u, c.idusuario) && (p == null || p.idusuario != u.id)) {
            return erro(1, "Sem permissão para excluir este comentário.");
        }
        dados.comentarios.remove(idcomentario);
        return ok("Comentário excluído.");
    }

    // ---------------------------------------------------------------- surveys

    private String pesquisas() {
        List<Object> lista = new ArrayList<>();
        for (Dados.Pesquisa p : dados.pesquisas) {
            lista.add(pesquisaJson(p));
        }
        return ok(lista);
    }

    private String salvarPesquisa(String titulo, String texto, int id) {
        Dados.Pesquisa p = id == 0 ? null : pesquisa(id);
        if (id == 0) {
            p = new Dados.Pesquisa();
            p.id = ++dados.seq;
            dados.pesquisas.add(p);
        } else if (p == null) {
            return erro(1, "Pesquisa não encontrada.");
        }
        p.titulo = titulo;
        p.texto = texto;
        return ok(pesquisaJson(p));
    }

    private String salvarPergunta(String texto, int idpesquisa, int id) {
        Dados.Pesquisa p = pesquisa(idpesquisa);
        if (p == null) {
            return erro(1, "Pesquisa não encontrada.");
        }
        Dados.Pergunta q = id == 0 ? null : pergunta(id);
        if (id == 0) {
            q = new Dados.Pergunta();
            q.id = ++dados.seq;
            p.perguntas.add(q);
        } else if (q == null) {
            return erro(1, "Pergunta não encontrada.");
        }
        q.pergunta = texto;
        return ok(perguntaJson(q));
    }

    private String salvarResposta(String texto, int idpergunta, int id) {
        Dados.Pergunta q = pergunta(idpergunta);
        if (q == null) {
            return erro(1, "Pergunta não encontrada.");
        }
        Dados.Resposta r = id == 0 ? null : resposta(id);
        if (id == 0) {
            r = new Dados.Resposta();
            r.id = ++dados.seq;
            q.respostas.add(r);
        } else if (r == null) {
            return erro(1, "Resposta não encontrada.");
        }
        r.resposta = texto;
        return ok(m("idresposta", r.id, "resposta", r.resposta));
    }

    /** Remove/.../Pesquisa|Pergunta|Resposta/id */
    private String removerDaPesquisa(String tipo, int id) {
        for (Iterator<Dados.Pesquisa> ip = dados.pesquisas.iterator(); ip.hasNext(); ) {
            Dados.Pesquisa p = ip.next();
            if (tipo.equals("Pesquisa") && p.id == id) {
                ip.remove();
                return ok("Pesquisa excluída.");
            }
            for (Iterator<Dados.Pergunta> iq = p.perguntas.iterator(); iq.hasNext(); ) {
                Dados.Pergunta q = iq.next();
                if (tipo.equals("Pergunta") && q.id == id) {
                    iq.remove();
                    return ok("Pergunta excluída.");
                }
                if (tipo.equals("Resposta") && q.respostas.removeIf(r -> r.id == id)) {
                    dados.votos.removeIf(v -> v.idresposta == id);
                    return ok("Resposta excluída.");
                }
            }
        }
        return erro(1, "Item não encontrado.");
    }

    /** One vote per user and question: a new answer replaces the previous one. */
    private String votar(Dados.Usuario u, int idresposta) {
        Dados.Pergunta q = null;
        Dados.Resposta r = resposta(idresposta);
        for (Dados.Pesquisa p : dados.pesquisas) {
            for (Dados.Pergunta x : p.perguntas) {
                if (x.respostas.contains(r)) {
                    q = x;
                }
            }
        }
        if (q == null) {
            return erro(1, "Resposta não encontrada.");
        }
        for (Dados.Resposta outra : q.respostas) {
            dados.votos.removeIf(v -> v.idusuario == u.id && v.idresposta == outra.id);
        }
        Dados.Voto v = new Dados.Voto();
        v.id = ++dados.seq;
        v.idusuario = u.id;
        v.idresposta = idresposta;
        v.dt = System.currentTimeMillis();
        dados.votos.add(v);
        return ok(m("idusuarioresposta", v.id, "dtescolha", data(v.dt),
                "resposta", m("idresposta", r.id, "resposta", r.resposta)));
    }

    private Dados.Pesquisa pesquisa(int id) {
        for (Dados.Pesquisa p : dados.pesquisas) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    private Dados.Pergunta pergunta(int id) {
        for (Dados.Pesquisa p : dados.pesquisas) {
            for (Dados.Pergunta q : p.perguntas) {
                if (q.id == id) {
                    return q;
                }
            }
        }
        return null;
    }

    private Dados.Resposta resposta(int id) {
        for (Dados.Pesquisa p : dados.pesquisas) {
            for (Dados.Pergunta q : p.perguntas) {
                for (Dados.Resposta r : q.respostas) {
                    if (r.id == id) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- statistics

    /**
     * The twelve FindAdministrativeReport* calls, counted from the recorded accesses (logins) and users.
     * referencia: hour, day, month (MM), year, matrícula (per user), week of month, month (1-12),
     * idperfil, or Ativos/Inativos.
     */
    private String relatorio(String tipo, String[] a) {
        TreeMap<Integer, Integer> grupos = new TreeMap<>();
        Calendar c = Calendar.getInstance();
        boolean porUsuario = tipo.startsWith("QtdAccess");
        if (tipo.startsWith("Hits") || porUsuario) {
            for (Dados.Acesso acesso : dados.acessos) {
                c.setTimeInMillis(acesso.quando);
                String dia = formatar("dd-MM-yyyy", acesso.quando);
                boolean conta;
                int chave;
                switch (tipo) {
                    case "HitsPerHour":
                        conta = dia.equals(a[0]);
                        chave = c.get(Calendar.HOUR_OF_DAY);
                        break;
                    case "HitsPerDay":
                        conta = dia.endsWith(a[0] + "-" + a[1]);
                        chave = c.get(Calendar.DAY_OF_MONTH);
                        break;
                    case "HitsPerMonth":
                        conta = dia.endsWith(a[0]);
                        chave = c.get(Calendar.MONTH) + 1;
                        break;
                    case "HitsPerYear":
                        conta = true;
                        chave = c.get(Calendar.YEAR);
                        break;
                    case "QtdAccessByWeek":
                        conta = c.get(Calendar.WEEK_OF_YEAR) == Integer.parseInt(a[0]) && dia.endsWith(a[1]);
                        chave = acesso.idusuario;
                        break;
                    case "QtdAccessByMonth":
                        conta = dia.endsWith(a[0] + "-" + a[1]);
                        chave = acesso.idusuario;
                        break;
                    case "QtdAccessByYear":
                        conta = dia.endsWith(a[0]);
                        chave = acesso.idusuario;
                        break;
                    default:
                        return erro(1, "Relatório desconhecido: " + tipo);
                }
                if (conta) {
                    grupos.merge(chave, 1, Integer::sum);
                }
            }
        } else {
            for (Dados.Usuario u : dados.usuarios.values()) {
                c.setTimeInMillis(u.dtcadastro);
                String dia = formatar("dd-MM-yyyy", u.dtcadastro);
                boolean conta;
                int chave;
                switch (tipo) {
                    case "EntriesByWeek":
                        conta = dia.endsWith(a[0] + "-" + a[1]);
                        chave = c.get(Calendar.WEEK_OF_MONTH);
                        break;
                    case "EntriesByMonth":
                        conta = dia.endsWith(a[0]);
                        chave = c.get(Calendar.MONTH) + 1;
                        break;
                    case "EntriesByYear":
                        conta = true;
                        chave = c.get(Calendar.YEAR);
                        break;
                    case "EntriesByProfile":
                        conta = true;
                        chave = u.idperfil;
                        break;
                    case "Users":
                        conta = true;
                        chave = u.ativo ? 1 : 0;
                        break;
                    default:
                        return erro(1, "Relatório desconhecido: " + tipo);
                }
                if (conta) {
                    grupos.merge(chave, 1, Integer::sum);
                }
            }
        }
        List<Object> lista = new ArrayList<>();
        for (Map.Entry<Integer, Integer> g : grupos.entrySet()) {
            String referencia = porUsuario ? dados.usuarios.get(g.getKey()).matricula
                    : tipo.equals("Users") ? (g.getKey() == 1 ? "Ativos" : "Inativos")
                    : tipo.equals("HitsPerMonth") ? String.format("%02d", g.getKey())
                    : String.valueOf(g.getKey());
            lista.add(m("qtdacessos", g.getValue(), "referencia", referencia));
        }
        return ok(lista);
    }

    // ---------------------------------------------------------------- JSON shapes (the app's model field names)

    /** modelo.Post, as seen by user u (curtiu). */
    private Map<String, Object> postJson(Dados.Post p, Dados.Usuario u) {
        Dados.Usuario autor = dados.usuarios.get(p.idusuario);
        List<Object> curtiram = new ArrayList<>();
        for (int id : p.curtiram) {
            curtiram.add(m("usuario", usuarioCurto(dados.usuarios.get(id))));
        }
        return m("idpost", p.id, "idtppost", p.tipo, "titulo", p.titulo, "texto", p.texto,
                "dtpost", data(p.dtpost), "dtentrada", data(p.dtentrada), "dtfim", p.dtfim == null ? null : data(p.dtfim),
                "status", p.status, "imagem", !p.imagens.isEmpty(), "usuarioImagem", autor.foto != null,
                "numeroCurtidas", String.valueOf(p.curtiram.size()), "numeroComentario", String.valueOf(numeroComentarios(p)),
                "idusuario", autor.id, "nomeusuario", autor.nome, "curtiu", p.curtiram.contains(u.id),
                "idImagemList", p.imagens.isEmpty() ? null : p.imagens, "versao", autor.versao, "usuariosCurtiram", curtiram);
    }

    private int numeroComentarios(Dados.Post p) {
        int n = 0;
        for (Dados.Comentario c : dados.comentarios.values()) {
            if (c.idpost == p.id) {
                n++;
            }
        }
        return n;
    }

    /** modelo.Usuario (the login's objeto.usuario; token null elsewhere). */
    private Map<String, Object> usuarioJson(Dados.Usuario u, String token) {
        return m("idusuario", u.id, "nome", u.nome, "email", u.email, "cpf", u.cpf, "token", token,
                "primeiroAcesso", u.primeiroAcesso, "versao", u.versao, "perfil", perfil(u.idperfil));
    }

    /** modelo.Usuario as carried by comments and likes. */
    private static Map<String, Object> usuarioCurto(Dados.Usuario u) {
        return m("idusuario", u.id, "nome", u.nome, "versao", u.versao);
    }

    /** modelo.ContatoVO.Contato; empty phone and e-mail are left out (the app shows "Não Informado"). */
    private Map<String, Object> contatoJson(Dados.Usuario u) {
        return m("idusuario", u.id, "nomeUsuario", u.nome, "usuarioImagem", u.foto != null, "versao", u.versao,
                "cel", vazioNulo(u.cel), "telfixo", vazioNulo(u.telfixo), "email", vazioNulo(u.email),
                "faltaEmail", u.email.isEmpty(), "nomeCargo", cargo(u.idcargo).nome);
    }

    /** modelo.Comentario */
    private Map<String, Object> comentarioJson(Dados.Comentario c) {
        return m("idcomentario", c.id, "descricao", c.descricao, "dtcomentario", data(c.dt),
                "usuario", usuarioCurto(dados.usuarios.get(c.idusuario)));
    }

    /** RespostaPesquisa.Pesquisa, with each question's answers and vote counts; no perguntaList while it has no questions (the app's tap checks for null). */
    private Map<String, Object> pesquisaJson(Dados.Pesquisa p) {
        List<Object> perguntas = new ArrayList<>();
        for (Dados.Pergunta q : p.perguntas) {
            perguntas.add(perguntaJson(q));
        }
        return m("idpesquisa", p.id, "titulo", p.titulo, "texto", p.texto, "perguntaList", perguntas.isEmpty() ? null : perguntas);
    }

    private Map<String, Object> perguntaJson(Dados.Pergunta q) {
        List<Object> respostas = new ArrayList<>();
        List<Object> resultados = new ArrayList<>();
        for (Dados.Resposta r : q.respostas) {
            respostas.add(m("idresposta", r.id, "resposta", r.resposta));
            int votos = 0;
            for (Dados.Voto v : dados.votos) {
                if (v.idresposta == r.id) {
                    votos++;
                }
            }
            resultados.add(m("referencia", r.id, "qtdacessos", votos));
        }
        return m("idpergunta", q.id, "pergunta", q.pergunta, "respostaList", respostas, "numeroRespostasUsuarios", resultados);
    }

    private Dados.Perfil perfil(int id) {
        for (Dados.Perfil p : dados.perfis) {
            if (p.idperfil == id) {
                return p;
            }
        }
        return null;
    }

    private Dados.Cargo cargo(int id) {
        for (Dados.Cargo c : dados.cargos) {
            if (c.idcargo == id) {
                return c;
            }
        }
        return null;
    }

    private Dados.Filial filial(int id) {
        for (Dados.Filial f : dados.filiais) {
            if (f.idfilial == id) {
                return f;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- formats

    /** Dates as the app parses them: "MMM dd, yyyy hh:mm:ss a", Locale.US. */
    static String data(long t) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US).format(new Date(t));
    }

    /** A date segment from the app: dd-MM-yyyy (or d-M-yyyy from the calendar). */
    static long data(String segmento) throws ParseException {
        return new SimpleDateFormat("d-M-yyyy").parse(dec(segmento)).getTime();
    }

    static String formatar(String padrao, long t) {
        return new SimpleDateFormat(padrao).format(new Date(t));
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String vazioNulo(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
