package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * A user who liked a post. Serializable because Post holds an array of them.
 */
public class UsuarioCurtida implements Serializable {

    private Usuario usuario;

    public Usuario getUsuario() {
        return usuario;
    }
}
