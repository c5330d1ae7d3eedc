package br.com.zenterel.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Máscaras de digitação (CPF, telefones, datas). Na máscara, '#' é um dígito e os demais
 * caracteres são inseridos automaticamente.
 */
public class Mask {

    /**
     * TextWatcher que reescreve o texto do EditText na máscara, usando só os dígitos digitados
     * (também quando o texto é definido por setText). Dígitos além da máscara são descartados.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {

            private boolean atualizando = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (atualizando) {
                    return;
                }
                String digitos = s.toString().replaceAll("[^0-9]", "");
                StringBuilder formatado = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i >= digitos.length()) {
                        break;
                    }
                    if (m == '#') {
                        formatado.append(digitos.charAt(i));
                        i++;
                    } else {
                        formatado.append(m);
                    }
                }
                if (!formatado.toString().equals(s.toString())) {
                    atualizando = true;
                    editText.setText(formatado.toString());
                    editText.setSelection(formatado.length());
                    atualizando = false;
                }
            }
        };
    }
}
