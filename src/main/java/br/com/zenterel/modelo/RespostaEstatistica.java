package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the points of a report chart.
 */
public class RespostaEstatistica implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaEstatistica.Estatistica[] objeto;

    public RespostaEstatistica.Estatistica[] getObjeto() {
        return objeto;
    }

    /**
     * One chart point: the count and what it counts (an hour, a day, a month, a year, a week, or
     * the id of a profile or user), kept as text.
     */
    public static class Estatistica implements Serializable {

        private int qtdacessos;
        private String referencia;

        public int getQtdacessos() {
            return qtdacessos;
        }

        public String getReferencia() {
            return referencia;
        }
    }
}
