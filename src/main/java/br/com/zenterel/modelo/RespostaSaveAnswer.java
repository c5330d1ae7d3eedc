/*
 * Reply to saving an answer. Only codigo is readable, since objeto and mensagem have no getter.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the saved answer.
 */
public class RespostaSaveAnswer implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaPesquisa.Resposta objeto;

    public int getCodigo() {
        return codigo;
    }
}
