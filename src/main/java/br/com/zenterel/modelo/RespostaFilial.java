/*
 * Reply wrapping an array of Filial. Only objeto has a getter.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the branches.
 */
public class RespostaFilial implements Serializable {

    private int codigo;
    private String mensagem;
    private Filial[] objeto;

    public Filial[] getObjeto() {
        return objeto;
    }
}
