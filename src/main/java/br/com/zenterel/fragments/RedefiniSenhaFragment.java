/*
 * Shows a password reset form that takes an employee number, a new password typed twice and a
 * branch picked from a spinner, then posts the change to a server. On creation the branch list is
 * fetched by FilialTask. Until it arrives, or after a failure, the spinner holds one placeholder
 * entry with id -1, and tapping it retries the fetch. Pressing the button saves the entered values
 * as preferences, validates the fields and checks connectivity. It then starts AlterarSenhaTask
 * with one of two URLs: a link-based reset when the activity was opened with a data URI, or
 * otherwise a change using the stored old password.
 */
package br.com.zenterel.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.zenterel.R;
import br.com.zenterel.modelo.Filial;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.LinkedHashMapAdapter;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RedefiniSenhaFragment extends Fragment {

    /**
     * Static so the static AlterarSenhaTask can reach the view and button; each onCreateView call
     * replaces them with the newly inflated layout.
     */
    private static View view;

    private static Button btnAlterar;

    private EditText edMatricula;
    private EditText edSenha;
    private EditText edConfSenha;

    private Spinner spinner;
    /**
     * Holds -1 while the placeholder entry is shown; the spinner's selection listener sets it to
     * the chosen branch.
     */
    private int idFilial;
    private String deFilial;
    /**
     * Filled by montaRersposta and read by index in the selection listener.
     */
    private List<Filial> filials;

    /**
     * Taken from the opening URI's path by getDadosEsqueciMinhaSenha and used only in the
     * link-based reset URL.
     */
    private String issuer;
    private String token;


    /* * * * * * * * * * * *  *  *  *  *  INICIALIZADOR   * * * * * * * * * * * * * *  * * * ** */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.redefinir_senha, container, false);
        btnAlterar = (Button) view.findViewById(R.id.btnAlterar);
        edMatricula = (EditText) view.findViewById(R.id.edmat);
        edSenha = (EditText) view.findViewById(R.id.edSenha1);
        edConfSenha = (EditText) view.findViewById(R.id.edConfSenha);
        spinner = (Spinner) view.findViewById(R.id.spinnerFilial);

        initSpinnerFilial();

        btnAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These preferences are written before validation, so they change even when the
                // form is rejected.
                Util.setPreferencia(view.getContext(), "matricula", edMatricula.getText().toString());
                Util.setPreferencia(view.getContext(), "descricao", deFilial);
                Util.setPreferencia(view.getContext(), "filial", "" + idFilial);

                if (validar()) {
                    if (new Conexao().verificaConexao(getActivity())) {
                        if (getDadosEsqueciMinhaSenha()) {
                            // Clearing the intent makes the next getDadosEsqueciMinhaSenha call
                            // return false, so a second press goes through the logged-in branch
                            // instead of reusing the same token.
                            getActivity().setIntent(null);

                            // The path is issuer, token, branch id, employee number and new
                            // password, with each text part passed through Util.encodeMessage.
                            new AlterarSenhaTask(getActivity() ,RedefiniSenhaFragment.this).execute(new String[]{
                                    getResources().getString(R.string.urlChangePassViaEmail) +
                                            "/" + Util.encodeMessage(issuer) +
                                            "/" + Util.encodeMessage(token) +
                                            "/" + idFilial +
                                            "/" + Util.encodeMessage(edMatricula.getText().toString()) +
                                            "/" + Util.encodeMessage(edSenha.getText().toString())});
                        } else {
                            // Logged-in path: the UsuarioLogado preference, branch id, employee
                            // number, the old password saved under senhaantiga, and the new
                            // password.
                            new AlterarSenhaTask(getActivity() ,RedefiniSenhaFragment.this).execute(new String[]{
                                    getResources().getString(R.string.urlAtualizarSenha) +
                                            "/" + Util.getPreferencia(getActivity(), "UsuarioLogado") +
                                            "/" + idFilial +
                                            "/" + Util.encodeMessage(edMatricula.getText().toString()) +
                                            "/" + Util.encodeMessage(Util.getPreferencia(getActivity(), "senhaantiga")) +
                                            "/" + Util.encodeMessage(edSenha.getText().toString())});
                        }

                    } else {
                        Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            }
        });

        return view;
    }


    /**
     * Reads the token from path segment 1 and the issuer from segment 2 of the activity intent's
     * URI; for example, a path /x/abc/def gives token abc and issuer def. Returns true only when
     * both were read. A null intent or URI gives false, and too few segments throw an exception,
     * which is logged and also gives false.
     */
    private boolean getDadosEsqueciMinhaSenha() {

        try {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    List<String> params = data.getPathSegments();
                    token = params.get(1);
                    issuer = params.get(2);
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e("ZenterelTAG", e.getMessage());
        }

        return false;

    }


    /* * * * * * * * * * * *  *  *  *  *  VALIDAÇÃO   * * * * * * * * * * * * * *  * * * ** */
    private boolean validar() {
        // Checks the employee number, password and confirmation in that order, showing a message
        // for the first empty one; the two passwords must then match exactly. Returns true only
        // when every check passes.
        boolean valido = false;

        if (edMatricula != null && edMatricula.getText() != null && !edMatricula.getText().toString().equals("")) {
            if (edSenha != null && edSenha.getText() != null && !edSenha.getText().toString().equals("")) {
                if (edConfSenha != null && edConfSenha.getText() != null && !edConfSenha.getText().toString().equals("")) {

                    if (edSenha.getText().toString().equals(edConfSenha.getText().toString())) {
                        valido = true;
                    } else {
                        Snackbar.make(view, "Senhas não são iguais.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }

                } else {
                    Snackbar.make(view, "Repita a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else {
                Snackbar.make(view, "Informe a senha.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        } else {
            Snackbar.make(view, "Informe sua matrícula.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        return valido;
    }



     /* * * * * * * * * * * *  *  *  *  *  FILIAL   * * * * * * * * * * * * * *  * * * ** */

    private void initSpinnerFilial() {
        // Puts the Carregando... placeholder in first so the spinner shows something while the
        // fetch runs.
        setBeforeLoadSpinner(spinner, "Carregando...");

        if (new Conexao().verificaConexao(view.getContext())) {
            // Inicia Filial Task
            new FilialTask(spinner).execute(new String[]{getResources().getString(R.string.urlFindFilial)});
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();

            // Without a connection the placeholder switches to Tente Novamente, whose touch
            // listener calls this method again.
            setBeforeLoadSpinner(spinner, "Tente Novamente");
        }

    }

    /**
     * Resets the selection to id -1 and fills the spinner with a single entry holding texto.
     */
    private void setBeforeLoadSpinner(Spinner spinner, String texto) {
        idFilial = -1;

        this.deFilial = texto;

        LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();
        dados.put(this.idFilial, this.deFilial);

        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<Integer, String>(spinner.getContext().getApplicationContext(),
                R.layout.spinner,
                dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown_post);
        spinner.setAdapter(adapter);

        // Every finger lift retries the branch fetch. Returning true consumes the touch, so the
        // one-entry dropdown does not open. FilialTask removes this listener after a successful
        // load.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    initSpinnerFilial();
                }
                return true;
            }
        });
    }

    /**
     * Non-static so it can write the fragment's filials, idFilial and deFilial and call
     * setBeforeLoadSpinner.
     */
    private class FilialTask extends AsyncTask<String, Void, String> {

        Spinner spinner;

        public FilialTask(Spinner spinner) {
            super();
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The submit button stays disabled while the branch list loads; onPostExecute enables
            // it again whatever the outcome.
            btnAlterar.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                Log.d("ZenterelTAG", "URL:" + params[0]);
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {

            // A null response means the request threw. An unparseable or empty list means
            // montaRersposta returned null or nothing. All of these cases go back to the retry
            // placeholder.
            if (retorno != null) {

                List<Filial> filials = montaRersposta(retorno);
                if (filials != null && !filials.isEmpty()) {
                    popularSpinner(filials);
                    spinner.setOnTouchListener(null);
                } else {
                    Snackbar.make(view, "Erro listar filiais", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    setBeforeLoadSpinner(spinner, "Tente Novamente");
                }

            } else {
                setBeforeLoadSpinner(spinner, "Tente Novamente");
            }

            btnAlterar.setEnabled(true);
        }

        /**
         * Builds the branch id to description map in list order; the selection listener then maps
         * a position back into the filials list to set idFilial and deFilial.
         */
        private void popularSpinner(final List<Filial> filials) {
            LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();

            for (Filial f : filials) {
                dados.put(f.getIdfilial(), f.getDescricao());
            }

            LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<Integer, String>(spinner.getContext().getApplicationContext(),
                    R.layout.spinner,
                    dados);
            adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    idFilial = filials.get(position).getIdfilial();
                    deFilial = filials.get(position).getDescricao();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        private List<Filial> montaRersposta(String retorno) {
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // Drops the first 42 characters and the last character of the response, parses the
                // rest as a JSON array and converts each element to a Filial. Any exception,
                // including a response shorter than 43 characters, leads to null.
                JsonArray jsonArray = parser.parse(retorno.substring(42, retorno.length() - 1)).getAsJsonArray();

                // Assigns the fragment field rather than a local, so the fragment keeps the latest
                // loaded list.
                filials = new ArrayList<Filial>();
                for (JsonElement obj : jsonArray)  {
                    filials.add(gson.fromJson(obj, Filial.class));
                }
                return filials;
            } catch (Exception e) { e.getMessage(); }
            return null;
        }
    }

    /* * * * * * * * * * * *  *  *  *  *  Alterar Senha via Task   * * * * * * * * * * * * * *  * * * ** */

    private static class AlterarSenhaTask extends AsyncTask<String, Void, String> {

        /**
         * The context is the activity, cast back to Activity to find the content view for
         * messages; frag gives access to the new password field and the fragment manager.
         */
        Context context;
        RedefiniSenhaFragment frag;

        public AlterarSenhaTask(Context context, RedefiniSenhaFragment frag) {
            super();
            this.context = context;
            this.frag = frag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks repeat presses while the request runs; onPostExecute restores the text and
            // clickability.
            btnAlterar.setText("Aguarde...");
            btnAlterar.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                // The URL carries the passwords and token, so it is not logged
                Log.d("ZenterelTAG", "Alterando senha");
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            // Re-enables controls and clears the password on LoginFragment's static fields before
            // looking at the result.
            LoginFragment.tvEsqueciMinhaSenha.setClickable(true);
            LoginFragment.btnLogin.setClickable(true);
            LoginFragment.edSenha.setText("");

            if (retorno != null) {
                btnAlterar.setText("ALTERADO");

                RetornoObjString login = montaLogin(retorno);

                // A parsed reply with codigo 0 means success. The new password is then saved as
                // senhaantiga, which the logged-in branch of the button handler sends as the old
                // password next time.
                if (login != null && login.getCodigo() == 0) {
                    Util.setPreferencia(context, "senhaantiga", frag.edSenha.getText().toString());
                    if (frag.isAdded()) { // not when the user already left the screen
                        frag.getFragmentManager().popBackStack();
                    }
                    Snackbar.make(((Activity) context).findViewById(android.R.id.content), "Senha Atualizada!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    // On failure the server's objeto text is shown when the reply parsed, and a
                    // generic message otherwise.
                    Snackbar.make(((Activity) context).findViewById(android.R.id.content), login != null ? login.getObjeto() : "Erro Atualizar Senha", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else {
                Snackbar.make(((Activity) context).findViewById(android.R.id.content), "Erro Atualizar Senha", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            btnAlterar.setText("ALTERAR");
            btnAlterar.setClickable(true);
        }

        /**
         * Parses the whole reply as one JSON object; anything that is not an object gives null.
         */
        private RetornoObjString montaLogin(String retorno) {
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                return gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
            } catch (Exception e) {}
            return null;
        }
    }

}
