/*
 * Carries a numeric code, a message and an array of contact records. The nested Contato holds an
 * id, a name, an image flag, a version number and optional cell phone, landline, email and job
 * title. The array is stored and returned as the same reference, with no copy. Contacts sort by
 * name through NOME_COMPARATOR, since their natural order ranks every pair as equal.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;
import java.util.Comparator;

public class ContatoVO implements Serializable {
    private int codigo;
    private String mensagem;
    /**
     * Null until setObjeto is called, so readers of getObjeto must handle a null array as well as
     * an empty one.
     */
    private Contato[] objeto;

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Contato[] getObjeto() {
        return objeto;
    }

    public void setObjeto(Contato[] objeto) {
        this.objeto = objeto;
    }

    public static class Contato implements Serializable,Comparable<Contato>{

        private int idusuario;
        private String nomeUsuario;
        private boolean usuarioImagem;
        private int versao;

        private String cel;
        private String telfixo;
        private String email;
        /**
         * No constructor sets this flag, so it stays false until setFaltaEmail is called.
         */
        private boolean faltaEmail;
        private String nomeCargo;


        /**
         * Short form: cel, telfixo, email and nomeCargo stay null and faltaEmail stays false.
         */
        public Contato(int idusuario, String nomeUsuario,boolean usuarioImagem,int versao) {
            this.idusuario = idusuario;
            this.nomeUsuario = nomeUsuario;
            this.usuarioImagem = usuarioImagem;
            this.versao =versao;
        }

        public Contato(int idusuario, String nomeUsuario, boolean usuarioImagem, int versao, String cel, String telfixo, String email, String nomeCargo) {
            this.idusuario = idusuario;
            this.nomeUsuario = nomeUsuario;
            this.usuarioImagem = usuarioImagem;
            this.versao = versao;
            this.cel = cel;
            this.telfixo = telfixo;
            this.email = email;
            this.nomeCargo = nomeCargo;

        }

        /**
         * Compares nomeUsuario with String.compareTo, which is case-sensitive and works on UTF-16
         * code units, so "Z" sorts before "a". A null name on either side throws
         * NullPointerException.
         */
        public static final Comparator<Contato> NOME_COMPARATOR = new Comparator<Contato>() {
            @Override
            public int compare(Contato lhs, Contato rhs) {
                return lhs.getNomeUsuario().compareTo(rhs.getNomeUsuario());
            }
        };


        /**
         * Returns 0 for every pair, so natural ordering never reorders a list; sort with
         * NOME_COMPARATOR to order by name.
         */
        @Override
        public int compareTo(Contato another) {
            return 0;
        }

        public int getIdusuario() {
            return idusuario;
        }

        public void setIdusuario(int idusuario) {
            this.idusuario = idusuario;
        }

        public String getNomeUsuario() {
            return nomeUsuario;
        }

        public void setNomeUsuario(String nomeUsuario) {
            this.nomeUsuario = nomeUsuario;
        }

        public String getNomeCargo() {
            return nomeCargo;
        }

        public void setNomeCargo(String nomeCargo) {
            this.nomeCargo = nomeCargo;
        }

        public String getTelfixo() {
            return telfixo;
        }

        public void setTelfixo(String telfixo) {
            this.telfixo = telfixo;
        }

        public String getCel() {
            return cel;
        }

        public void setCel(String cel) {
            this.cel = cel;
        }

        public boolean isFaltaEmail() {
            return faltaEmail;
        }

        public void setFaltaEmail(boolean faltaEmail) {
            this.faltaEmail = faltaEmail;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public boolean isUsuarioImagem() {
            return usuarioImagem;
        }

        public void setUsuarioImagem(boolean usuarioImagem) {
            this.usuarioImagem = usuarioImagem;
        }

        public int getVersao() {
            return versao;
        }

        public void setVersao(int versao) {
            this.versao = versao;
        }
    }
}
