/*
 * Holds a title, a question text, a question count and an answered flag, with two constructors and
 * getters and setters for each field.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class PesquisaRespondida implements Serializable{

    private String titulo;
    private String pergunta;
    private int numPerguntas;
    private boolean isRespondido;


    /**
     * Short form: titulo stays null and numPerguntas stays 0.
     */
    public PesquisaRespondida(String pergunta, boolean isRespondido) {
        this.pergunta = pergunta;
        this.isRespondido = isRespondido;
    }

    public PesquisaRespondida(String titulo, String pergunta, int numPerguntas, boolean isRespondido) {
        this.titulo = titulo;
        this.pergunta = pergunta;
        this.numPerguntas = numPerguntas;
        this.isRespondido = isRespondido;
    }

    public String getPergunta() {
        return pergunta;
    }

    public void setPergunta(String pergunta) {
        this.pergunta = pergunta;
    }

    public boolean isRespondido() {
        return isRespondido;
    }

    /**
     * The field is named isRespondido while its accessors are isRespondido and setRespondido,
     * which follows the usual naming for a boolean property.
     */
    public void setRespondido(boolean respondido) {
        isRespondido = respondido;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public int getNumPerguntas() {
        return numPerguntas;
    }

    public void setNumPerguntas(int numPerguntas) {
        this.numPerguntas = numPerguntas;
    }
}
