/*
 * Login screen host that puts today's weekday and full date, upper-cased, above the login layout.
 * When it is launched with a data URI or the "redefinir_senha" extra, it stacks the password-reset
 * fragment on top. Back presses first restore the login fragment's shared static widgets and then
 * pop the fragment stack. The login fragment calls onFim through its listener interface to close
 * the activity.
 */
package br.com.zenterel.fragmentactivitys;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.fragments.LoginFragment;
import br.com.zenterel.fragments.RedefiniSenhaFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginFragAct extends FragmentActivity implements LoginFragment.OnHeadlineSelectedListener {

    private TextView tvDiaSemana, tvData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_fragments);

        tvDiaSemana = (TextView) findViewById(R.id.textView2);
        tvData = (TextView) findViewById(R.id.textView3);

        // Both formatters use the device's default locale, so the weekday and month names follow
        // the system language.
        SimpleDateFormat sdfDiaSemana = new SimpleDateFormat("EEEE");
        // The quoted 'de' parts are literal text, so a date comes out as the day, "de", the full
        // month name, "de" and the four-digit year, then upper-cased below.
        SimpleDateFormat sdfData = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

        tvDiaSemana.setText(sdfDiaSemana.format(new Date()).toUpperCase());
        tvData.setText(sdfData.format(new Date()).toUpperCase());

        try {
            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                // Either a link carrying data or the boolean extra opens the reset screen. It is
                // put on the back stack so Back returns to the login form.
                if (data != null || intent.getBooleanExtra("redefinir_senha", false)) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_login, new RedefiniSenhaFragment(), "redefinirfrag");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        } catch (Exception e) {
            Log.e("ZenterelTAG", e.getMessage());
        }

    }

    @Override
    public void onBackPressed() {
        // The login controls are made clickable again and the password is cleared on every Back
        // press, whether or not a fragment is popped.
        LoginFragment.tvEsqueciMinhaSenha.setClickable(true);
        LoginFragment.btnLogin.setClickable(true);
        LoginFragment.edSenha.setText("");
        FragmentManager fm = getFragmentManager();
        // With a stacked fragment, such as the reset screen, only that fragment is removed.
        // Otherwise the default Back behaviour runs.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else super.onBackPressed();
    }


    @Override
    public void onFim() {
        finish();
    }
}
