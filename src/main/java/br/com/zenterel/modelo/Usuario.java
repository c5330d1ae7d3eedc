/*
 * A user with id, name, email, cpf, token, first-access flag, versao and Perfil. Only email and
 * cpf can be changed afterwards, since only they have setters. Any Perfil it holds must be
 * serializable, because a Usuario travels inside serialized objects such as DadosLogin.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * A user. Serializable because Comentario and UsuarioCurtida hold one, and those travel inside a
 * Post put into an Intent.
 */
public class Usuario implements Serializable {

    private int idusuario;
    private String nome;
    private String email;
    private String cpf;
    private String token;
    /**
     * As a primitive, it reads false whenever it has never been assigned.
     */
    private boolean primeiroAcesso;
    private int versao;
    private Perfil perfil;

    public int getIdusuario() {
        return idusuario;
    }

    public String getNome() {
        return nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getToken() {
        return token;
    }

    public boolean isPrimeiroAcesso() {
        return primeiroAcesso;
    }

    public int getVersao() {
        return versao;
    }

    public Perfil getPerfil() {
        return perfil;
    }
}
