/*
 * Shows the company contact list, with a slide-up profile panel for the chosen contact that can
 * add it to the phone's contacts or call its landline. On each resume, carregarContatos posts to
 * the server on a background thread, parses the JSON reply with Gson and builds a flat list of
 * header and contact rows, with the logged-in user first under "EU" and then everyone grouped by
 * first letter. The search box filters that same list through reloadList. Tapping a row calls
 * showContato, which fills the panel and stores the contact's name, phone, email and photo in
 * fields that the add-contact and call buttons read later.
 */
package br.com.zenterel.activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.ContatoAdapter;
import br.com.zenterel.adapters.ContatoHeaderAdapter;
import br.com.zenterel.adapters.ContatoItemAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.interfaces.Item;
import br.com.zenterel.modelo.ContatoVO;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContatoActivity extends AppCompatActivity {

    /**
     * The cel, email, nome and tel fields hold the contact last opened in showContato, and stay
     * null until a row has been tapped.
     */
    private String cel;
    private String email;
    private String base;
    private String nome;
    private String tel;
    private ImageView imgFecharProfile;
    private CircleImageView imgFotoProfile;
    private TextView tvEmailProfile;
    private TextView tvNomeProfile;
    private TextView tvTelefoneProfile;
    private TextView tvCelular;
    private TextView tvBase;
    private TextView tvCargoProfile;
    private RelativeLayout rrProfile;
    private Button btnAdicionarContato, btnLigar;
    private Toolbar toolbar;
    private ContatoAdapter adapter;
    private ListView listView;
    /**
     * The full, unfiltered row list built by carregarContatos; reloadList filters from it and
     * never changes it.
     */
    private List<Item> items;
    private View view;
    private ProgressDialog ringProgressDialog;
    /**
     * Photo taken from the tapped row's image view, reused by the add-contact intent.
     */
    private Bitmap bFotoUser;
    /**
     * Set false when the call permission has to be requested and true when it is already held;
     * below Marshmallow it is never changed and stays true.
     */
    private boolean granted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contatos);

        //seta a toolbar na activity
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initLayout later replaces this logo with the contacts icon.
        toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));

        //seta o icone da seta de voltar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // muda a cor da status bar se for maior e igual ao lollipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.preto));
        }

        view = findViewById(R.id.root_novo_post);
        rrProfile = (RelativeLayout) view.findViewById(R.id.rrProfile);
        imgFotoProfile = (CircleImageView) view.findViewById(R.id.imgFotoNovoUsuario);
        tvNomeProfile = (TextView) view.findViewById(R.id.tvNomeProfile);
        tvTelefoneProfile = (TextView) view.findViewById(R.id.tvTelefoneProfile);
        tvCelular = (TextView) view.findViewById(R.id.tvCelular);
        tvBase = (TextView) view.findViewById(R.id.tvBase);
        tvEmailProfile = (TextView) view.findViewById(R.id.tvEmailProfile);
        tvCargoProfile = (TextView) view.findViewById(R.id.tvCargoProfile);
        btnAdicionarContato = (Button) view.findViewById(R.id.btnAdicionarContato);
        imgFecharProfile = (ImageView) view.findViewById(R.id.imgFecharProfile);
        btnLigar = (Button) view.findViewById(R.id.btnLigar);

        // The profile panel starts hidden and only appears through showContato.
        rrProfile.setVisibility(View.GONE);

        imgFecharProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.fab.setVisibility(View.VISIBLE);
                // Slides the panel down by its own height; it is hidden 800 ms later, after the
                // 500 ms animation has ended, so it disappears off screen instead of vanishing in
                // place.
                rrProfile.animate().translationXBy(0).translationY(rrProfile.getHeight()).setDuration(500).start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rrProfile.setVisibility(View.GONE);
                    }
                }, 800);
            }
        });

        btnAdicionarContato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system "new contact" screen already filled in; the photo goes through
                // the DATA extra as a Photo data row because the Insert extras have no photo
                // field.
                Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
                        Util.bitmapToByteArray(bFotoUser));
                data.add(row);
                contactIntent
                        .putExtra(ContactsContract.Intents.Insert.NAME, nome)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, tel)
                        .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                        .putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

                startActivity(contactIntent);
            }
        });

        btnLigar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Se for Marshmallow ou superior verifica se a permissao de ligacao esta ativa
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Request code 16 must match the case in onRequestPermissionsResult, which
                    // places the call once the user grants the permission.
                    if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        // Ensure your app has proper permissions
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                16);
                    } else {
                        // Permission has already been granted
                        granted = true;
                    }
                }

                // When the permission was just requested, granted is false and nothing happens
                // here; the call then comes from onRequestPermissionsResult.
                if(granted){
                    if (tel != null && !tel.equals("")) {
                        // The number is trimmed so that spaces around the stored value do not end
                        // up in the tel: URI.
                        final String uri = "tel:" + tel.trim();
                        final Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    } else {
                        Snackbar.make(view, "Contato nao possui telefone cadastrado!", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
            }
        });

        initLayout();

        // The drawer is a static field of ContainerActivity; any exception is ignored so the
        // screen still opens when the drawer cannot be closed.
        try {
            ContainerActivity.drawer.closeDrawer(GravityCompat.START);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume refreshes the list each time the user comes back to this screen,
        // not only on first creation.
        carregarContatos();
    }

    public void carregarContatos() {
        // The dialog cannot be cancelled, so the screen is blocked until one of the paths below
        // dismisses it: success, an unusable reply, or an exception.
        ringProgressDialog = ProgressDialog.show(this, "Aguarde ...", "Carregando contatos ...", true);
        ringProgressDialog.setCancelable(false);

        // The network call runs on its own thread, and every view change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContatoVO contatoVO = null;
                    final Gson gson = new Gson();
                    final JsonParser parser = new JsonParser();

                    // The logged URL shows asterisks in place of the encoded password segment that
                    // the real request sends.
                    Log.d("ZenterelTAG", getResources().getString(R.string.urlFindAll) + "/"  + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/****/Contato");

                    // The path is urlFindAll/user/matricula/encoded stored password/Contato, all
                    // read from the saved preferences.
                    final String retorno = Conexao.post(getResources().getString(R.string.urlFindAll) + "/"  + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/Contato");
                    try {
                        // The reply is first read as a contact list; if that fails, it is read
                        // again as a RetornoObjString status message.
                        contatoVO = gson.fromJson(parser.parse(retorno).getAsJsonObject(), ContatoVO.class);
                    } catch (Exception e) {
                        final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
                        // Codigo 2 shows the server's message, opens the login screen in a new
                        // task and closes this activity; other codes fall through with contatoVO
                        // still null.
                        if(rObj != null && rObj.getCodigo() == 2){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_LONG).show();
                                }
                            });
                            Intent intent = new Intent(getApplicationContext(), LoginFragAct.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }


                    // Only codigo 0 counts as success; any other reply just closes the dialog and
                    // leaves the list as it was.
                    if (contatoVO != null && contatoVO.getCodigo() == 0) {
                        items = new ArrayList<Item>();
                        List<ContatoVO.Contato> list = Arrays.asList(contatoVO.getObjeto());
                        // Sorting by name is what lets the letter loop below open a new header
                        // only when the first character changes.
                        Collections.sort(list, ContatoVO.Contato.NOME_COMPARATOR);

                        // Any exception from parseInt, for example when the preference is not a
                        // number, goes to the outer catch and shows the error snackbar.
                        int idusuario = Integer.parseInt(Util.getPreferencia(getApplication(), "idusuario"));

                        // The current user is placed first under an "EU" header; the user also
                        // appears again in their letter group below.
                        for (ContatoVO.Contato c : list) {
                            if (idusuario == c.getIdusuario()) {
                                items.add(new ContatoHeaderAdapter(getApplicationContext(), "EU"));
                                items.add(new ContatoItemAdapter(getApplicationContext(), c));
                                break;
                            }
                        }
                        String primeiroLetra = "";

                        // Headers are case-sensitive single characters; sorted names Ana, Beto,
                        // Bruno give A, Ana, B, Beto, Bruno, while "ana" after "Ana" would open a
                        // second A-style group.
                        for (ContatoVO.Contato c : list) {
                            String letra = c.getNomeUsuario().substring(0, 1);
                            if (!letra.equals(primeiroLetra)) {
                                primeiroLetra = letra;
                                items.add(new ContatoHeaderAdapter(getApplicationContext(), primeiroLetra));
                                items.add(new ContatoItemAdapter(getApplicationContext(), c));
                            } else {
                                items.add(new ContatoItemAdapter(getApplicationContext(), c));
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ringProgressDialog.dismiss();
                                listView = (ListView) findViewById(R.id.listView5);
                                // A new adapter is built from items on every load, which replaces
                                // any filter shown before.
                                adapter = new ContatoAdapter(getApplicationContext(), items);
                                listView.setDivider(null);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        CircleImageView img = (CircleImageView) view.findViewById(R.id.imgFotoContato);
                                        Bitmap imgAux = null;
                                        try {
                                            // If the row image is not a BitmapDrawable, the cast
                                            // throws and the profile opens with the default photo.
                                            imgAux = ((BitmapDrawable) img.getDrawable()).getBitmap();
                                        } catch (Exception e) {
                                        }
                                        ContatoVO.Contato contato;
                                        try {
                                            // Header rows are not ContatoItemAdapter, so tapping
                                            // one throws here and is ignored.
                                            ContatoItemAdapter ad = (ContatoItemAdapter) listView.getAdapter().getItem(i);
                                            contato = ad.getContato();
                                            showContato(contato, imgAux);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        });
                    } else ringProgressDialog.dismiss();
                } catch (final Exception e) {
                    // Network, parse and number errors all end here: the dialog is closed and a
                    // snackbar reports the failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ringProgressDialog.dismiss();
                            Snackbar.make(view, "Erro ao carregar contatos!", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    });
                }

            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contato, menu);
        // The search view is only set up from Honeycomb on; older devices get the menu without
        // filtering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Configure the search info and add any event listeners
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Both submit and each keystroke refilter, so the list follows the text as it is
            // typed.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    reloadList(s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    reloadList(s);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Filters the loaded rows by the query; it does nothing until carregarContatos has built both
     * items and listView.
     */
    public void reloadList(String query) {
        if (items == null || listView == null) {
            // a lista ainda não carregou (ou falhou): nada a filtrar
            return;
        }
        // An empty query restores the full list; a query of one or two characters leaves the
        // current list unchanged.
        if (query == null || query.equals("") || query.length() == 0) {
            //O usuario apaga o texto digitado, volta a lista normal
            adapter = new ContatoAdapter(getApplicationContext(), items);
            listView.setAdapter(adapter);
        }
        // Only queries of three or more characters filter, matching case-insensitively anywhere in
        // the name, with both sides trimmed.
        if (!(query == null || query.equals("")) && query.length() > 2) {
            List<Item> newItens = new ArrayList<Item>();
            Item ultimoHeader = null;
            for (Item i : items) {
                // Rows with no contact are headers; the latest one is kept until a matching
                // contact below it shows up.
                if (i.getContato() == null) {
                    ultimoHeader = i;
                    continue;
                }
                if (i.getContato().getNomeUsuario().toUpperCase().trim().contains(query.toUpperCase().trim())) {
                    // The header is added once, before the first match in its group, and then
                    // cleared so later matches in the same group do not repeat it. For the query
                    // "ana" on A, Ana, Adriana, B, Bruno the result is A, Ana, Adriana.
                    if (ultimoHeader != null) {
                        newItens.add(ultimoHeader);
                        ultimoHeader = null;
                    }
                    newItens.add(i);
                }
            }
            // The new adapter holds only newItens, and items is kept whole for the next query.
            adapter = new ContatoAdapter(getApplicationContext(), newItens);
            listView.setAdapter(adapter);
        }
    }


    /**
     * Fills and shows the profile panel and saves the values the add-contact and call buttons use;
     * it must run before those buttons have data.
     */
    public void showContato(ContatoVO.Contato contato, Bitmap bFotoUser) {
        ContainerActivity.fab.setVisibility(View.GONE);
        // Places the panel off screen below, then animates it back to its layout position so it
        // slides up.
        rrProfile.setY(1500);
        rrProfile.setVisibility(View.VISIBLE);
        rrProfile.animate().translationY(0).setDuration(500).start();

        this.bFotoUser = bFotoUser;

        if (bFotoUser != null) {
            imgFotoProfile.setImageBitmap(bFotoUser);
        } else {
            imgFotoProfile.setImageResource(R.drawable.icon_profile_photo);
        }


        // Name, email and job title are stored encoded and are decoded before display; the phone
        // numbers are used as received.
        tvNomeProfile.setText(Util.decodeMessage(contato.getNomeUsuario()));

        nome = Util.decodeMessage(contato.getNomeUsuario());
        tel = contato.getTelfixo();
        cel = contato.getCel();
        email = Util.decodeMessage(contato.getEmail());
        String cargo = Util.decodeMessage(contato.getNomeCargo());

        // Null values show a placeholder text, but the fields themselves stay null, so the call
        // button still sees no number.
        tvTelefoneProfile.setText(tel == null ? "Telefone não informado" : tel);
        tvCelular.setText(cel == null ? "Celular não informado" : cel);
        tvEmailProfile.setText(email == null ? "Email não informado" : email);
        tvCargoProfile.setText(cargo == null ? "Cargo não informado" : cargo);
    }

    /**
     * Sets the toolbar colour, contacts icon and title, then registers the toolbar again so the
     * action bar shows these changes.
     */
    private void initLayout() {
        //seta a cor de fundo como verde
        toolbar.setBackgroundColor(Color.parseColor("#22AAAA"));

        //seta o titulo e o icon na toolbar
        toolbar.setLogo(R.drawable.form_ic_white_contatos);
        toolbar.setTitle("Contato");

        //atualiza as modificaçoes na toolbar
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the toolbar closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answers the CALL_PHONE request made by btnLigar, which uses this same code 16.
            case 16: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && tel != null) {
                    final String uri = "tel:" + tel.trim();
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    // The permission is checked again right before startActivity, since
                    // ACTION_CALL needs CALL_PHONE at the moment the call starts.
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
