/*
 * Carries a numeric code, a message and a single contact record, where ContatoVO carries an array.
 * Its nested Contato repeats ContatoVO.Contato field for field but is a separate class, so a value
 * of one cannot be assigned to the other without copying each field. Ordering by name comes from
 * NOME_COMPARATOR, since the natural order ranks every pair as equal.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;
import java.util.Comparator;

public class ContatoVOObj implements Serializable{

    private int codigo;
    private String mensagem;
    /**
     * Null until setObjeto is called; a reader must check it before using the contact.
     */
    private ContatoVOObj.Contato objeto;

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

    public ContatoVOObj.Contato getObjeto() {
        return objeto;
    }

    public void setObjeto(ContatoVOObj.Contato objeto) {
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
         * Compares nomeUsuario with the case-sensitive String.compareTo, so "Z" sorts before "a";
         * a null name on either side throws NullPointerException.
         */
        public static final Comparator<Contato> NOME_COMPARATOR = new Comparator<Contato>() {
            @Override
            public int compare(Contato lhs, Contato rhs) {
                return lhs.getNomeUsuario().compareTo(rhs.getNomeUsuario());
            }
        };


        /**
         * Returns 0 for every pair, so a stable sort by natural order leaves the list as given.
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
