/*
 * Sends HTTP GET and POST requests to a URL and returns the whole response body as one string, or
 * null when the status is not 200. Both get and post read the body through readStream, which joins
 * the lines without line breaks. uploadFile turns a bitmap into a file through Util and sends it
 * as the multipart part "imagem" through MultipartUtility. It returns the last line of the reply,
 * or null on failure. verificaConexao reports whether the active network is both available and
 * connected.
 */
package br.com.zenterel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Classe de conexão GET e POST utilizada nas buscas.
 */
public class Conexao {

    /**
     * Recebe String URL.
     */
    public static String get(String src) throws Exception {

        URL urlGet = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) urlGet.openConnection();

        connection.setDoInput(true);
        connection.connect();

        /** Recebe o codigo de resposta */
        int responseCode = connection.getResponseCode();
        // Null stays the result for any status other than 200, so callers must check for null; a
        // 404, for example, yields null rather than the error body.
        String response = null;

        /** Se o código for 200 ... */
        if (responseCode == HttpURLConnection.HTTP_OK) {
            /** Retorna json */
            response = readStream(connection.getInputStream());
        }
        return response;
    }

    private static String readStream(InputStream stream) {

        BufferedReader bufferReader = null;
        StringBuilder builder = new StringBuilder();

        try {
            /** Declara o Buffer */
            bufferReader = new BufferedReader(new InputStreamReader(stream));

            String linha;
            // readLine strips line terminators and each line is appended as is, so a body of "a",
            // newline, "b" comes back as "ab"; this is harmless for JSON but loses plain-text
            // layout.
            while ((linha = bufferReader.readLine()) != null) {
                builder.append(linha);
            }
        } catch (IOException e) {
            // A read error is only logged, and whatever text was read before it is still returned.
            e.printStackTrace();
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    public static String post(String src) throws Exception {

        URL urlGet = new URL(src);
        HttpURLConnection conn = (HttpURLConnection) urlGet.openConnection();
        // No body is written, so any parameters must travel in the query string of src.
        conn.setRequestMethod("POST");
        conn.connect();

        /** Recebe o codigo de resposta */
        int codigo = conn.getResponseCode();
        String response = null;

        /** Se o código for 200 ... */
        if (codigo == HttpURLConnection.HTTP_OK)
            /** Retorna json */
            response = readStream(conn.getInputStream());
        return response;
    }

    public static String uploadFile(final Context c, String url, Bitmap bitImagem) {
        String content = null;
        try {
            MultipartUtility multi = new MultipartUtility(url, "UTF-8");

            // With a null bitmap no part is added, but finish still completes the request.
            if (bitImagem != null) {
                File f = Util.getFileFromBitmap(c, bitImagem);

                // Returns null when the bitmap could not be saved to a file, before the request is
                // finished.
                if (f == null) {
                    return null;
                }
                multi.addFilePart("imagem", f);
            }
            List<String> response = multi.finish();
            // Each line overwrites the previous one, so only the last line is kept; an empty reply
            // leaves content null.
            for (String line : response) {
                content = line;
            }
        } catch (Exception e) {
            // Any failure is swallowed here, so the method returns null, or the last line read so
            // far, instead of throwing.
            e.printStackTrace();
            Log.e("ZenterelTAG", "Erro: " + e.getMessage());
        }

        return content;
    }

    public boolean verificaConexao(Context context) {
        boolean conectado;
        ConnectivityManager conectivtyManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so that check must come
        // first to avoid a NullPointerException on the later calls.
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            conectado = true;
        } else {
            conectado = false;
        }
        return conectado;
    }
}
