package br.com.zenterel.modelo;

import java.io.Serializable;
import java.util.List;

/**
 * The result of loading a playlist, handed over in a Bundle: erro 0 with the videos, or another
 * erro with a mensagem. videos should be a Serializable List, such as an ArrayList.
 */
public class RetornoVideoVo implements Serializable {

    private int erro;
    private String mensagem;
    private List<VideoVO> videos;

    public int getErro() {
        return erro;
    }

    public void setErro(int erro) {
        this.erro = erro;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public List<VideoVO> getVideos() {
        return videos;
    }

    public void setVideos(List<VideoVO> videos) {
        this.videos = videos;
    }
}
