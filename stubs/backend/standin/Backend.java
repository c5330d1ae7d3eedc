// Backend stand-in: a small working replacement of the app's REST server (every url* string,
// http://127.0.0.1:8089/zenterel/rest/servico/<Name>/<segments>) and of the YouTube Data API playlistItems call,
// for running and testing the app here. Own code, written from the app's calls. JDK HttpServer + Gson.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Entry points: {@link #main} (starts and blocks), and for the app's tests {@link #start()},
 * {@link #reset()}, {@link #falhar(String)}, {@link #responderSemJson(String)}, {@link #restaurar(String)}, {@link #pushes()} and {@link #linksRedefinicao()}.
 */
public final class Backend {

    static final int PORTA = 8089;
    static final String HOST = "http://127.0.0.1:" + PORTA;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Object LOCK = new Object();

    private static HttpServer servidor;
    static Servico servico;
    private static final Set<String> falhas = new HashSet<>();
    private static final Set<String> semJson = new HashSet<>();

    private Backend() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[standin] servidor em " + HOST + " (seed: " + Dados.arquivoSeed() + ")");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (later calls do nothing). Its threads are daemons. */
    public static void start() {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            invocar(copia, "start");
            return;
        }
        synchronized (LOCK) {
            if (servidor != null) {
                return;
            }
            servico = new Servico(Dados.carregar());
            try {
                final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTA), 0);
                s.createContext("/zenterel/", Backend::zenterel);
                s.createContext("/youtube/", YouTube::atender);
                s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    return t;
                }));
                // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it
                Thread iniciador = new Thread(s::start, "standin-start");
                iniciador.setDaemon(true);
                iniciador.start();
                iniciador.join();
                servidor = s;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("backend stand-in: não foi possível ouvir em " + HOST, e);
            }
        }
    }

    /** Reloads the seed state: sessions, posts, users, recorded pushes and e-mails start over. */
    public static void reset() {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            invocar(copia, "reset");
            return;
        }
        synchronized (LOCK) {
            servico = new Servico(Dados.carregar());
            falhas.clear();
            semJson.clear();
        }
    }

    /** Makes the later calls of that name (e.g. "UploadPostImage") answer HTTP 500, as a failing server, until reset(). */
    public static void falhar(String chamada) {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            invocar(copia, "falhar", chamada);
            return;
        }
        synchronized (LOCK) {
            falhas.add(chamada);
        }
    }

    /** Makes the later calls of that name answer HTTP 200 with a page that is not JSON (as a proxy's error page), until restaurar(name) or reset(). */
    public static void responderSemJson(String chamada) {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            invocar(copia, "responderSemJson", chamada);
            return;
        }
        synchronized (LOCK) {
            semJson.add(chamada);
        }
    }

    /** Makes the calls of that name answer again, as a server that is back. */
    public static void restaurar(String chamada) {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            invocar(copia, "restaurar", chamada);
            return;
        }
        synchronized (LOCK) {
            falhas.remove(chamada);
            semJson.remove(chamada);
        }
    }

    /** The push messages the app asked for, in order, each as the app composed it (decoded once). */
    @SuppressWarnings("unchecked")
    public static List<String> pushes() {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            return (List<String>) invocar(copia, "pushes");
        }
        synchronized (LOCK) {
            return new ArrayList<>(servico.dados.pushes);
        }
    }

    /** The reset links sent by e-mail, in order: http://127.0.0.1:8089/redefinirsenha/<token>/<issuer>. */
    @SuppressWarnings("unchecked")
    public static List<String> linksRedefinicao() {
        Class<?> copia = copiaDoSistema();
        if (copia != null) {
            return (List<String>) invocar(copia, "linksRedefinicao");
        }
        synchronized (LOCK) {
            return new ArrayList<>(servico.dados.links);
        }
    }

    // Robolectric loads test code in its own class loaders (one per sandbox); the server and its
    // state live in the copy of this class loaded by the system class loader, so that there is
    // one server per JVM whoever calls.
    private static Class<?> copiaDoSistema() {
        ClassLoader sistema = ClassLoader.getSystemClassLoader();
        if (Backend.class.getClassLoader() == sistema) {
            return null;
        }
        try {
            return Class.forName(Backend.class.getName(), true, sistema);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Calls the static method of that name, whose parameters are the Strings given. */
    private static Object invocar(Class<?> c, String metodo, String... argumentos) {
        try {
            Class<?>[] tipos = new Class<?>[argumentos.length];
            Arrays.fill(tipos, String.class);
            Method m = c.getMethod(metodo, tipos);
            return m.invoke(null, (Object[]) argumentos);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void zenterel(HttpExchange ex) throws IOException {
        String json;
        try {
            String caminho = ex.getRequestURI().getRawPath().substring("/zenterel/".length());
            String[] partes = caminho.split("/", -1);
            // extra base segments before the call name are skipped (/zenterel/a/b/<Name>/...)
            int i = 0;
            while (i < partes.length - 1 && !Servico.CHAMADAS.contains(partes[i])) {
                i++;
            }
            byte[] corpo = ler(ex.getRequestBody());
            String tipo = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (LOCK) {
                if (falhas.contains(partes[i])) {
                    responder(ex, 500, "text/plain; charset=UTF-8", new byte[0]);
                    return;
                }
                if (semJson.contains(partes[i])) {
                    responder(ex, 200, "text/html; charset=UTF-8", "<html><body>Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                json = servico.atender(partes[i], Arrays.copyOfRange(partes, i + 1, partes.length), corpo, tipo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = erro(1, "Erro no servidor: " + e.getMessage());
        }
        responder(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void responder(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length);
        OutputStream out = ex.getResponseBody();
        out.write(corpo);
        out.close();
    }

    // ---------------------------------------------------------------- JSON envelope

    /** {"codigo":0,"mensagem":"Sucesso","objeto":...}: the first 42 characters are fixed. */
    static String ok(Object objeto) {
        return GSON.toJson(m("codigo", 0, "mensagem", "Sucesso", "objeto", objeto));
    }

    /** codigo 2 = not a live session (the app goes back to login); other codes: objeto is the message shown. */
    static String erro(int codigo, String mensagem) {
        return GSON.toJson(m("codigo", codigo, "mensagem", mensagem, "objeto", mensagem));
    }

    /** An ordered map from key/value pairs; null values are left out by Gson. */
    static Map<String, Object> m(Object... chaveValor) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < chaveValor.length; i += 2) {
            m.put((String) chaveValor[i], chaveValor[i + 1]);
        }
        return m;
    }

    // ---------------------------------------------------------------- text as the app encodes it

    /** Same form as the app's Util.encodeMessage: UTF-8 percent-encoding, spaces as %20. */
    static String enc(String texto) {
        try {
            return URLEncoder.encode(texto, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes %XX sequences once; a '+' stays a '+'; text that is not well encoded is kept as is. */
    static String dec(String texto) {
        try {
            return URLDecoder.decode(texto.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return texto;
        }
    }
}
