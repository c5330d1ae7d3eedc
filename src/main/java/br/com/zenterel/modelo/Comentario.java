/*
 * Holds one comment: its id, its text, its date as text and a Usuario reference. Only the implicit
 * no-argument constructor exists, so every field is 0 or null until its setter runs.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class Comentario implements Serializable {

   private int idcomentario;
   private String descricao;
   private String dtcomentario;
   /**
    * Serializing a Comentario also serializes this Usuario, so that class must be Serializable too
    * when the field is set.
    */
   private Usuario usuario;


    public int getIdcomentario() {
        return idcomentario;
    }

    public void setIdcomentario(int idcomentario) {
        this.idcomentario = idcomentario;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getDtcomentario() {
        return dtcomentario;
    }

    public void setDtcomentario(String dtcomentario) {
        this.dtcomentario = dtcomentario;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
