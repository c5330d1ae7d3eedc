// Backend stand-in: the YouTube Data API v3 playlistItems list call (GET /youtube/v3/playlistItems?...)
// for the seeded playlist, in the API's documented response shape, and the thumbnails it points at
// (/youtube/thumb/<videoId>/<default|medium|high>.png, solid-colour PNGs).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static standin.Backend.m;

/**
 * Serves, while holding Backend.LOCK, a playlistItems list built from the seeded data in
 * Backend.servico.dados, and solid-colour PNG thumbnails of its videos in three sizes. Any other
 * path, or a thumbnail name that matches no video and size, gets a plain-text 404.
 */
final class YouTube {

    private static final String CANAL = "UCzenterelCanalOficial0001";
    private static final String[] TAMANHOS = {"default", "medium", "high"};
    private static final int[][] PIXELS = {{120, 90}, {320, 180}, {480, 360}};

    private YouTube() {
    }

    static void atender(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        synchronized (Backend.LOCK) {
            Dados d = Backend.servico.dados;
            if (caminho.equals("/youtube/v3/playlistItems")) {
                Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
                // No API key is checked here, unlike the real YouTube Data API, which rejects
                // requests without credentials; only playlistId decides between the list and the
                // playlistNotFound error.
                if (!d.playlistId.equals(q.get("playlistId"))) {
                    String msg = "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.";
                    json(ex, 404, m("error", m("code", 404, "message", msg, "errors", Collections.singletonList(m("message", msg,
                            "domain", "youtube.playlistItem", "reason", "playlistNotFound",
                            "location", "playlistId", "locationType", "parameter")))));
                    return;
                }
                json(ex, 200, itens(d, q));
                return;
            }
            if (caminho.startsWith("/youtube/thumb/")) {
                String[] p = caminho.substring("/youtube/thumb/".length()).split("/");
                for (Dados.Video v : d.videos) {
                    for (int i = 0; i < TAMANHOS.length; i++) {
                        if (p.length == 2 && v.videoId.equals(p[0]) && (TAMANHOS[i] + ".png").equals(p[1])) {
                            Backend.responder(ex, 200, "image/png", Midia.png(PIXELS[i][0], PIXELS[i][1], v.cor));
                            return;
                        }
                    }
                }
            }
        }
        Backend.responder(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    /** youtube#playlistItemListResponse: parts "snippet" and "contentDetails" when asked; maxResults (default 5). */
    private static Map<String, Object> itens(Dados d, Map<String, String> q) {
        // A request without part gets items that hold only kind, etag and id, whereas the real API
        // rejects a missing part as a required parameter.
        String partes = q.containsKey("part") ? q.get("part") : "";
        // maxResults is not held to the real API's range of 0 to 50, and a non-numeric value
        // throws here instead of returning an error body; no pageToken is read and no
        // nextPageToken is returned, so the list has a single page.
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        List<Object> itens = new ArrayList<>();
        for (int i = 0; i < d.videos.size() && i < max; i++) {
            Dados.Video v = d.videos.get(i);
            Map<String, Object> item = m("kind", "youtube#playlistItem", "etag", etag(d.playlistId + v.videoId),
                    "id", d.playlistId + "." + v.videoId);
            if (partes.contains("snippet")) {
                Map<String, Object> miniaturas = m();
                for (int t = 0; t < TAMANHOS.length; t++) {
                    miniaturas.put(TAMANHOS[t], m("url", Backend.HOST + "/youtube/thumb/" + v.videoId + "/" + TAMANHOS[t] + ".png",
                            "width", PIXELS[t][0], "height", PIXELS[t][1]));
                }
                item.put("snippet", m("publishedAt", iso(v.publicado), "channelId", CANAL, "title", v.titulo,
                        "description", v.descricao, "thumbnails", miniaturas, "channelTitle", d.playlistTitulo,
                        "playlistId", d.playlistId, "position", i,
                        "resourceId", m("kind", "youtube#video", "videoId", v.videoId),
                        "videoOwnerChannelTitle", d.playlistTitulo, "videoOwnerChannelId", CANAL));
            }
            if (partes.contains("contentDetails")) {
                item.put("contentDetails", m("videoId", v.videoId, "videoPublishedAt", iso(v.publicado)));
            }
            itens.add(item);
        }
        return m("kind", "youtube#playlistItemListResponse", "etag", etag(d.playlistId + itens.size()), "items", itens,
                "pageInfo", m("totalResults", d.videos.size(), "resultsPerPage", max));
    }

    private static void json(HttpExchange ex, int status, Object corpo) throws IOException {
        Backend.responder(ex, status, "application/json; charset=UTF-8",
                Backend.GSON.toJson(corpo).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> consulta(String bruta) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (bruta != null) {
            for (String par : bruta.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String etag(String base) {
        return String.format("%08x", base.hashCode());
    }

    private static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }
}
