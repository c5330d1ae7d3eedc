/*
 * Reply envelope: codigo is the result code and objeto the Comentario as saved. Both are read only
 * through getters.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved comment.
 */
public class RespostaComentario implements Serializable {

    private int codigo;
    private String mensagem;
    private Comentario objeto;

    public int getCodigo() {
        return codigo;
    }

    public Comentario getObjeto() {
        return objeto;
    }
}
