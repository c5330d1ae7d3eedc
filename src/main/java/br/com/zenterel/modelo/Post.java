/*
 * Holds one post: ids, title, text, three dates kept as text, status, image flags, like and
 * comment counts, author, a liked flag, image ids, a version number and the users who liked it.
 * All state is plain fields read and written through getters and setters; nothing is computed or
 * checked. Arrays are stored and handed back as the same references, so a caller that changes one
 * also changes this Post.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

public class Post implements Serializable {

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
     * The like and comment counts are Strings here, unlike the int counters in Calendario, so
     * numeric use needs parsing, and a null or non-numeric value fails at that point.
     */
    private String numeroCurtidas;
    private String numeroComentario;
    private int idusuario;
    private String nomeusuario;
    private boolean curtiu;
    private int[] idImagemList;
    private int versao;
    private UsuarioCurtida[] usuariosCurtiram;


    /**
     * Leaves every field at its default: 0, false or null.
     */
    public Post() {
    }

    /**
     * Sets thirteen fields; usuarioImagem, idusuario, idImagemList, versao and usuariosCurtiram
     * keep their defaults of false, 0 and null.
     */
    public Post(int idpost, int idtppost, String titulo, String texto, String dtpost, String dtentrada, String dtfim, int status, boolean imagem, String numeroCurtidas, String numeroComentario, String nomeusuario, boolean curtiu) {
        this.idpost = idpost;
        this.idtppost = idtppost;
        this.titulo = titulo;
        this.texto = texto;
        this.dtpost = dtpost;
        this.dtentrada = dtentrada;
        this.dtfim = dtfim;
        this.status = status;
        this.imagem = imagem;
        this.numeroCurtidas = numeroCurtidas;
        this.numeroComentario = numeroComentario;
        this.nomeusuario = nomeusuario;
        this.curtiu = curtiu;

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

    public String getNumeroCurtidas() {
        return numeroCurtidas;
    }

    public void setNumeroCurtidas(String numeroCurtidas) {
        this.numeroCurtidas = numeroCurtidas;
    }

    public String getNumeroComentario() {
        return numeroComentario;
    }

    public void setNumeroComentario(String numeroComentario) {
        this.numeroComentario = numeroComentario;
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

    public boolean isUsuarioImagem() {
        return usuarioImagem;
    }

    public void setUsuarioImagem(boolean usuarioImagem) {
        this.usuarioImagem = usuarioImagem;
    }

    public int getIdusuario() {
        return idusuario;
    }

    public void setIdusuario(int idusuario) {
        this.idusuario = idusuario;
    }

    /**
     * Null unless setIdImagemList was called, so callers must check it before reading its length.
     */
    public int[] getIdImagemList() {
        return idImagemList;
    }

    public void setIdImagemList(int[] idImagemList) {
        this.idImagemList = idImagemList;
    }

    public int getVersao() {
        return versao;
    }

    public void setVersao(int versao) {
        this.versao = versao;
    }

    /**
     * Null unless setUsuariosCurtiram was called; the array itself is returned, not a copy.
     */
    public UsuarioCurtida[] getUsuariosCurtiram() {
        return usuariosCurtiram;
    }

    public void setUsuariosCurtiram(UsuarioCurtida[] usuariosCurtiram) {
        this.usuariosCurtiram = usuariosCurtiram;
    }
}
