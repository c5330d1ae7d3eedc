package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying the surveys, each with its questions, their answers and the vote
 * counts per answer.
 */
public class RespostaPesquisa implements Serializable {

    private int codigo;
    private String mensagem;
    private RespostaPesquisa.Pesquisa[] objeto;

    public int getCodigo() {
        return codigo;
    }

    public RespostaPesquisa.Pesquisa[] getObjeto() {
        return objeto;
    }

    /**
     * A survey. Serializable because it is put into an Intent to be edited.
     */
    public static class Pesquisa implements Serializable {

        private int idpesquisa;
        private String titulo;
        private String texto;
        private RespostaPesquisa.Pergunta[] perguntaList;

        public int getIdpesquisa() {
            return idpesquisa;
        }

        public String getTitulo() {
            return titulo;
        }

        public String getTexto() {
            return texto;
        }

        public RespostaPesquisa.Pergunta[] getPerguntaList() {
            return perguntaList;
        }
    }

    /**
     * A question. novo marks a question created on the device and not yet saved.
     */
    public static class Pergunta implements Serializable {

        private int idpergunta;
        private String pergunta;
        private RespostaPesquisa.Resposta[] respostaList;
        private RespostaPesquisa.Resultados[] numeroRespostasUsuarios;
        private boolean novo;

        public Pergunta(int idpergunta, String pergunta, RespostaPesquisa.Resposta[] respostaList, boolean novo) {
            this.idpergunta = idpergunta;
            this.pergunta = pergunta;
            this.respostaList = respostaList;
            this.novo = novo;
        }

        public int getIdpergunta() {
            return idpergunta;
        }

        public void setIdpergunta(int idpergunta) {
            this.idpergunta = idpergunta;
        }

        public String getPergunta() {
            return pergunta;
        }

        public void setPergunta(String pergunta) {
            this.pergunta = pergunta;
        }

        public RespostaPesquisa.Resposta[] getRespostaList() {
            return respostaList;
        }

        public RespostaPesquisa.Resultados[] getNumeroRespostasUsuarios() {
            return numeroRespostasUsuarios;
        }

        public boolean isNovo() {
            return novo;
        }

        public void setNovo(boolean novo) {
            this.novo = novo;
        }
    }

    /**
     * An answer option of a question.
     */
    public static class Resposta implements Serializable {

        private int idresposta;
        private String resposta;

        public int getIdresposta() {
            return idresposta;
        }

        public String getResposta() {
            return resposta;
        }
    }

    /**
     * The vote count of one answer: referencia is the answer's idresposta.
     */
    public static class Resultados implements Serializable {

        private int qtdacessos;
        private int referencia;

        public int getQtdacessos() {
            return qtdacessos;
        }

        public int getReferencia() {
            return referencia;
        }
    }
}
