// Backend stand-in: the media it serves and receives: solid-colour PNG images and a one-page PDF
// built in code, and the file part of a multipart/form-data upload.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Midia {

    private Midia() {
    }

    /** A PNG of w x h pixels, all of colour rgb (0xRRGGBB): 8-bit truecolour, no filter. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream linhas = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(linhas);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
            z.close();
            ByteArrayOutputStream cab = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(cab);
            c.writeInt(w);
            c.writeInt(h);
            c.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            bloco(out, "IHDR", cab.toByteArray());
            bloco(out, "IDAT", linhas.toByteArray());
            bloco(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bloco(ByteArrayOutputStream out, String tipo, byte[] dados) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(dados);
        d.writeInt(dados.length);
        d.write(t);
        d.write(dados);
        d.writeInt((int) crc.getValue());
    }

    /** A valid one-page PDF (A4) showing the given title. */
    static byte[] pdf(String titulo) {
        String texto = titulo.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String conteudo = "BT /F1 24 Tf 72 760 Td (" + texto + ") Tj ET";
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + conteudo.length() + " >>\nstream\n" + conteudo + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        };
        // one byte per character (ISO-8859-1), so string lengths are byte offsets
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] inicio = new int[objetos.length];
        for (int i = 0; i < objetos.length; i++) {
            inicio[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.length + 1).append("\n0000000000 65535 f \n");
        for (int n : inicio) {
            pdf.append(String.format("%010d 00000 n \n", n));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The bytes of the part named nome in a multipart/form-data body, or null. */
    static byte[] parte(byte[] corpo, String tipoConteudo, String nome) {
        if (tipoConteudo == null || !tipoConteudo.contains("boundary=")) {
            return null;
        }
        String fronteira = tipoConteudo.substring(tipoConteudo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] separador = ("\r\n--" + fronteira).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may open the body without a preceding CRLF
        int pos = indexOf(corpo, Arrays.copyOfRange(separador, 2, separador.length), 0);
        while (pos >= 0) {
            int inicioCab = pos + separador.length - 2 + 2;
            int fimCab = indexOf(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicioCab);
            if (fimCab < 0) {
                return null;
            }
            String cabecalho = new String(corpo, inicioCab, fimCab - inicioCab, StandardCharsets.ISO_8859_1);
            int prox = indexOf(corpo, separador, fimCab + 4);
            if (prox < 0) {
                return null;
            }
            if (cabecalho.contains("name=\"" + nome + "\"")) {
                return Arrays.copyOfRange(corpo, fimCab + 4, prox);
            }
            pos = prox + 2;
        }
        return null;
    }

    private static int indexOf(byte[] dados, byte[] alvo, int de) {
        for (int i = Math.max(de, 0); i <= dados.length - alvo.length; i++) {
            int j = 0;
            while (j < alvo.length && dados[i + j] == alvo[j]) {
                j++;
            }
            if (j == alvo.length) {
                return i;
            }
        }
        return -1;
    }
}
