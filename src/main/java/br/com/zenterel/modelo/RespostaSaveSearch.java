/*
 * Reply to saving a survey: the result code, and the saved survey as RespostaPesquisa's nested
 * Pesquisa with its questions.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved survey.
 */
public class RespostaSaveSearch implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaPesquisa.Pesquisa objeto;

    public int getCodigo() {
        return codigo;
    }

    public RespostaPesquisa.Pesquisa getObjeto() {
        return objeto;
    }
}
