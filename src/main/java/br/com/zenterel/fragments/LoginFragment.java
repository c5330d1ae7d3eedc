/*
 * Shows a login form that first loads a list of branches into a spinner from a server, then posts
 * the chosen branch id, the registration number and the password to a login URL. FilialTask
 * fetches and parses the branch list off the main thread and fills the spinner. Until that
 * succeeds, the spinner holds a single placeholder entry with id -1, and touching it retries the
 * load. LoginTask sends the credentials and stores the returned user data in preferences; it then
 * opens the data-change screen on first access, or registers for push under an alias, opens the
 * main container and calls the host's onFim. The form view and its widgets are static fields
 * shared by the fragment and both tasks.
 */
package br.com.zenterel.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.activitys.AlterarDadosActivity;
import br.com.zenterel.activitys.ContainerActivity;
import br.com.zenterel.modelo.Filial;
import br.com.zenterel.modelo.Login;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.LinkedHashMapAdapter;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jboss.aerogear.android.core.Callback;
import org.jboss.aerogear.android.unifiedpush.PushRegistrar;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.jboss.aerogear.android.unifiedpush.gcm.AeroGearGCMPushConfiguration;

public class LoginFragment extends Fragment {

    /**
     * Branch picker, filled either by setBeforeLoadSpinner with one placeholder entry or by
     * popularSpinner with the loaded branches.
     */
    private Spinner spinner;

    /**
     * Id of the selected branch: -1 while a placeholder is shown, otherwise set on each spinner
     * selection. It is sent as the first path segment of the login URL and saved as "filial".
     */
    private int idFilial;

    /**
     * Text of the current selection, either placeholder text or a branch description; saved as
     * "descricao" when login is pressed.
     */
    private String deFilial;
    // Container Activity must implement this interface
    OnHeadlineSelectedListener mCallback;
    /**
     * Held in a static field so LoginTask, a static class, can reach the form through
     * LoginFragment.view; onCreateView reuses it only while it belongs to the current activity.
     */
    private static View view;
    /**
     * Static so both tasks can change the button's text, enabled and clickable state.
     */
    public static TextView btnLogin,
            tvEsqueciMinhaSenha;
    public static EditText edMatricula,
            edSenha;

    /**
     * Last parsed branch list, replaced by montaRersposta on every successful parse.
     */
    private List<Filial> filials;

    /**
     * Casts the host to the listener that LoginTask calls after a successful login; a host without
     * the interface fails here with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Implemented by the host activity; onFim is called right after LoginTask starts the main
     * container.
     */
    public interface OnHeadlineSelectedListener {
        void onFim();
    }

    /**
     * Returns the shared form view; building it also starts the branch load and wires the login
     * and forgot-password click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the form is built again for each screen: one kept from an earlier screen (a rotation, a
        // new login screen) holds that screen's fragment in its listeners
        if (view == null || view.getContext() != getActivity()) {
            view = inflater.inflate(R.layout.form_login, container, false);
            btnLogin = (TextView) view.findViewById(R.id.btnEntrar);
            edMatricula = (EditText) view.findViewById(R.id.matricula);
            edSenha = (EditText) view.findViewById(R.id.login);
            tvEsqueciMinhaSenha = (TextView) view.findViewById(R.id.tvEsqueciMinhaSenha);
            spinner = (Spinner) view.findViewById(R.id.spinner);
            initSpinnerFilial();
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Valid fields are written to preferences before the connectivity check, so
                    // they are stored even when no request is sent.
                    if (validar()) {
                        Util.setPreferencia(view.getContext(), "matricula", edMatricula.getText().toString());
                        Util.setPreferencia(view.getContext(), "descricao", deFilial);
                        Util.setPreferencia(view.getContext(), "filial", "" + idFilial);
                        Util.setPreferencia(view.getContext(), "senhaantiga", edSenha.getText().toString());
                        Conexao c = new Conexao();
                        if (c.verificaConexao(LoginFragment.view.getContext())) {
                            // The request URL is urlLogin/branchId/registration/password, with the
                            // last two passed through Util.encodeMessage; branch 3 gives
                            // urlLogin/3/<encoded registration>/<encoded password>.
                            new LoginTask(
                                    view.getContext(),
                                    getActivity(),
                                    mCallback
                            ).execute(
                                    view.getResources().getString(R.string.urlLogin) + "/"
                                            + idFilial + "/"
                                            + Util.encodeMessage(edMatricula.getText().toString()) + "/"
                                            + Util.encodeMessage(edSenha.getText().toString())
                            );
                            // Runs right after execute, while the login request is still in
                            // flight.
                            limparChache();
                        } else {
                            Snackbar.make(view, "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    }
                }
            });

            // Both buttons stop taking clicks so a second tap cannot stack another fragment;
            // onResume turns them back on, and the outer catch does so if the transaction fails.
            tvEsqueciMinhaSenha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Fragment frag = new EsqueciMinhaSenhaFragment();
                        tvEsqueciMinhaSenha.setClickable(false);
                        btnLogin.setClickable(false);
                        FragmentTransaction ft = null;
                        // If getFragmentManager throws, the child manager is tried on API 17 and
                        // up; below that ft stays null, ft.add throws, and the outer catch
                        // restores the buttons.
                        try {
                            ft = getFragmentManager().beginTransaction();
                        }catch (Exception e){
                            if (Build.VERSION.SDK_INT >= 17){
                                ft = getChildFragmentManager().beginTransaction();
                            }
                        }
                        // Added on top of content_login and put on the back stack, so Back removes
                        // it and shows the form again.
                        ft.add(R.id.content_login, frag, "loginfrag");
                        ft.addToBackStack(null);
                        ft.commit();
                    } catch (Exception e) {
                        tvEsqueciMinhaSenha.setClickable(true);
                        btnLogin.setClickable(true);
                    }
                }
            });
        } else {
            // A view can have only one parent, so the reused view is detached from its old
            // container before being returned for the new one.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        return view;
    }

    /**
     * Shows a "Carregando..." placeholder, then starts FilialTask when a connection is available;
     * otherwise shows a snackbar and a "Tente Novamente" placeholder whose touch listener calls
     * this method again.
     */
    private void initSpinnerFilial() {
        setBeforeLoadSpinner(spinner, "Carregando...");
        Conexao c = new Conexao();
        if (c.verificaConexao(LoginFragment.view.getContext())) {
            new FilialTask(spinner).execute(getResources().getString(R.string.urlFindFilial));
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Sem Conexão", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            setBeforeLoadSpinner(spinner, "Tente Novamente");
        }
    }

    private void limparChache() {
        Util.setPreferencia(view.getContext(),"","");
    }

    /**
     * Resets the selection to id -1 with the given text, so a login pressed before the branches
     * load sends -1 as the branch. It installs a one-entry adapter plus a retry touch listener,
     * which FilialTask removes once the real list is shown.
     */
    private void setBeforeLoadSpinner(Spinner spinner, String texto) {
        idFilial = -1;
        deFilial = texto;
        LinkedHashMap<Integer, String> dados = new LinkedHashMap<Integer, String>();
        dados.put(idFilial, deFilial);
        LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(
                spinner.getContext().getApplicationContext(), R.layout.spinner, dados);
        adapter.setDropDownViewResource(R.layout.sipinner_dropdown_post);
        spinner.setAdapter(adapter);
        // touching the placeholder spinner retries loading the branches
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    initSpinnerFilial();
                }
                // Consuming every touch keeps the placeholder drop-down from opening; only the
                // retry on finger-up happens.
                return true;
            }
        });
    }

    /**
     * Turns both buttons back on after a return from the forgot-password fragment or another
     * screen, undoing the click handler's lock.
     */
    @Override
    public void onResume() {
        super.onResume();
        tvEsqueciMinhaSenha.setClickable(true);
        btnLogin.setClickable(true);
    }

    /**
     * True only when both fields hold non-empty text; the text is not trimmed, so a field of
     * spaces passes. On failure a snackbar is shown and nothing is sent.
     */
    private boolean validar() {
        boolean valido = false;
        if (edMatricula != null
                && edMatricula.getText() != null
                && !edMatricula.getText().toString().equals("")
                && edSenha != null
                && edSenha.getText() != null
                && !edSenha.getText().toString().equals("")) {
            valido = true;
        } else {
            Snackbar.make(view, "Matrícula ou Senha Incorretos", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
        return valido;
    }

    /**
     * Inner class, so its results write straight into the fragment's idFilial, deFilial and
     * filials.
     */
    private class FilialTask extends AsyncTask<String, Void, String> {
        Spinner spinner;

        public FilialTask(Spinner spinner) {
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Login stays disabled while the branch request runs, and onPostExecute enables it
            // again in every outcome.
            btnLogin.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                Log.d("AppTAG","URL:" + params[0]);
                // Any exception leaves the result null, which onPostExecute treats as a failed
                // load.
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            // Three outcomes: a non-empty list fills the spinner; an empty or unparsable reply
            // shows an error and a retry placeholder; no reply shows only the retry placeholder.
            if (retorno != null) {
                List<Filial> filials = montaRersposta(retorno);
                if (filials != null && !filials.isEmpty()) {
                    popularSpinner(filials);
                    // Removing the retry listener lets touches open the real drop-down again.
                    spinner.setOnTouchListener(null);
                } else {
                    Snackbar.make(view, "Erro listar filiais", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    setBeforeLoadSpinner(spinner, "Tente Novamente");
                }
            } else {
                setBeforeLoadSpinner(spinner, "Tente Novamente");

            }
            btnLogin.setEnabled(true);
        }

        /**
         * A LinkedHashMap keeps the branches in list order, so spinner position N maps to
         * filials.get(N), which the selection listener relies on.
         */
        private void popularSpinner(final List<Filial> filials) {
            LinkedHashMap<Integer, String> dados = new LinkedHashMap<Integer, String>();
            for (Filial f : filials) {
                dados.put(f.getIdfilial(), f.getDescricao());
            }
            LinkedHashMapAdapter<Integer, String> adapter = new LinkedHashMapAdapter<>(
                    spinner.getContext()
                            .getApplicationContext(), R.layout.spinner, dados);
            adapter.setDropDownViewResource(R.layout.sipinner_dropdown);

            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    // The selection is read back from the list by position, so picking position 2
                    // sets idFilial to the id of the third parsed branch.
                    idFilial = filials.get(position).getIdfilial();
                    deFilial = filials.get(position).getDescricao();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }

        /**
         * Drops the first 42 characters and the last character, parses the remainder as a JSON
         * array and maps each element to Filial. Any exception returns null, which onPostExecute
         * handles like an empty list. It also replaces the fragment's filials field.
         */
        private List<Filial> montaRersposta(String retorno) {
            List<Filial> list = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // the array sits inside a fixed-length wrapper in the response
                JsonElement element = parser.parse(retorno.substring(42, retorno.length() - 1));
                JsonArray jsonArray = element.getAsJsonArray();
                filials = new ArrayList<>();
                for (JsonElement o : jsonArray) {
                    Filial f = gson.fromJson(o, Filial.class);
                    filials.add(f);
                }
                list = filials;
            } catch (Exception e) {
                e.getMessage();
            }
            return list;
        }

    }

    /**
     * Static class, so it reaches the form only through LoginFragment's static fields and gets its
     * context, activity and callback through the constructor.
     */
    private static class LoginTask extends AsyncTask<String, Void, String> {

        Context context;

        Activity activity;

        /**
         * Leaves activity and mCallback null.
         */
        public LoginTask(Context context) {
            this.context = context;
        }

        private OnHeadlineSelectedListener mCallback;

        public LoginTask(Context context, Activity activity, OnHeadlineSelectedListener mCallback) {
            this.context = context;
            this.activity = activity;
            this.mCallback = mCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button shows a wait text and ignores clicks until onPostExecute resets it.
            btnLogin.setText("Aguarde...");
            btnLogin.setClickable(false);
        }

        @Override
        protected String doInBackground(String... params) {
            String retorno = null;
            try {
                retorno = Conexao.post(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AppTAG","ERRO: " + e.getMessage());
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(String retorno) {
            // A non-null reply is parsed as Login; a reply with a user token counts as a correct
            // password, and any other reply is read as an error message.
            if (retorno != null) {
                btnLogin.setText("ENTRAR ");
                btnLogin.setClickable(true);
                Login login = montaLogin(retorno);
                if (login != null && login.getObjeto() != null && login.getObjeto().getUsuario() != null
                        && login.getObjeto().getUsuario().getToken() != null) { //senha correta
                    Util.setPreferencia(context, "UsuarioLogado", login.getObjeto().getUsuario().getToken());
                    Util.setPreferencia(context, "nome", login.getObjeto().getUsuario().getNome());
                    Util.setPreferencia(context, "emial", login.getObjeto().getUsuario().getEmail());
                    // Stored as the string "true" or "false".
                    Util.setPreferencia(context, "primeiroacesso", login.getObjeto().getUsuario().isPrimeiroAcesso() ? "true" : "false");
                    // First access is checked before the response code, so a first-time user goes
                    // to the data-change screen without push registration or the container.
                    if (login.getObjeto() != null && login.getObjeto().getUsuario() != null && login.getObjeto().getUsuario().isPrimeiroAcesso()) {
                        Util.setPreferencia(context, "nome", login.getObjeto().getUsuario().getNome());
                        context.startActivity(new Intent(context, AlterarDadosActivity.class));
                    } else if (login.getObjeto() != null && login.getCodigo() == 0) {
                        Util.setPreferencia(LoginFragment.view.getContext(), "idusuario", login.getObjeto().getUsuario().getIdusuario() + "");
                        Util.setPreferencia(LoginFragment.view.getContext(), "versao_foto_usuario", login.getObjeto().getUsuario().getVersao() + "");
                        Util.setPreferencia(LoginFragment.view.getContext(), Util.ID_PERFIL, login.getObjeto().getUsuario().getPerfil().getIdperfil()+ "");
                        String matricula = Util.getPreferencia(LoginFragment.view.getContext(), "matricula");
                        String filial = Util.getPreferencia(LoginFragment.view.getContext(), "filial");
                        // The alias is registration#branch, so registration 123 at branch 3
                        // registers as "123#3".
                        registrarComAlias(matricula, filial);
                        Intent intent = new Intent(context, ContainerActivity.class);
                        // CLEAR_TASK drops the login screens from the task when the container
                        // opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        mCallback.onFim();
                    } else {
                        // A token was returned but the code is not 0, so the server's message is
                        // shown.
                        Snackbar.make(LoginFragment.view, login.getMensagem(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                } else { // mensagem erro
                    try {
                        JsonParser parser = new JsonParser();
                        // The error body is read as RetornoObjString, and its objeto text is shown
                        // as a toast.
                        RetornoObjString rObjs = new Gson().fromJson(parser.parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        if (rObjs != null) {
                            Toast.makeText(context, rObjs.getObjeto(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { // an answer that is not JSON (an error page)
                        Snackbar.make(LoginFragment.view, "Erro de login", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            } else {
                Snackbar.make(LoginFragment.view, "Erro de login", Snackbar.LENGTH_LONG).setAction("Action", null).show();

            }
            // Reset on every path, so the button is usable again whatever the outcome.
            btnLogin.setText("ENTRAR");
            btnLogin.setClickable(true);
        }

        /**
         * Configures a registrar under a fixed name with the push server settings and this user's
         * alias, then registers asynchronously; success and failure are only logged.
         */
        private void registrarComAlias(String matricula, String filial) {
            final String VARIANT_ID = "YOUR_VARIANT_ID";
            final String SECRET = "YOUR_VARIANT_SECRET";
            final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
            final String UNIFIED_PUSH_URL = "https://push.example/ag-push/";
            final String PUSH_REGISTAR_NAME = "myPushRegistar";
            // 1 - config the configuration
            RegistrarManager.config(PUSH_REGISTAR_NAME, AeroGearGCMPushConfiguration.class)
                    .setPushServerURI(URI.create(UNIFIED_PUSH_URL))
                    .setSenderIds(GCM_SENDER_ID)
                    .setVariantID(VARIANT_ID)
                    .setSecret(SECRET)
                    .setAlias(matricula + "#" + filial).asRegistrar(); // with alias of which user is logged

            // Looked up by the same name used in config above, so it returns the registrar just
            // configured.
            PushRegistrar registrar = RegistrarManager.getRegistrar(PUSH_REGISTAR_NAME);
            registrar.register(context, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.i("AppPush","Registration Succeeded!");
                }
                @Override
                public void onFailure(Exception e) {
                    Log.e("AppPush",e.getMessage(), e);
                }
            });
        }

        /**
         * Parses the reply as Login and saves it, re-serialized, under "login_obj"; any exception
         * returns null, which onPostExecute treats as an error reply.
         */
        private Login montaLogin(String retorno) {
            Login login = null;
            try {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                login = gson.fromJson(parser.parse(retorno).getAsJsonObject(), Login.class);
                Util.setPreferencia(context, "login_obj", gson.toJson(login));
            } catch (Exception e) {
                e.getMessage();
            }
            return login;
        }
    }
}
