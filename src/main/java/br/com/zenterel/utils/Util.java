package br.com.zenterel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import br.com.zenterel.modelo.RespostaPesquisa;

/**
 * Constantes e rotinas de apoio usadas pelas telas: preferências, permissões por perfil,
 * codificação de texto nas URLs, imagens, datas e teclado.
 */
public class Util {

    /** Arquivo único de preferências do aplicativo. */
    private static final String PREFERENCIAS = "zenterel_preferencias";

    /** Chave de preferência do id do perfil do usuário logado (gravado no login). */
    public static final String ID_PERFIL = "util_id_perfil";
    /** Chave de preferência das pesquisas respondidas neste aparelho ("id,id,"). */
    public static final String PESQUISAS_RESPONDIDAS = "util_pesquisas_respondidas";

    /** Chaves de extras de Intent. */
    public static final String ID_PESQUISA = "util_id_pesquisa";
    public static final String PESQUISA_PARA_ALTERAR = "util_pesquisa_para_alterar";
    public static final String LIST_COMENTARIOS_POST = "util_list_comentarios_post";

    /** Objetos repassados entre telas. */
    public static RespostaPesquisa.Pesquisa OBJ_PESQUISA;
    public static Bitmap FOTO;
    public static Bitmap FOTO_COMENTARIO;
    public static Bitmap FOTO_USUARIO;

    /**
     * Perfis: o idperfil 1 é o administrador; qualquer outro perfil é o padrão.
     * SO_ADM: só o administrador. PADRAO: todo usuário logado (com perfil gravado).
     */
    private static final String ID_PERFIL_ADM = "1";

    public enum Modulo {
        PADRAO, SO_ADM
    }

    /**
     * Grava uma String nas preferências do aplicativo.
     */
    public static void setPreferencia(Context context, String chave, String valor) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).edit();
        editor.putString(chave, valor);
        editor.apply();
    }

    /**
     * Lê uma String das preferências do aplicativo; chave inexistente retorna "false".
     */
    public static String getPreferencia(Context context, String chave) {
        return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString(chave, "false");
    }

    /**
     * Verifica se o perfil logado pode usar o módulo; com avisar = true informa o usuário quando não pode.
     */
    public static boolean permissao(Context context, Modulo modulo, boolean avisar) {
        String idPerfil = getPreferencia(context, ID_PERFIL);
        boolean permitido;
        if (modulo == Modulo.SO_ADM) {
            permitido = ID_PERFIL_ADM.equals(idPerfil);
        } else {
            permitido = !idPerfil.equals("false");
        }
        if (!permitido && avisar) {
            Toast.makeText(context, "Seu perfil não tem permissão para esta função.", Toast.LENGTH_SHORT).show();
        }
        return permitido;
    }

    /**
     * Codifica o texto do usuário para um único segmento de caminho da URL (UTF-8, espaço como %20).
     */
    public static String encodeMessage(String texto) {
        try {
            return URLEncoder.encode(texto, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e("ZenterelTAG", "Erro encode: " + e.getMessage());
            return texto;
        }
    }

    /**
     * Inverso de encodeMessage. Texto sem codificação volta igual ("+" é mantido); texto que não
     * pode ser decodificado volta como veio; null retorna null.
     */
    public static String decodeMessage(String texto) {
        if (texto == null) {
            return null;
        }
        try {
            return URLDecoder.decode(texto.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return texto;
        }
    }

    /**
     * Esconde o teclado virtual.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Alterna o teclado virtual: mostra se está escondido, esconde se está visível.
     */
    public static void showHideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Cores do switch: thumb ligado / desligado, trilho ligado (o trilho desligado usa a cor desligada).
     */
    public static void setColorSwitch(SwitchCompat switchCompat, int corLigado, int corDesligado, int corTrilho) {
        int[][] estados = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};

        Drawable thumb = DrawableCompat.wrap(switchCompat.getThumbDrawable());
        DrawableCompat.setTintList(thumb, new ColorStateList(estados, new int[]{corLigado, corDesligado}));
        switchCompat.setThumbDrawable(thumb);

        Drawable track = DrawableCompat.wrap(switchCompat.getTrackDrawable());
        DrawableCompat.setTintList(track, new ColorStateList(estados, new int[]{corTrilho, corDesligado}));
        switchCompat.setTrackDrawable(track);
    }

    /**
     * Dois dígitos para dia, mês, hora e minuto (5 -> "05").
     */
    public static String stringDataHora2Digitos(int valor) {
        return (valor < 10 ? "0" : "") + valor;
    }

    /**
     * Tempo decorrido de um post, a partir da diferença em milissegundos.
     */
    public static String calcDif(String milissegundos) {
        long minutos = Long.parseLong(milissegundos) / (60 * 1000);
        if (minutos < 1) {
            return "Agora";
        }
        if (minutos < 60) {
            return "Há " + minutos + " min";
        }
        long horas = minutos / 60;
        if (horas < 24) {
            return "Há " + horas + " h";
        }
        long dias = horas / 24;
        return "Há " + dias + (dias == 1 ? " dia" : " dias");
    }

    /**
     * Dias decorridos de um comentário, a partir da diferença em milissegundos entre duas meias-noites.
     */
    public static String calcDifComentario(String milissegundos) {
        long dias = Math.round(Long.parseLong(milissegundos) / (24 * 60 * 60 * 1000.0));
        if (dias < 1) {
            return "Hoje";
        }
        if (dias == 1) {
            return "Ontem";
        }
        return "Há " + dias + " dias";
    }

    /**
     * Converte dp em pixels.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Nome novo para a foto da câmera.
     */
    public static String newNameImg() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }

    /**
     * Chave do cache de disco da foto de um usuário: os dois últimos segmentos da URL
     * (".../ImagemUsuario/<id>") mais a versão da foto, sem token nem senha. Null se a URL não serve.
     */
    public static String getSimpleNameIdUsuarioVersao(String url, int versao) {
        if (url == null) {
            return null;
        }
        String[] partes = url.split("/");
        if (partes.length < 2) {
            return null;
        }
        return partes[partes.length - 2] + "/" + partes[partes.length - 1] + "/" + versao;
    }

    /**
     * Chave do cache de disco da imagem de um post: o último segmento da URL (".../ImagemPostById/")
     * mais o id da imagem, sem token nem senha.
     */
    public static String getSimpleNameIdPost(String url, int id) {
        String[] partes = url.split("/");
        return partes[partes.length - 1] + "/" + id;
    }

    /**
     * Decodifica os bytes reduzindo a imagem para perto de largura x altura; null se não decodificar.
     */
    public static Bitmap reduzirImagem(int largura, int altura, byte[] dados) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dados, 0, dados.length, options);
        options.inSampleSize = calcularAmostra(options, largura, altura);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(dados, 0, dados.length, options);
    }

    /**
     * Lê o arquivo reduzindo a imagem para perto de largura x altura; null se não decodificar.
     */
    public static Bitmap reduzirImagem(int largura, int altura, File arquivo) {
        if (arquivo == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(arquivo.getAbsolutePath(), options);
        options.inSampleSize = calcularAmostra(options, largura, altura);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(arquivo.getAbsolutePath(), options);
    }

    /**
     * Lê o arquivo reduzindo a imagem para o tamanho da view (sem redução se a view ainda não tem tamanho).
     */
    public static Bitmap reduzirImagem(ImageView imageView, File arquivo) {
        return reduzirImagem(imageView.getWidth(), imageView.getHeight(), arquivo);
    }

    /**
     * Maior potência de 2 que mantém a imagem com pelo menos largura x altura.
     */
    private static int calcularAmostra(BitmapFactory.Options options, int largura, int altura) {
        int amostra = 1;
        if (largura <= 0 || altura <= 0) {
            return amostra;
        }
        while ((options.outWidth / (amostra * 2)) >= largura && (options.outHeight / (amostra * 2)) >= altura) {
            amostra *= 2;
        }
        return amostra;
    }

    /**
     * Grava a imagem em JPEG num arquivo novo no cache do aplicativo; null se falhar.
     */
    public static File getFileFromBitmap(Context context, Bitmap bitmap) {
        File arquivo = null;
        FileOutputStream out = null;
        boolean gravado = false;
        try {
            arquivo = File.createTempFile("imagem", ".jpg", context.getCacheDir());
            out = new FileOutputStream(arquivo);
            gravado = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro ao gravar imagem: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!gravado) {
            if (arquivo != null) {
                arquivo.delete();
            }
            return null;
        }
        return arquivo;
    }

    /**
     * Bytes PNG da imagem (para a foto do contato); null para imagem null.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Grava a imagem na galeria do aparelho e retorna a Uri para compartilhar; null se falhar.
     */
    public static Uri getUriFromBitmap(Context context, Bitmap bitmap) {
        String caminho = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Zenterel", null);
        return caminho != null ? Uri.parse(caminho) : null;
    }

    /**
     * True se as duas imagens têm o mesmo conteúdo (ou são ambas null).
     */
    public static boolean compare(Bitmap bitmap1, Bitmap bitmap2) {
        if (bitmap1 == null || bitmap2 == null) {
            return bitmap1 == bitmap2;
        }
        return bitmap1.sameAs(bitmap2);
    }

    /**
     * Caminho do arquivo de uma Uri file:// ou de uma Uri de conteúdo do MediaStore; null se não achar.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return consultarCaminho(context, uri, null, null);
    }

    /**
     * Caminho do arquivo de uma Uri de documento (API 19+, "image:<id>"); null se não achar.
     */
    public static String getRealPathFromUri_19(Context context, Uri uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
                String[] partes = DocumentsContract.getDocumentId(uri).split(":");
                return consultarCaminho(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{partes[partes.length - 1]});
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro caminho da imagem: " + e.getMessage());
        }
        return null;
    }

    /** A coluna DATA (caminho do arquivo) da primeira linha da consulta; null se não achar. */
    private static String consultarCaminho(Context context, Uri uri, String selecao, String[] argumentos) {
        String caminho = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selecao, argumentos, null);
            if (cursor != null && cursor.moveToFirst()) {
                int coluna = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (coluna != -1) {
                    caminho = cursor.getString(coluna);
                }
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", "Erro caminho da imagem: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return caminho;
    }

    /**
     * True se o armazenamento externo é removível.
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * Diretório de cache externo do aplicativo (nunca null).
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/" + context.getPackageName() + "/cache/");
        }
        return dir;
    }
}
