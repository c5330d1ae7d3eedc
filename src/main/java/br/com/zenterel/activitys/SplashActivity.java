/*
 * Shows R.layout.splash, then after 1500 ms on the main looper opens LoginFragAct.
 */
package br.com.zenterel.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import br.com.zenterel.R;
import br.com.zenterel.fragmentactivitys.LoginFragAct;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // mostra o logo por um instante e abre o login
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, LoginFragAct.class));
                // Finishing removes the splash from the back stack, so pressing Back on the login
                // screen does not return here.
                finish();
            }
        }, 1500);
    }
}
