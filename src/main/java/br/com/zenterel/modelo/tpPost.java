/*
 * Pairs a post-type id with a description; each constructor sets only its own arguments, so an
 * omitted id stays 0 and an omitted description stays null.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class tpPost implements Serializable {

    private int idtppost;
    private String descricao;

    public tpPost() {
    }

    public tpPost(int idtppost) {
        this.idtppost = idtppost;
    }

    public tpPost(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Takes the id first and the description second, the reverse of the two-argument Perfil
     * constructor.
     */
    public tpPost(int idtppost, String descricao) {
        this.idtppost = idtppost;
        this.descricao = descricao;
    }

    public int getIdtppost() {
        return idtppost;
    }

    public void setIdtppost(int idtppost) {
        this.idtppost = idtppost;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
