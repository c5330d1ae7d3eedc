package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying a list of posts.
 */
public class RespostaPostNovo implements Serializable {

    private int codigo;
    private String mensagem;
    private Post[] objeto;

    public int getCodigo() {
        return codigo;
    }

    public Post[] getObjeto() {
        return objeto;
    }
}
