/*
 * Holds an answer id, its text and a novo flag, all set together by the only constructor.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class Resposta implements Serializable {

    private int idresposta;
    private String resposta;

    public Resposta(int idresposta, String resposta, boolean novo) {
        this.idresposta = idresposta;
        this.resposta = resposta;
        this.novo = novo;
    }

    /**
     * Declared after the constructor, but field order does not affect assignment, so the
     * constructor above sets it normally.
     */
    private boolean novo;

    public int getIdresposta() {
        return idresposta;
    }

    public void setIdresposta(int idresposta) {
        this.idresposta = idresposta;
    }

    public String getResposta() {
        return resposta;
    }

    public void setResposta(String resposta) {
        this.resposta = resposta;
    }


    public boolean isNovo() {
        return novo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }
}
