/*
 * Stores one dated entry with a title, text, author fields and like and comment counters, all as
 * plain fields behind getters and setters. Lists of entries are ordered through the two static
 * comparators, one by type id and one by end date, because the natural order ranks every pair as
 * equal.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;
import java.util.Comparator;

public class Calendario implements Serializable,Comparable<Calendario> {

    private int idpost;
    private int idtppost;
    private String titulo;
    private String texto;
    private String dtpost;
    private String dtentrada;
    private String dtfim;
    private int status;
    private boolean imagem;
    private boolean usuarioImagem;
    /**
     * The counters are ints here, while the matching counters in Post are Strings.
     */
    private int numeroCurtidas;
    private int numeroComentario;
    private int idusuario;
    private String nomeusuario;
    private boolean curtiu;


    /**
     * Orders by idtppost ascending. Boxing and using Integer.compareTo avoids the overflow that
     * subtracting large values could cause, so 2 against 5 gives a negative result and 2 sorts
     * first.
     */
    public static final Comparator<Calendario> TIPO_COMPARATOR = new Comparator<Calendario>() {
        @Override
        public int compare(Calendario d, Calendario d1) {
            return Integer.valueOf(d.getIdtppost()).compareTo(Integer.valueOf(d1.getIdtppost()));
        }
    };
    /**
     * Orders by the dtfim text character by character, not as a parsed date, so digit strings
     * compare by position and "9" sorts after "10". A null dtfim on either side throws
     * NullPointerException.
     */
    public static final Comparator<Calendario>DT_COMPARATOR = new Comparator<Calendario>() {

        @Override
        public int compare(Calendario d, Calendario d1) {
            return d.getDtfim().compareTo(d1.getDtfim());

        }
    };

    /**
     * Returns 0 for every pair, so a stable sort by natural order, such as Collections.sort with
     * no comparator, keeps the list as given.
     */
    @Override
    public int compareTo(Calendario another) {
        return 0;
    }

    public int getIdpost() {
        return idpost;
    }

    public void setIdpost(int idpost) {
        this.idpost = idpost;
    }

    public int getIdtppost() {
        return idtppost;
    }

    public void setIdtppost(int idtppost) {
        this.idtppost = idtppost;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getDtpost() {
        return dtpost;
    }

    public void setDtpost(String dtpost) {
        this.dtpost = dtpost;
    }

    public String getDtentrada() {
        return dtentrada;
    }

    public void setDtentrada(String dtentrada) {
        this.dtentrada = dtentrada;
    }

    public String getDtfim() {
        return dtfim;
    }

    public void setDtfim(String dtfim) {
        this.dtfim = dtfim;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isImagem() {
        return imagem;
    }

    public void setImagem(boolean imagem) {
        this.imagem = imagem;
    }

    public boolean isUsuarioImagem() {
        return usuarioImagem;
    }

    public void setUsuarioImagem(boolean usuarioImagem) {
        this.usuarioImagem = usuarioImagem;
    }

    public int getNumeroCurtidas() {
        return numeroCurtidas;
    }

    public void setNumeroCurtidas(int numeroCurtidas) {
        this.numeroCurtidas = numeroCurtidas;
    }

    public int getNumeroComentario() {
        return numeroComentario;
    }

    public void setNumeroComentario(int numeroComentario) {
        this.numeroComentario = numeroComentario;
    }

    public int getIdusuario() {
        return idusuario;
    }

    public void setIdusuario(int idusuario) {
        this.idusuario = idusuario;
    }

    public String getNomeusuario() {
        return nomeusuario;
    }

    public void setNomeusuario(String nomeusuario) {
        this.nomeusuario = nomeusuario;
    }

    public boolean isCurtiu() {
        return curtiu;
    }

    public void setCurtiu(boolean curtiu) {
        this.curtiu = curtiu;
    }
}
