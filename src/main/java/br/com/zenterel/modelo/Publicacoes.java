/*
 * Carries a code, a message and an array of Publicacao records, each with a file id, an inclusion
 * date as text, a description, a title and the file content as a string.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class Publicacoes implements Serializable{
    /**
     * A boxed Integer, so it is null until set and unboxing it then throws NullPointerException;
     * ContatoVO uses a primitive int for the same field.
     */
    private Integer codigo;
    private String mensagem;
    private Publicacoes.Publicacao[] objeto;

    public Integer getCodigo() {
        return codigo;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Publicacoes.Publicacao[] getObjeto() {
        return objeto;
    }

    public void setObjeto(Publicacoes.Publicacao[] objeto) {
        this.objeto = objeto;
    }

    public static class Publicacao implements Serializable{
        private int idarquivo;
        private String dtinclusao;
        private String descricao;
        /**
         * The whole file is held in memory as one string and goes along with the object when it is
         * serialized.
         */
        private String arquivoEncode;
        private String titulo;

        public int getIdarquivo() {
            return idarquivo;
        }

        public void setIdarquivo(int idarquivo) {
            this.idarquivo = idarquivo;
        }

        public String getArquivoEncode() {
            return arquivoEncode;
        }

        public void setArquivoEncode(String arquivoEncode) {
            this.arquivoEncode = arquivoEncode;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public String getDtinclusao() {
            return dtinclusao;
        }

        public void setDtinclusao(String dtinclusao) {
            this.dtinclusao = dtinclusao;
        }

        public String getTitulo() {
            return titulo;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }
    }
}
