/*
 * Job title pair, an id and a name, set only through the constructor, with no setters afterwards.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * A job title.
 */
public class Cargo implements Serializable {

    private int idcargo;
    private String nome;

    public Cargo(int idcargo, String nome) {
        this.idcargo = idcargo;
        this.nome = nome;
    }

    public int getIdcargo() {
        return idcargo;
    }

    public String getNome() {
        return nome;
    }
}
