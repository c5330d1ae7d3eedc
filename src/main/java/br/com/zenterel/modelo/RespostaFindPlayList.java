package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the video playlist. url is a playlist address holding "list=<id>".
 */
public class RespostaFindPlayList implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaFindPlayList.PlayList objeto;

    public RespostaFindPlayList.PlayList getObjeto() {
        return objeto;
    }

    public static class PlayList implements Serializable {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
