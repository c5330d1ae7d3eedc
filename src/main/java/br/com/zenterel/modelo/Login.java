package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Login response envelope. It is also stored whole, as JSON, under the preference "login_obj".
 */
public class Login implements Serializable {

    private int codigo;
    private String mensagem;
    private DadosLogin objeto;

    public int getCodigo() {
        return codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public DadosLogin getObjeto() {
        return objeto;
    }
}
