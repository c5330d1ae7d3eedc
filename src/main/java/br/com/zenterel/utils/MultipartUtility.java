/*
 * Builds and sends one multipart/form-data POST request over HttpURLConnection. The constructor
 * opens the connection and its output stream at once, addFilePart appends one file part per call,
 * and finish writes the closing boundary, checks the status and returns the response lines. Calls
 * must come in that order: finish closes the shared output stream, so no part can be added after
 * it. Every text line goes through escreve, encoded in the charset given to the constructor.
 */
package br.com.zenterel.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Envio de arquivos por HTTP POST multipart/form-data.
 */
public class MultipartUtility {

    /**
     * Multipart syntax needs CRLF line ends, not just "\n".
     */
    private static final String LINHA = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;

    /**
     * Abre a conexão POST para a URL; as partes são escritas com o charset informado.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The same boundary goes into the Content-Type header and before every part, so both must
        // read this one field.
        this.boundary = "----ZenterelBoundary" + System.currentTimeMillis();

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream starts the request, so the method and headers above must be
        // set before this line.
        outputStream = connection.getOutputStream();
    }

    /**
     * Acrescenta um arquivo com o nome de campo informado.
     */
    public void addFilePart(String fieldName, File file) throws IOException {
        // The type is guessed from the file name's extension, so "foto.jpg" gives image/jpeg; an
        // unknown extension falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        escreve("--" + boundary + LINHA);
        escreve("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINHA);
        escreve("Content-Type: " + contentType + LINHA);
        escreve("Content-Transfer-Encoding: binary" + LINHA);
        // The blank line ends the part's headers; the raw file bytes follow it.
        escreve(LINHA);

        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int lidos;
            // Copies the file in 4096-byte chunks; read returns -1 at the end of the file.
            while ((lidos = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, lidos);
            }
        } finally {
            inputStream.close();
        }
        // The CRLF ends the file data before the next boundary line.
        escreve(LINHA);
    }

    /**
     * Fecha o corpo, envia e retorna as linhas da resposta; lança IOException se o código não for 200.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();
        // The closing boundary carries a trailing "--", which tells the server no parts follow.
        escreve("--" + boundary + "--" + LINHA);
        outputStream.flush();
        outputStream.close();

        int status = connection.getResponseCode();
        // Any status other than exactly 200 is an error here, including other 2xx codes such as
        // 201.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Servidor retornou o código " + status);
        }
        // The response is decoded with the same charset; readLine drops line terminators, so each
        // list item is one line without its line end.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        try {
            String linha;
            while ((linha = reader.readLine()) != null) {
                response.add(linha);
            }
        } finally {
            reader.close();
            connection.disconnect();
        }
        return response;
    }

    private void escreve(String texto) throws IOException {
        outputStream.write(texto.getBytes(charset));
    }
}
