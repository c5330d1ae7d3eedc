/*
 * Shows a first-access password form with the user's name, taken from the launching intent's
 * "nome" extra or otherwise from preferences. The button runs validar, which checks the old
 * password, the new password and its confirmation, and on success stores the new password under
 * "senha". AlterarSenhaTask posts a URL and reads the reply as RetornoObjString. Code 0 opens
 * AlterarDadosActivity and pops the back stack, while other codes show the message and reopen
 * LoginFragAct. The view and button are static fields that the static task reads.
 */
package br.com.zenterel.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

public class PrimeiroAcessoFragment extends Fragment {

    /**
     * Replaced on each onCreateView and read by AlterarSenhaTask for its error snackbar.
     */
    private static View view;
    static Button btnAlterar;
    /**
     * The old-password field is bound to the view id R.id.matricula.
     */
    EditText edSenhaAntiga,
            edSenha,
            edConfirmarSenha;

    TextView edNome;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.primeiro_acesso_fragment, container, false);
        btnAlterar = (Button) view.findViewById(R.id.btnAlterar);
        edNome = (TextView) view.findViewById(R.id.edNome);
        edSenhaAntiga = (EditText) view.findViewById(R.id.matricula);
        edSenha = (EditText) view.findViewById(R.id.edSenha);
        edConfirmarSenha = (EditText) view.findViewById(R.id.edConfirmarSenha);

        // Intent extras take precedence; preferences are the fallback when the intent has none.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras != null) {
            edNome.setText(extras.getString("nome"));
        } else {
            edNome.setText(Util.getPreferencia(getActivity(), "nome"));
        }

        btnAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a form that passes every check is stored; failed checks have already shown
                // their own message.
                if(validar()){
                    Util.setPreferencia(getActivity(), "senha", edSenha.getText().toString());
                }

            }
        });


        return view;
    }

    /**
     * Checks run in order and the first failing one shows its message: old password filled, new
     * filled, confirmation filled, both new values differ from the old, then new equals
     * confirmation. For example, old "a", new "b", confirm "c" passes the difference check and
     * fails with the mismatch message.
     */
    private boolean validar() {
        boolean valido = false;
        if (edSenhaAntiga != null
                && edSenhaAntiga.getText() != null
                && !edSenhaAntiga.getText().toString().equals("")) {
            if( edSenha != null
                    && edSenha.getText() != null
                    && !edSenha.getText().toString().equals("")) {

                if( edConfirmarSenha != null
                        && edConfirmarSenha.getText() != null
                        && !edConfirmarSenha.getText().toString().equals("")) {

                    // Both the new password and the confirmation must differ from the old one; if
                    // either matches it, the "same as old" message is shown.
                    if(!edSenhaAntiga.getText().toString().equals(edSenha.getText().toString())
                            && !edSenhaAntiga.getText().toString().equals(edConfirmarSenha.getText().toString())) {
                        if(!edSenha.getText().toString().equals(edConfirmarSenha.getText().toString())){
                            Snackbar.make(view, "Senhas não são iguais.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            valido = true;
                        }
                    } else {
                        Snackbar.make(view, "A senha não pode ser igual a senha antiga.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }

                }  else {
                    Snackbar.make(view, "Repita a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else {
                Snackbar.make(view, "Informe a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        } else {
            Snackbar.make(view, "Informe a senha antiga corretamente.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        return valido;
    }


    /**
     * Static class that reaches the button and view through static fields and the fragment through
     * frag.
     */
    private static class AlterarSenhaTask extends AsyncTask<String, Void, String> {

        Context context;
        PrimeiroAcessoFragment frag;

        public AlterarSenhaTask(Context context, PrimeiroAcessoFragment frag) {
            this.context = context;
            this.frag = frag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button shows a wait text and ignores clicks until onPostExecute resets it.
            btnAlterar.setText("Aguarde...");
            btnAlterar.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                Log.d("AppTAG","URL: " + params[0]);
                // Any exception leaves the result null, which onPostExecute reports as an update
                // error.
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            // Code 0 means success; any other code shows the server's objeto text. An unparsable
            // reply matches neither branch, and only the button is reset.
            if (retorno != null) {
                RetornoObjString login = montaLogin(retorno);
                if (login != null && login.getCodigo() == 0) {
                    btnAlterar.setText("Senha Alterada");
                    frag.startActivity(new Intent(context, AlterarDadosActivity.class));
                    // Pops the fragment's back stack after starting the next screen.
                    frag.getFragmentManager().popBackStack();
                } else if (login != null && login.getCodigo() != 0) {
                    Toast.makeText(context, login.getObjeto(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(context, LoginFragAct.class);
                    // NEW_TASK is set because the activity is started from the stored context
                    // rather than from the fragment.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                Snackbar.make(view, "Erro Atualizar Senha", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            // Runs on every path, so the "Senha Alterada" text set above is replaced at once.
            btnAlterar.setText("AVANÇAR");
            btnAlterar.setClickable(true);
        }

        /**
         * Returns null when the reply is not a JSON object or cannot be mapped.
         */
        private RetornoObjString montaLogin(String retorno) {
            RetornoObjString login = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                login = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
            } catch (Exception e) {
            }
            return login;
        }
    }

}
