package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the profiles. Its Perfil is a nested type, not the top-level Perfil.
 */
public class RespostaPerfil implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaPerfil.Perfil[] objeto;

    public RespostaPerfil.Perfil[] getObjeto() {
        return objeto;
    }

    public static class Perfil implements Serializable {

        private int idperfil;
        private String descricao;

        public int getIdperfil() {
            return idperfil;
        }

        public String getDescricao() {
            return descricao;
        }
    }
}
