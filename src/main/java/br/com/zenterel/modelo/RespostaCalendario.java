/*
 * Reply envelope: codigo is the result code and objeto the array of Calendario entries, both
 * read-only.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the calendar entries.
 */
public class RespostaCalendario implements Serializable {

    private int codigo;
    private String mensagem;
    private Calendario[] objeto;

    public int getCodigo() {
        return codigo;
    }

    public Calendario[] getObjeto() {
        return objeto;
    }
}
