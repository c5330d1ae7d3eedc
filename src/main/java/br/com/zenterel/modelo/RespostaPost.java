/*
 * Reply with a result code and one Post in objeto. mensagem is held but has no getter.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved post.
 */
public class RespostaPost implements Serializable {

    private int codigo;
    private String mensagem;
    private Post objeto;

    public int getCodigo() {
        return codigo;
    }

    public Post getObjeto() {
        return objeto;
    }
}
