/*
 * Carries a code, a message and one Votacao, which records a user-answer id, the date of the
 * choice as text and the chosen answer.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class RespostaVotacao implements Serializable {
    private int codigo;
    private String mensagem;
    /**
     * Null until setObjeto is called; a reader must check it before use.
     */
    private RespostaVotacao.Votacao objeto;

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Votacao getObjeto() {
        return objeto;
    }

    public void setObjeto(Votacao objeto) {
        this.objeto = objeto;
    }

    public static class Votacao implements Serializable {

        private int idusuarioresposta;
        private String dtescolha;
        /**
         * Typed as RespostaPesquisa.Resposta, a nested type distinct from the top-level Resposta
         * class in this package, so an instance of one cannot be passed where the other is
         * expected.
         */
        private RespostaPesquisa.Resposta resposta;


        public int getIdusuarioresposta() {
            return idusuarioresposta;
        }

        public void setIdusuarioresposta(int idusuarioresposta) {
            this.idusuarioresposta = idusuarioresposta;
        }

        public String getDtescolha() {
            return dtescolha;
        }

        public void setDtescolha(String dtescolha) {
            this.dtescolha = dtescolha;
        }

        public RespostaPesquisa.Resposta getResposta() {
            return resposta;
        }

        public void setResposta(RespostaPesquisa.Resposta resposta) {
            this.resposta = resposta;
        }
    }
}
