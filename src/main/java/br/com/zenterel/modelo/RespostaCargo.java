package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the job titles. Its Cargo is a nested type, not the top-level Cargo.
 */
public class RespostaCargo implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaCargo.Cargo[] objeto;

    public RespostaCargo.Cargo[] getObjeto() {
        return objeto;
    }

    public static class Cargo implements Serializable {

        private int idcargo;
        private String nome;

        public int getIdcargo() {
            return idcargo;
        }

        public String getNome() {
            return nome;
        }
    }
}
