/*
 * Reply wrapping a single top-level Perfil, unlike the nested type in RespostaPerfil.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying one profile.
 */
public class RespostaPerfilUnico implements Serializable {

    private int codigo;
    private String mensagem;
    private Perfil objeto;

    public Perfil getObjeto() {
        return objeto;
    }
}
