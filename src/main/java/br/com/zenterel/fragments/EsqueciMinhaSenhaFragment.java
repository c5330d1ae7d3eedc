/*
 * Password-recovery form. It loads the branch list from a server into a spinner, then posts the
 * typed email, the chosen branch id and the registration number to a recovery endpoint.
 * setBeforeLoadSpinner shows a single placeholder entry with id -1 and turns a tap on the spinner
 * into a reload; FilialTask swaps in the parsed branches and drops that tap handler.
 * RecuperarEmailTask is a static nested class, so it reaches the form through the static view and
 * button. It re-enables LoginFragment's static controls and pops this fragment when the server
 * answers with code 0.
 */
package br.com.zenterel.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Base64;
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

public class EsqueciMinhaSenhaFragment extends Fragment {
    /**
     * Static so the static RecuperarEmailTask can anchor its Snackbars; it holds whichever view
     * was inflated last.
     */
    private static View view;
    private EditText edMatricula, edEmail;
    /**
     * Static for the same reason. Both tasks toggle it, FilialTask through enabled and
     * RecuperarEmailTask through text and clickability.
     */
    private static Button btnEnviarEmail;
    private Spinner spinner;
    private String deFilial;
    /**
     * It is -1 while the placeholder is shown and is replaced by the selected branch id once a
     * list loads.
     */
    private int idFilial;
    /**
     * Filled by montaRersposta. The list passed to popularSpinner is the same object.
     */
    private List<Filial> filials;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.form_esqueci_minha_senha, container, false);
        edMatricula = (EditText) view.findViewById(R.id.matricula);
        edEmail = (EditText) view.findViewById(R.id.email);
        btnEnviarEmail = (Button) view.findViewById(R.id.btnAlterar);
        spinner = (Spinner) view.findViewById(R.id.spinnerEMS);

        initSpinnerFilial();

        btnEnviarEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before the task starts. Without a connection only a
                // Snackbar is shown and nothing is sent.
                if (new Conexao().verificaConexao(getActivity().getApplicationContext())) {
                    // Path built from segments: base/email/idFilial/matricula/0. For example,
                    // email "a@b", branch 3 and matricula "123" give ".../a%40b/3/123/0". idFilial
                    // is -1 until a branch list has loaded.
                    new RecuperarEmailTask(getActivity().getApplicationContext(), EsqueciMinhaSenhaFragment.this).
                            execute(getResources().getString(R.string.urlendEmailRecoverPass) + "/" +
                                    Util.encodeMessage(edEmail.getText().toString()) + "/" +
                                    idFilial + "/" +
                                    Util.encodeMessage(edMatricula.getText().toString()) + "/" +
                                    "0"
                            );
                } else {
                    Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });


        return view;
    }

    private void initSpinnerFilial() {
        // The placeholder goes in before the request so the spinner is never empty while loading.
        setBeforeLoadSpinner(spinner, "Carregando...");
        if (new Conexao().verificaConexao(view.getContext())) {
            new FilialTask(spinner).execute(getResources().getString(R.string.urlFindFilial));
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            // "Tente Novamente" replaces "Carregando..." and keeps the tap-to-retry listener that
            // setBeforeLoadSpinner installs.
            setBeforeLoadSpinner(spinner, "Tente Novamente");

        }

    }

    private void setBeforeLoadSpinner(Spinner spinner, String texto) {
        // Every reset sets the id back to -1, so a send before a successful load carries branch
        // -1.
        idFilial = -1;
        deFilial = texto;
        LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();
        dados.put(idFilial, deFilial);
        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
        spinner.setAdapter(adapter);
        // Returning true consumes every touch, so the placeholder dropdown never opens. A finger
        // lift (ACTION_UP) restarts loading instead. The listener stays until a successful load
        // clears it.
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

    private class FilialTask extends AsyncTask<String, Void, String> {
        Spinner spinner;

        public FilialTask(Spinner spinner) {
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sending is blocked while branches load. onPostExecute re-enables it on every
            // outcome.
            btnEnviarEmail.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                Log.d("ZenterelTAG", "URL:" + params[0]);
                // Any exception leaves result null, which onPostExecute treats as a failed load.
                result = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String retorno) {
            if (retorno != null) {
                List<Filial> filials = montaRersposta(retorno);
                // A parse failure (null) and an empty array both fall to the error Snackbar and
                // the retry placeholder.
                if (filials != null && !filials.isEmpty()) {
                    popularSpinner(filials);
                    // The retry handler is removed so the spinner opens its dropdown normally.
                    spinner.setOnTouchListener(null);
                } else {
                    Snackbar.make(view, "Erro listar filiais", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    setBeforeLoadSpinner(spinner, "Tente Novamente");
                }
            } else setBeforeLoadSpinner(spinner, "Tente Novamente");

            btnEnviarEmail.setEnabled(true);


        }

        private void popularSpinner(final List<Filial> filials) {
            // populando spinnerFilial
            LinkedHashMap<Integer, String> dados = new LinkedHashMap<>();

            for (Filial f : filials) {
                // LinkedHashMap keeps the server's order, so adapter positions line up with
                // indexes in the filials list.
                dados.put(f.getIdfilial(), f.getDescricao());
            }

            LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(
                    getActivity().getApplicationContext(), R.layout.spinner, dados);
            adapter.setDropDownViewResource(R.layout.sipinner_dropdown);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list that built the adapter. Spinner also
                    // reports its initial selection, so after a load idFilial normally holds the
                    // first branch.
                    idFilial = filials.get(position).getIdfilial();
                    deFilial = filials.get(position).getDescricao();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        private List<Filial> montaRersposta(String retorno) {
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // drops the fixed 42-character prefix and the last character of the response
                JsonArray jsonArray = parser.parse(retorno.substring(42, retorno.length() - 1)).getAsJsonArray();
                // The fragment's filials field is assigned here, not a local.
                filials = new ArrayList<>();

                for (JsonElement obj : jsonArray) {
                    filials.add(gson.fromJson(obj, Filial.class));
                }
                return filials;
            } catch (Exception e) {
                // Any failure, including a response under 43 characters where substring(42, length
                // - 1) throws, ends in a null return.
                e.getMessage();
            }
            return null;
        }


    }

    private static class RecuperarEmailTask extends AsyncTask<String, Void, String> {
        Context context;
        EsqueciMinhaSenhaFragment frag;


        public RecuperarEmailTask(Context applicationContext, EsqueciMinhaSenhaFragment frag) {
            this.context = applicationContext;
            this.frag = frag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button shows a waiting label and ignores clicks until onPostExecute restores
            // "ENVIAR".
            btnEnviarEmail.setText("Aguarde...");
            btnEnviarEmail.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String resultado = null;
            try {
                Log.d("ZenterelTAG", "URL: " + params[0]);
                resultado = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String retorno) {
            // The login controls are restored and the password cleared whatever the outcome.
            LoginFragment.tvEsqueciMinhaSenha.setClickable(true);
            LoginFragment.btnLogin.setClickable(true);
            LoginFragment.edSenha.setText("");
            if (retorno != null) {
                RetornoObjString ems = montaLogin(retorno);
                // Only code 0 counts as success: this fragment is popped and the user is told to
                // check their email. A non-zero code or an unparsable reply shows no message and
                // only restores the button.
                if (ems != null && ems.getCodigo() == 0) {
                    frag.getFragmentManager().popBackStack();
                    Snackbar.make(view, "Verifique seu email!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            } else
                Snackbar.make(view, "Erro ao enviar email", Snackbar.LENGTH_LONG).setAction("Action", null).show();

            btnEnviarEmail.setText("ENVIAR");
            btnEnviarEmail.setClickable(true);

        }

        private RetornoObjString montaLogin(String retorno) {
            RetornoObjString resultado = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // The reply must be a single JSON object; anything else is caught and leaves null.
                resultado = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);

            } catch (Exception e) {
            }

            return resultado;
        }
    }

    public String getEncodingTeste(String str) {
        String encoded = null;
        try {
            // Base64.DEFAULT wraps lines, so the output ends with a newline. If encoding throws,
            // null is returned.
            encoded = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
            Log.d("ZenterelTAG", "encoded: " + encoded);
        } catch (Exception e) {
            e.getMessage();
        }
        return encoded;
    }


}
