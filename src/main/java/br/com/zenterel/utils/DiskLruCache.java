package br.com.zenterel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Cache de imagens em disco: um arquivo JPEG por chave num diretório. Ao passar do tamanho
 * máximo, apaga os arquivos usados há mais tempo.
 */
public class DiskLruCache {

    private final File diretorio;
    private final long tamanhoMaximo;

    private DiskLruCache(File diretorio, long tamanhoMaximo) {
        this.diretorio = diretorio;
        this.tamanhoMaximo = tamanhoMaximo;
    }

    /**
     * Abre (e cria, se preciso) o cache no diretório; null se o diretório não puder ser usado.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskLruCache(cacheDir, maxByteSize);
        }
        return null;
    }

    /**
     * Grava a imagem sob a chave, substituindo a anterior.
     */
    public void put(String key, Bitmap data) {
        File arquivo = arquivo(key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(arquivo);
            data.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("ZenterelTAG", "Erro ao gravar no cache: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        reduzir();
    }

    /**
     * Imagem guardada sob a chave, ou null se não houver.
     */
    public Bitmap get(String key) {
        File arquivo = arquivo(key);
        if (!arquivo.exists()) {
            return null;
        }
        arquivo.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(arquivo.getAbsolutePath());
    }

    /** A chave vira um nome de arquivo válido (as chaves têm "/"). */
    private File arquivo(String key) {
        try {
            return new File(diretorio, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return new File(diretorio, key.replace("/", "_"));
        }
    }

    /** Apaga os arquivos mais antigos enquanto o total passar do tamanho máximo. */
    private void reduzir() {
        File[] arquivos = diretorio.listFiles();
        if (arquivos == null) {
            return;
        }
        long total = 0;
        for (File f : arquivos) {
            total += f.length();
        }
        while (total > tamanhoMaximo) {
            File maisAntigo = null;
            for (File f : arquivos) {
                if (f.exists() && (maisAntigo == null || f.lastModified() < maisAntigo.lastModified())) {
                    maisAntigo = f;
                }
            }
            if (maisAntigo == null) {
                return;
            }
            long tamanho = maisAntigo.length();
            if (!maisAntigo.delete()) {
                return;
            }
            total -= tamanho;
        }
    }
}
