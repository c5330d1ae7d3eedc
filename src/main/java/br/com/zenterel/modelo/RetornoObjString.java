package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope whose objeto is plain text (a message or an encoded image). codigo is
 * Integer, not int: PerguntaActivity calls getCodigo().intValue(). An absent codigo is null, and
 * comparing it with == 0 then throws NullPointerException.
 */
public class RetornoObjString implements Serializable {

    private Integer codigo;
    private String mensagem;
    private String objeto;

    public Integer getCodigo() {
        return codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public String getObjeto() {
        return objeto;
    }
}
