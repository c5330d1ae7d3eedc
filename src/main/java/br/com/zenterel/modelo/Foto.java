package br.com.zenterel.modelo;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Holds an image as encoded text, as a Bitmap, or both. Each constructor sets only its own
 * arguments, leaving idimagem at 0 and the other references null. The Bitmap is not serialized.
 */
public class Foto implements Serializable {

    private int idimagem;
    private String fotoEncode;
    private transient Bitmap bitmap;

    public Foto(int idimagem, String fotoEncode, Bitmap bitmap) {
        this.idimagem = idimagem;
        this.fotoEncode = fotoEncode;
        this.bitmap = bitmap;
    }

    public Foto(String fotoEncode, Bitmap bitmap) {
        this.fotoEncode = fotoEncode;
        this.bitmap = bitmap;
    }

    public Foto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Foto() {
    }

    public Foto(int idimagem, String fotoEncode) {
        this.idimagem = idimagem;
        this.fotoEncode = fotoEncode;
    }

    public Foto(int idimagem, Bitmap bitmap) {
        this.idimagem = idimagem;
        this.bitmap = bitmap;
    }

    public int getIdimagem() {
        return idimagem;
    }

    public void setIdimagem(int idimagem) {
        this.idimagem = idimagem;
    }

    public String getFotoEncode() {
        return fotoEncode;
    }

    public void setFotoEncode(String fotoEncode) {
        this.fotoEncode = fotoEncode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


}
