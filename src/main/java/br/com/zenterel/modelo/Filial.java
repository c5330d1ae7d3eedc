/*
 * Branch with an id and a description. It is read-only, with no setters.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * A branch.
 */
public class Filial implements Serializable {

    private int idfilial;
    private String descricao;

    public int getIdfilial() {
        return idfilial;
    }

    public String getDescricao() {
        return descricao;
    }
}
