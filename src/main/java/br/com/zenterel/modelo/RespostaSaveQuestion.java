/*
 * Reply to saving a question: the result code, and the question as returned, using
 * RespostaPesquisa's nested Pergunta.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved question.
 */
public class RespostaSaveQuestion implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaPesquisa.Pergunta objeto;

    public int getCodigo() {
        return codigo;
    }

    public RespostaPesquisa.Pergunta getObjeto() {
        return objeto;
    }
}
