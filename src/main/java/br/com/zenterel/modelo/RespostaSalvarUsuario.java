/*
 * Reply to saving a user: the result code and the Usuario returned in objeto, each with a getter.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved user.
 */
public class RespostaSalvarUsuario implements Serializable {

    private int codigo;
    private String mensagem;
    private Usuario objeto;

    public int getCodigo() {
        return codigo;
    }

    public Usuario getObjeto() {
        return objeto;
    }
}
