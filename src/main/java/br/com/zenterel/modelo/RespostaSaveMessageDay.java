package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope of the message of the day. objeto is an object, so an error reply whose
 * objeto is text fails to parse here and is then read as RetornoObjString.
 */
public class RespostaSaveMessageDay implements Serializable {

    private int codigo;
    private String mensagem;
    private Post objeto;

    public int getCodigo() {
        return codigo;
    }
}
