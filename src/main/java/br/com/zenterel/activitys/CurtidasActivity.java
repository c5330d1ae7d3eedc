/*
 * Shows the users who liked a post: the Post comes from the intent extras, and its array of likers
 * goes to ListAdapterCurtidas in a ListView. onCreate sets up the toolbar with an up arrow and, on
 * Lollipop and later, the status bar colour R.color.preto. The home item finishes the activity.
 */
package br.com.zenterel.activitys;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import br.com.zenterel.R;
import br.com.zenterel.adapters.ListAdapterCurtidas;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.UsuarioCurtida;
import br.com.zenterel.utils.Util;

/**
 * Lista os usuarios que curtiram um post (o Post vem no extra Util.LIST_COMENTARIOS_POST)
 */
public class CurtidasActivity extends AppCompatActivity {

    private ListView listView;
    private ListAdapterCurtidas adapter;
    private Post post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curtidas);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Curtidas");
        setSupportActionBar(toolbar);
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // setStatusBarColor needs API 21, and it only takes effect when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added and FLAG_TRANSLUCENT_STATUS is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }

        listView = (ListView) findViewById(R.id.listCurtidas);

        // With no extras at all, no adapter is ever set and the list stays blank.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            post = (Post) bundle.getSerializable(Util.LIST_COMENTARIOS_POST);

            // post sem curtidas: lista vazia
            UsuarioCurtida[] curtidas = new UsuarioCurtida[0];
            // A missing or wrongly typed extra gives a null Post, which also keeps the empty
            // array, so the adapter never receives null.
            if (post != null && post.getUsuariosCurtiram() != null) {
                curtidas = post.getUsuariosCurtiram();
            }

            adapter = new ListAdapterCurtidas(getApplicationContext(), curtidas);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home. Finishing returns to the previous
        // screen, and super still runs for other items.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
