/*
 * Pairs a profile id with a description text; each constructor sets only its own arguments, so an
 * omitted id stays 0 and an omitted description stays null.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class Perfil implements Serializable {

    private int idperfil;
    private String descricao;

    public Perfil() {
    }

    public Perfil(int idperfil) {
        this.idperfil = idperfil;
    }

    public Perfil(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Takes the description first and the id second, the reverse of the two-argument tpPost
     * constructor.
     */
    public Perfil(String descricao,int idperfil) {
        this.idperfil = idperfil;
        this.descricao = descricao;
    }


    public int getIdperfil() {
        return idperfil;
    }

    public void setIdperfil(int idperfil) {
        this.idperfil = idperfil;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
