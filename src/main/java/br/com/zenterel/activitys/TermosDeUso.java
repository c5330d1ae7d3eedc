/*
 * Shows the terms of use: sets the toolbar title, renders the HTML held in a string resource as
 * styled text and closes when the button is pressed.
 */
package br.com.zenterel.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.zenterel.R;

public class TermosDeUso extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termosdeuso);

        //Declara o toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Termos de Uso");
        setSupportActionBar(toolbar);

        TextView tv = (TextView) findViewById(R.id.tvTermo);
        // Html.fromHtml turns the markup in the string resource into styled text for the TextView.
        tv.setText(Html.fromHtml(getString(R.string.termosdeuso)));

        Button btn = (Button) findViewById(R.id.btnTermo);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to whichever screen opened the terms.
                finish();
            }
        });
    }
}
