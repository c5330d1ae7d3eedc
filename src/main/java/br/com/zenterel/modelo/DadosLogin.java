/*
 * Holds the logged-in user's data as it arrives inside Login.objeto, with a getter and a setter
 * for each of its five fields. Because this class is Serializable and keeps a Usuario and a Cargo
 * as fields, those objects must be serializable too, or Java serialization of a DadosLogin fails.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * The logged-in user's data: the user, the job title and the contact fields.
 */
public class DadosLogin implements Serializable {

    private Usuario usuario;
    private Cargo cargo;
    private String telfixo;
    private String cel;
    private String base;

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Cargo getCargo() {
        return cargo;
    }

    public void setCargo(Cargo cargo) {
        this.cargo = cargo;
    }

    public String getTelfixo() {
        return telfixo;
    }

    public void setTelfixo(String telfixo) {
        this.telfixo = telfixo;
    }

    public String getCel() {
        return cel;
    }

    public void setCel(String cel) {
        this.cel = cel;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }
}
