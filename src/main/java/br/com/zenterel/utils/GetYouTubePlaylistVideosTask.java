package br.com.zenterel.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import br.com.zenterel.modelo.RetornoVideoVo;
import br.com.zenterel.modelo.VideoVO;

/**
 * Busca (GET) os itens de uma playlist na YouTube Data API (playlistItems), guarda o JSON nas
 * preferências sob KEY e entrega um RetornoVideoVo ao Handler, no Bundle sob LIBRARY.
 */
public class GetYouTubePlaylistVideosTask extends AsyncTask<Void, Void, RetornoVideoVo> {

    /** Chave de preferência do último JSON da playlist (lista mostrada sem conexão). */
    public static final String KEY = "VIDEOSPLAYLISTJSON";
    /** Chave do RetornoVideoVo no Bundle da Message. */
    public static final String LIBRARY = "VIDEOSPLAYLISTRETORNO";

    private Context context;
    private Handler handler;
    private String url;

    public GetYouTubePlaylistVideosTask(Context context, Handler handler, String url) {
        this.context = context;
        this.handler = handler;
        this.url = url;
    }

    @Override
    protected RetornoVideoVo doInBackground(Void... params) {
        RetornoVideoVo retorno = new RetornoVideoVo();
        try {
            String json = Conexao.get(url);
            if (json != null) {
                retorno.setVideos(montaList(json));
                retorno.setErro(0);
                Util.setPreferencia(context, KEY, json);
            } else {
                retorno.setErro(1);
                retorno.setMensagem("Erro ao carregar os vídeos.");
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro playlist: " + e.getMessage());
            retorno.setErro(1);
            retorno.setMensagem("Erro ao carregar os vídeos.");
        }
        return retorno;
    }

    @Override
    protected void onPostExecute(RetornoVideoVo retorno) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(LIBRARY, retorno);
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Monta a lista de vídeos do JSON de playlistItems (items[].snippet: title, thumbnails,
     * resourceId.videoId). JSON null, vazio, "false" ou inválido dá lista vazia.
     */
    public static List<VideoVO> montaList(String json) {
        List<VideoVO> videos = new ArrayList<>();
        try {
            JsonArray items = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("items");
            for (JsonElement item : items) {
                JsonObject snippet = item.getAsJsonObject().getAsJsonObject("snippet");
                VideoVO video = new VideoVO();
                video.setTitle(snippet.get("title").getAsString());
                video.setVdeoId(snippet.getAsJsonObject("resourceId").get("videoId").getAsString());
                JsonObject thumbnails = snippet.getAsJsonObject("thumbnails");
                if (thumbnails != null) {
                    for (String tamanho : new String[]{"high", "medium", "default"}) {
                        if (thumbnails.has(tamanho)) {
                            video.setThumbUrl(thumbnails.getAsJsonObject(tamanho).get("url").getAsString());
                            break;
                        }
                    }
                }
                videos.add(video);
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro montar lista de vídeos: " + e.getMessage());
        }
        return videos;
    }
}
