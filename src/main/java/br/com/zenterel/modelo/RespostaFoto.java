package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * Response envelope carrying one image, Base64 text in fotoEncode.
 */
public class RespostaFoto implements Serializable {

    private int codigo;
    private String mensagem;
    private Foto objeto;

    public int getCodigo() {
        return codigo;
    }

    public Foto getObjeto() {
        return objeto;
    }
}
