/*
 * Lets the user write a gallery post with a title, a text and a grid of photos, then creates it on
 * the server or, when started with a post id or photo ids, edits that post. The grid list holds
 * the photos plus an add placeholder at the end, and selection, deletion and picker results keep
 * the upload list and server-deletion list in step with it. Saving and editing run on worker
 * threads: they post the text, upload the queued photos, delete the removed ones, and may send a
 * push. They report back through the static callback. Photos for edit mode come from a disk cache
 * or the server before the grid is shown.
 */
package br.com.zenterel.activitys;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.zenterel.R;
import br.com.zenterel.adapters.GaleriaGridAdapter;
import br.com.zenterel.fragmentactivitys.LoginFragAct;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.Foto;
import br.com.zenterel.modelo.Post;
import br.com.zenterel.modelo.RespostaFoto;
import br.com.zenterel.modelo.RespostaPost;
import br.com.zenterel.modelo.RetornoObjString;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.MultipartUtility;
import br.com.zenterel.utils.Util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter calls back into onDeleteItemGrid when a grid photo is deleted, so this activity can
 * update its upload and deletion queues.
 */
public class NovoPostGaleriaActivity extends AppCompatActivity implements GaleriaGridAdapter.AdapterDeleteGridCallback {

	/**
	 * Grid index of the photo being replaced; -1 means the next picked photo is appended in the
	 * placeholder slot instead.
	 */
	private int position_edit = -1;
	/**
	 * Camera and gallery permission state from the last check in selectImage; on API levels below
	 * M they keep their initial true.
	 */
	boolean granted = true;
	boolean granted_foto_19 = true;
	/**
	 * Shared request code for both the camera and the gallery, so onActivityResult tells them
	 * apart by whether the result intent carries a Uri.
	 */
	private int PICK_IMAGE_REQUEST = 1;

	private Bitmap bitmap;
	private View view;
	/**
	 * Grid contents backing gridAdapter, with the add placeholder kept as the last entry.
	 */
	private List<Foto> bitmapList = new ArrayList<Foto>();
	/**
	 * Photos fetched for edit mode; rebuilt by each carregarImagens run and copied into the grid
	 * on the UI thread.
	 */
	private List<Foto> bitmapsLoadEdit = new ArrayList<Foto>();
	/**
	 * Server image ids to delete when an edit is saved.
	 */
	private List<Integer> bitmapsDelets = new ArrayList<Integer>();
	/**
	 * Filled with the same loaded photos as bitmapsLoadEdit.
	 */
	private List<Foto> bitmapsDefault = new ArrayList<Foto>();
	/**
	 * Photos picked in this session that still need to be uploaded; entries are removed by
	 * reference when replaced or deleted before saving.
	 */
	private List<Foto> bitmapsAdd = new ArrayList<Foto>();

	private Toolbar toolbar;
	private RelativeLayout root_novo_post;
	private Button btnPostar;
	private Button btnCancelar;
	private EditText edTitulo;
	private EditText edTexto;
	private GridView gridView;
	private GaleriaGridAdapter gridAdapter;
	private SwitchCompat switchCompat;
	private ProgressDialog ringProgressDialog;
	/**
	 * Response of salvarPost, kept in a field so the UI-thread runnable can read the created post.
	 */
	private RespostaPost respostaPost = null;
	/**
	 * Id of the post being edited, from the "idposteditar" extra; 0 when absent, which with no
	 * photo ids selects create mode.
	 */
	private int idpost = 0;
	private int[] idsFotos = null;
	private int tppost;
	private Post post;

	/**
	 * Wires the views and buttons; the grid, placeholder and edit-mode loading are only set up
	 * when the intent has extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novo_post_galeria);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setLogo(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.preto));
		}

		view = findViewById(R.id.root_novo_post);
		root_novo_post = (RelativeLayout)findViewById(R.id.root_novo_post);
		btnPostar = (Button)findViewById(R.id.button2);
		btnCancelar = (Button)findViewById(R.id.button);
		edTitulo = (EditText)findViewById(R.id.edTitulo);
		edTexto = (EditText)findViewById(R.id.edTexto);
		gridView = (GridView)findViewById(R.id.grid_galeria);
		switchCompat = (SwitchCompat)findViewById(R.id.switch_new);


		Bundle b = getIntent().getExtras();
		if(b != null){

			// Read from the extra keyed "7".
			tppost =  b.getInt("7");
			idsFotos =  b.getIntArray("ids_fotos");
			idpost =  b.getInt("idposteditar");
			// Applies the gallery colours before the title and text extras are filled in.
			initLayout();

			String titulo = b.getString("titulo_post");
			String texto = b.getString("texto_post");

			if(titulo != null)
				edTitulo.setText(titulo);
			if(texto != null)
				edTexto.setText(texto);

			// Seeds the grid with the add placeholder, a bitmap decoded from a system drawable
			// that later code matches with Util.compare.
			bitmapList.add(new Foto(BitmapFactory.decodeResource(getApplicationContext().getResources(), android.R.drawable.ic_menu_gallery)));

			gridAdapter = new GaleriaGridAdapter(NovoPostGaleriaActivity.this, bitmapList);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Util.hideKeyboard(NovoPostGaleriaActivity.this);
					edTitulo.clearFocus();
					edTexto.clearFocus();
					Foto f = (Foto) gridAdapter.getItem(position);
					Bitmap bAdd = BitmapFactory.decodeResource(getApplicationContext().getResources(), android.R.drawable.ic_menu_gallery);
					// A tap on the placeholder means append (position_edit = -1); a tap on a real
					// photo means replace that slot.
					if(Util.compare(f.getBitmap(), bAdd)){
						position_edit = -1;
					}else{
						position_edit = position;
					}
					selectImage();
				}
			});

			// Edit mode: the loading dialog opened here is dismissed by carregarImagens once its
			// images are in the grid.
			if(idpost != 0 || (idsFotos != null && idsFotos.length > 0)){
				Util.hideKeyboard(NovoPostGaleriaActivity.this);
				ringProgressDialog = ProgressDialog.show(NovoPostGaleriaActivity.this, "Aguarde ...","Carregando Imagens ...", true);
				ringProgressDialog.setCancelable(false);
				carregarImagens(idsFotos);
			}
		}

		if(btnPostar != null){
			btnPostar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same edit-mode test as in onCreate, inverted, so the button creates a post
					// only when there is neither a post id nor photo ids.
					if(idpost == 0 && (idsFotos == null || idsFotos.length <= 0)) {
						salvarPost();
					} else {
						editarPost();
					}
				}
			});
		}
		if(btnCancelar != null){
			btnCancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Only warns; the camera option in selectImage stays available.
		if(!isDeviceSupportCamera()){
			Snackbar.make(view, "Desculpe! Seu aparelho não suporta câmera", Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}

	}

	/**
	 * Hides the keyboard after resume so the soft keyboard does not cover the form.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		Util.hideKeyboard(NovoPostGaleriaActivity.this);
	}

	/**
	 * Worker threads may not touch views, so progress text changes are posted to the UI thread.
	 */
	private void setMensagemThreadUi(final ProgressDialog pd, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd.setMessage(msg);
			}
		});
	}

	/**
	 * Returns true when validation passed and the save thread was started, not when the save
	 * succeeded.
	 */
	private boolean salvarPost(){
		boolean valido = false;
		if(validarCamposComuns()) {
			valido = true;
			ringProgressDialog = ProgressDialog.show(NovoPostGaleriaActivity.this, "Aguarde ...","Salvando Post ...", true);
			ringProgressDialog.setCancelable(false);
			new Thread(new Runnable() {
				public void run() {
					try{
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						// All data travels in the URL path: stored login preferences, the encoded
						// password preference, the fixed segments 5 and 1, the encoded title and
						// text, and idpost, which is 0 in create mode.
						String retorno = Conexao.post(getResources().getString(R.string.urlSavePost)+"/"+ Util.getPreferencia(getApplication(), "UsuarioLogado")+"/"+Util.getPreferencia(getApplication(), "filial")+"/"+Util.getPreferencia(getApplication(), "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga"))+"/5/"+ Util.encodeMessage(edTitulo.getText().toString())+"/"+Util.encodeMessage(edTexto.getText().toString())+"/1/"+idpost);
						if(retorno != null) {
							try{
								// A response that does not parse as a post is parsed again as a
								// plain result, where code 2 means the session expired.
								respostaPost = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPost.class);
							}catch (Exception ex){
								final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
								if (rObj != null && rObj.getCodigo() == 2) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ringProgressDialog.dismiss();
											mNovoPostCallback.onSessionExpire(rObj.getObjeto());
										}
									});
									// Called on the worker thread right after posting the
									// callback, so the isFinishing check below skips the generic
									// error.
									finish();
								}
							}
							if(respostaPost != null && respostaPost.getCodigo() == 0){
								//upload imagens
								for (int i = 1; i <= bitmapList.size(); i++) {
									if(!Util.compare(bitmapList.get(i-1).getBitmap(), BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery))){
										if(bitmapsAdd.size() == 1){
											setMensagemThreadUi(ringProgressDialog, "Adicinando 1 foto");
										}
										if(bitmapsAdd.size() > 1){
											setMensagemThreadUi(ringProgressDialog, "Adicionando " + i + " de " + bitmapsAdd.size() + " fotos");
										}
										// Photos are attached to the id returned by the server,
										// not to idpost.
										uploadFile(getResources().getString(R.string.urlUploadPostImage) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" + respostaPost.getObjeto().getIdpost(), bitmapList.get(i - 1).getBitmap());
									}
								}

								// Enviar Push
								if(switchCompat.isChecked()) {
									String nome = Util.getPreferencia(getApplicationContext(), "nome");
									if (nome != null && !nome.equals("") && nome.split(" ").length > 1) {
										// The sender label keeps the first two space-separated
										// words of the stored name: "first second third" gives
										// "Novo Post de first second: ", and a one-word or empty
										// name gives "Novo Post: ".
										nome = "Novo Post de " + nome.split(" ")[0] + " " + nome.split(" ")[1] + ": ";
									} else
										nome = "Novo Post: ";
									enviarPush(nome+Util.encodeMessage(edTitulo.getText().toString()) + " - " + Util.encodeMessage(edTexto.getText().toString()));
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Snackbar.make(view, "Post Salvo!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
										ringProgressDialog.dismiss();
										try {
											// Exceptions from the callback, such as when no
											// callback was registered, are ignored so the screen
											// still closes.
											mNovoPostCallback.onNovoPostCallback(respostaPost.getObjeto());
										} catch (Exception ex) {

										}
										finish();
									}
								});
							}else if(!isFinishing()){ // a sessão expirada já fechou a tela
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
										ringProgressDialog.dismiss();
									}
								});
							}
						}else{
							// A null server response closes the screen, while a parsed error or an
							// exception leaves it open for another try.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
									ringProgressDialog.dismiss();
									finish();
								}
							});
						}
					}catch(Exception e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Snackbar.make(view, "Erro ao salvar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
								ringProgressDialog.dismiss();
							}
						});
					}
				}
			}).start();
		}
		return valido;
	}

	/**
	 * Like salvarPost, but only uploads bitmapsAdd and then applies the queued deletions; returns
	 * whether the thread was started.
	 */
	private boolean editarPost(){
		boolean valido = false;
		if(validarCamposComuns()) {
			valido = true;
			ringProgressDialog = ProgressDialog.show(NovoPostGaleriaActivity.this, "Aguarde ...","Salvando alterações no post ...", true);
			ringProgressDialog.setCancelable(false);
			new Thread(new Runnable() {
				public void run() {
					try{
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						// Same save endpoint as salvarPost, here carrying the id of the post being
						// edited.
						String retorno = Conexao.post(getResources().getString(R.string.urlSavePost)+"/"+ Util.getPreferencia(getApplication(), "UsuarioLogado")+"/"+Util.getPreferencia(getApplication(), "filial")+"/"+Util.getPreferencia(getApplication(), "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga"))+"/5/"+ Util.encodeMessage(edTitulo.getText().toString())+"/"+Util.encodeMessage(edTexto.getText().toString())+"/1/"+idpost);
						if(retorno != null) {

							// Kept local, so the result is handed to the UI runnable through the
							// post field.
							RespostaPost rpost = null;
							try{
								rpost = gson.fromJson(parser.parse(retorno).getAsJsonObject(), RespostaPost.class);
							}catch (Exception ex){
								final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
								if (rObj != null && rObj.getCodigo() == 2) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ringProgressDialog.dismiss();
											mNovoPostCallback.onSessionExpire(rObj.getObjeto());
										}
									});
									finish();
								}
							}

							if(rpost != null && rpost.getCodigo() == 0){

								//Upload Imagens
								for (int y = 0; y < bitmapsAdd.size(); y++) {
									if (!Util.compare(bitmapsAdd.get(y).getBitmap(), BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery))) {
										if(bitmapsAdd.size() == 1){
											setMensagemThreadUi(ringProgressDialog, "Adicinando 1 foto");
										}
										if(bitmapsAdd.size() > 1){
											setMensagemThreadUi(ringProgressDialog, "Adicionando " + ( y + 1 ) + " de " + bitmapsAdd.size() + " fotos");
										}
										String up = uploadFile(getResources().getString(R.string.urlUploadPostImage) + "/" + Util.getPreferencia(getApplication(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplication(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga")) + "/" + rpost.getObjeto().getIdpost(), bitmapsAdd.get(y).getBitmap());
										// The upload response is parsed, but its result does not
										// affect the flow.
										RetornoObjString r = up == null ? null : gson.fromJson(parser.parse(up).getAsJsonObject(), RetornoObjString.class);
									}
								}

								//Exclui do Servidor as imagens que estao na lista bitmapsDelets
								for (int x = 0; x < bitmapsDelets.size(); x++) {
									if(bitmapsDelets.size() == 1){
										setMensagemThreadUi(ringProgressDialog, "Excluindo 1 foto");
									}
									if(bitmapsDelets.size() > 1){
										setMensagemThreadUi(ringProgressDialog, "Excluindo "+(x+1)+" de "+bitmapsDelets.size()+" fotos");
									}
									String retornoExclusao = Conexao.post(getResources().getString(R.string.urlRemoveImagePost)+"/"+ Util.getPreferencia(getApplication(), "UsuarioLogado")+"/"+Util.getPreferencia(getApplication(), "filial")+"/"+Util.getPreferencia(getApplication(), "matricula")+"/"+Util.encodeMessage(Util.getPreferencia(getApplication(), "senhaantiga"))+"/ImagemPost/"+ bitmapsDelets.get(x));
									RetornoObjString rDelete = retornoExclusao == null ? null : gson.fromJson(parser.parse(retornoExclusao).getAsJsonObject(), RetornoObjString.class);
									if(rDelete != null && rDelete.getCodigo() == 0) {
										Log.d("ZenterelTAG", "Foto Deletada: "+bitmapsDelets.get(x));
									}else{
										Log.d("ZenterelTAG", "Erro Delete: "+(rDelete == null ? null : rDelete.getObjeto()));
									}
								}

								if(switchCompat.isChecked()) {
									// Enviar Push
									String nome = Util.getPreferencia(getApplicationContext(), "nome");
									if (nome != null && !nome.equals("") && nome.split(" ").length > 1) {
										nome = "Novo Post de " + nome.split(" ")[0] + " " + nome.split(" ")[1] + ": ";
									} else
										nome = "Novo Post: ";
									enviarPush(nome + Util.encodeMessage(edTitulo.getText().toString()) + " - " + Util.encodeMessage(edTexto.getText().toString()));
								}
								// rpost is reassigned inside the try, so the anonymous runnable
								// cannot capture it and reads this field instead.
								post = rpost.getObjeto();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Snackbar.make(view, "Post Editado!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
										ringProgressDialog.dismiss();
										try {
											mNovoPostCallback.onNovoPostCallback(post);
										} catch (Exception ex) {

										}
										finish();
									}
								});
							}else if(!isFinishing()){ // a sessão expirada já fechou a tela
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Snackbar.make(view, "Erro ao editar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
										ringProgressDialog.dismiss();
									}
								});
							}
						}else{
							// Unlike salvarPost, a null response here keeps the screen open.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Snackbar.make(view, "Erro ao editar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
									ringProgressDialog.dismiss();
								}
							});
						}
					}catch(Exception e){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Snackbar.make(view, "Erro ao editar post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
								ringProgressDialog.dismiss();
							}
						});
					}
				}
			}).start();
		}
		return valido;
	}

	@Override
	public void onDeleteItemGrid(int idFoto, int positionGrid) {
		// A nonzero id means the photo came from the server and must be deleted there on save; a
		// new photo is only dropped from the upload queue.
		if(idFoto != 0){
			// se a foto que estiver sendo excluida veio da base
			bitmapsDelets.add(idFoto);
		}else{
			// The item is looked up before bitmapList.remove below shifts the positions.
			bitmapsAdd.remove(gridAdapter.getItem(positionGrid));
		}
		bitmapList.remove(positionGrid);
		gridAdapter.notifyDataSetChanged();
	}

	//rotina para carregar imagens existentes no servidor
	private void carregarImagens(final int[] listIds){
		// Runs off the UI thread; the dialog from onCreate stays up until the UI runnable at the
		// end.
		new Thread(new Runnable() {
			public void run() {
				try{
					bitmapsLoadEdit = new ArrayList<>();
					// Base URL ending in "/ImagemPostById/", to which each image id is appended;
					// it also forms the cache key.
					String url =  getResources().getString(R.string.urlFindByid)+"/"+ Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga")) + "/ImagemPostById/";
					for (int id:listIds) {
						// The disk cache shared with FeedFragment is tried first; only misses go
						// to the server, and fetched images are cached under the same key.
						Bitmap bitmap = FeedFragment.getBitmapFromDiskCache(Util.getSimpleNameIdPost(url, id));
						if(bitmap != null){
							bitmapsLoadEdit.add(new Foto(id, bitmap));
							bitmapsDefault.add(new Foto(id, bitmap));
						}else{
							//Buscar imagem do post
							Conexao c = new Conexao();
							String retorno = c.post(url+id);
							if(retorno != null) {
								// Downloaded images are reduced to 150dp squares converted to
								// pixels.
								RespostaFoto rFoto = getObjectFoto(getApplicationContext(), (int)Util.dpToPx(getApplicationContext(), 150), (int)Util.dpToPx(getApplicationContext(),150), retorno);
								if(rFoto != null && rFoto.getCodigo() == 0){
									bitmapsLoadEdit.add(new Foto(id, rFoto.getObjeto().getBitmap()));
									bitmapsDefault.add(new Foto(id, rFoto.getObjeto().getBitmap()));
									FeedFragment.addBitmapToCache(Util.getSimpleNameIdPost(url, id), rFoto.getObjeto().getBitmap());
								}
							}
						}
					}
				}catch (Exception e){}
				// Still runs after a failure, so the dialog is always dismissed and whatever
				// loaded is shown.
				runOnUiThread(new Runnable() {
					public void run() {
						for (Foto f:bitmapsLoadEdit) {
							addBitmapGridDefault(f);
						}
						ringProgressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	//buscar o objeto foto
	public static RespostaFoto getObjectFoto(Context c, int w, int h, String json){
		// Parses the JSON into a RespostaFoto, Base64-decodes its encoded photo and stores it
		// reduced to w by h; on any exception it logs and returns whatever was parsed, possibly
		// null.
		RespostaFoto rfoto = null;
		try {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonElement e = parser.parse(json).getAsJsonObject();
			rfoto = gson.fromJson(e, RespostaFoto.class);

			byte[] decodedString = Base64.decode(String.valueOf(rfoto.getObjeto().getFotoEncode()), Base64.DEFAULT);
			if(rfoto != null){
				rfoto.getObjeto().setBitmap(Util.reduzirImagem(w, h, decodedString));
			}
		}catch (Exception e){
			Log.e("ZenterelTAG", "Erro Buscar Imagem por Id. Json: "+json +" ---- Error: "+e.getMessage());
		}
		return rfoto;
	}

	/**
	 * Inits the layout. setup of the look of my screen
	 */
	private void initLayout() {

		// Gallery colour scheme for the toolbar, background, post button and switch.
		toolbar.setBackgroundColor(Color.parseColor("#66BA66"));
		toolbar.setLogo(R.drawable.form_ic_white_galeria);
		toolbar.setTitle("Galeria");
		setSupportActionBar(toolbar);

		root_novo_post.setBackgroundColor(Color.parseColor("#ddeedd"));
		btnPostar.setBackgroundResource(R.drawable.edit_custom_galeria);
		switchCompat.setTextColor(Color.parseColor("#66BA66"));
		Util.setColorSwitch(switchCompat, Color.parseColor("#66BA66"), Color.parseColor("#DCDCDC"), Color.parseColor("#DFF0DE"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.hideKeyboard(NovoPostGaleriaActivity.this);
	}

	/**
	 * Checks the title first, so when both fields are empty only the missing-title message is
	 * shown.
	 */
	private boolean validarCamposComuns() {
		boolean estaValido = false;
		if (edTitulo != null && !edTitulo.getText().toString().equals("")) {
			if (edTexto != null && !edTexto.getText().toString().equals("")) {
				estaValido = true;
			}else{
				Snackbar.make(view, "Informa a mensagem!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
			}
		}else{
			Snackbar.make(view, "Informa o título do post!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}
		return estaValido;
	}

	/**
	 * When a permission is missing, the request is sent and the picker is opened later from
	 * onRequestPermissionsResult with code 10 for the camera or 11 for the gallery.
	 */
	private void selectImage() {
		final CharSequence[] options = { "Tirar Foto", "Escolher da Galeria","Cancelar" };
		AlertDialog.Builder builder = new AlertDialog.Builder(NovoPostGaleriaActivity.this);
		builder.setTitle("Adicionar Foto!");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Tirar Foto")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
						}else{
							granted = true;
						}
					}
					if(granted) {
						showCamera();
					}
				} else if (options[item].equals("Escolher da Galeria")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							granted_foto_19 = false;
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
						}else{
							granted_foto_19 = true;
						}
					}
					if(granted_foto_19) {
						showGaleria();
					}
				} else if (options[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * The output path is stored in the preference keyed "-1" so onActivityResult can read the
	 * full-size photo back from that file.
	 */
	private void showCamera(){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Cria o arquivo onde a foto deverá ser salva
			File photoFile = null;
			Uri imageFileUri = null;
			try {
				String p = Environment.getExternalStorageDirectory().toString()+"/Android/data/br.com.zenterel/"+Util.newNameImg();
				Util.setPreferencia(getApplicationContext(), "-1", p);
				photoFile = new File(p);
				// The app folder may not exist yet, and createNewFile would fail without it.
				photoFile.getParentFile().mkdirs(); // a pasta do app pode ainda não existir
				photoFile.createNewFile();
				imageFileUri = Uri.fromFile(photoFile);
			} catch (Exception ex) {
				// Erro ao ocorrer a criação do arquivo
			}
			// Continua apenas se o arquivo foi criado com sucesso
			if (photoFile != null) {
				// Without a created file no output extra is set, and the camera replies with
				// whatever intent it chooses.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			}
			startActivityForResult(takePictureIntent, PICK_IMAGE_REQUEST);
		}
	}

	private void showGaleria(){
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			// Uses the same request code as the camera.
			startActivityForResult(Intent.createChooser(intent, "Selecione a imagem"), PICK_IMAGE_REQUEST);
		}catch(Exception e){
			Snackbar.make(view, "Erro ao exibir fotos da galeria!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}
	}

	/**
	 * A result with a data Uri is handled as a gallery pick; any other OK result is read from the
	 * camera file path saved in showCamera.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == PICK_IMAGE_REQUEST) {
				if(data != null && data.getData() != null){ // a câmera pode responder com um intent sem uri
					// foto galeria
					try {
						Uri fileUri = data.getData();
						// Resolves the Uri to a file path, using the second Util resolver when the
						// first returns null.
						String path = Util.getRealPathFromUri(getApplicationContext(), fileUri);
						if(path == null)
							path = Util.getRealPathFromUri_19(getApplicationContext(), fileUri);
						File f = new File(path);
						f.createNewFile();
						// Both branches reduce the image to 500 by 300 before it enters the grid.
						bitmap = Util.reduzirImagem(500, 300, f);
						addBitmapGrid(new Foto(bitmap));
					}catch (Exception e){
						Log.e("ZenterelTAG", "Erro Carregar Foto: "+e.getMessage());
					}
				}else {
					// foto full camera
					try {
						String path = Util.getPreferencia(getApplicationContext(), "-1");
						File f = new File(path);
						f.createNewFile();
						bitmap = Util.reduzirImagem(500, 300, f);
						// EXIF rotation maps to degrees: ORIENTATION_ROTATE_90 gives 90, 180 gives
						// 180, 270 gives 270, and any other value gives 0, which leaves the bitmap
						// unchanged.
						int rotate = 0;
						ExifInterface exif = new ExifInterface(path);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
						}
						Matrix matrix = new Matrix();
						matrix.postRotate(rotate);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						addBitmapGrid(new Foto(bitmap));
					}catch (Exception e){
						Log.e("ZenterelTAG", "Erro Carregar Foto Full: "+e.getMessage());
					}
				}
			}
		}else if (resultCode == RESULT_CANCELED) {
			Snackbar.make(view, "Usuario cancelou a captura de imagem!", Snackbar.LENGTH_LONG).setAction("Action", null).show();
		} else {
			Snackbar.make(view, "Desculpe! Erro ao capturar imagem", Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}
	}

	/**
	 * Appending fills the placeholder slot and adds a new placeholder after it: a grid [A, +] with
	 * count 2 becomes [A, B] and then [A, B, +].
	 */
	public void addBitmapGrid(Foto foto){
		try {
			if(foto != null){
				if(position_edit == -1) {
					bitmapList.set((gridAdapter.getCount() - 1), foto);
					Bitmap bAdd = BitmapFactory.decodeResource(getApplicationContext().getResources(), android.R.drawable.ic_menu_gallery);
					bitmapList.add(gridAdapter.getCount(), new Foto(bAdd));
					bitmapsAdd.add(foto);
				}else{
					// Replacing a server photo queues its id for deletion; replacing a photo added
					// this session drops it from the upload queue, so only the newest photo in
					// that slot is uploaded.
					Foto anterior = bitmapList.set(position_edit, foto);
					//substitui a foto anterior: a que veio da base é excluída do servidor, uma adicionada agora não é mais enviada
					if(anterior.getIdimagem() != 0){
						bitmapsDelets.add(anterior.getIdimagem()); // foto a ser excluida do servidor
					}else{
						bitmapsAdd.remove(anterior);
					}
					bitmapsAdd.add(foto); //foto a ser adicionada no servidor
				}
				gridAdapter.notifyDataSetChanged();
				// Scrolls to the end so the new placeholder stays visible.
				gridView.smoothScrollToPosition(gridView.getCount());
			}
		}catch (Exception e){
			Log.e("ZenterelTAG", "Erro Adicionar Foto Grid: "+e.getMessage() );
		}
	}

	/**
	 * Same append as addBitmapGrid but without adding to bitmapsAdd, so photos loaded from the
	 * server are not uploaded again.
	 */
	public void addBitmapGridDefault(Foto foto){
		if(foto != null){
			try {
				bitmapList.set((gridAdapter.getCount()-1), foto);
				Bitmap bAdd = BitmapFactory.decodeResource(getApplicationContext().getResources(), android.R.drawable.ic_menu_gallery);
				bitmapList.add(gridAdapter.getCount(), new Foto(bAdd));
				gridAdapter.notifyDataSetChanged();
				gridView.smoothScrollToPosition(gridView.getCount());
			}catch (Exception e){
				Log.e("ZenterelTAG", "Erro Adicionar Foto Grid: "+e.getMessage() );
			}
		}
	}

	private boolean isDeviceSupportCamera() {
		return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Opens the camera or gallery only when the first result is granted; a denial is silent.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		//bloco permissão câmera
		if (requestCode == 10) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showCamera();
			}
		}
		//bloco permissão foto android 19
		if (requestCode == 11) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showGaleria();
			}
		}
	}

	/**
	 * Builds a key from the path segments at indexes 9 and 10 of param plus the id; param must
	 * have at least 11 slash-separated parts.
	 */
	private String getSimpleNameId(String param, int id){
		String[] partes = param.split("/");
		String urlId = "NaMaoZenterel/rest/NaMaoService/"+partes[9]+"/"+partes[10]+"/ImagemPost/"+id;
		return urlId;
	}

	/**
	 * Implemented outside this activity to receive the saved post, or the server message when the
	 * session has expired.
	 */
	public interface NovoPostCallback {
		void onNovoPostCallback(Post nPost);

		void onSessionExpire(String msgRetorno);
	}
	/**
	 * Static, so it must be set before this activity saves; every call to it here sits inside a
	 * try that ignores exceptions, or in the session-expiry runnables.
	 */
	public static NovoPostCallback mNovoPostCallback;
	/**
	 * Sends the bitmap as the multipart file part "imagem" and returns the last response line;
	 * returns null if no file could be made from the bitmap or if the request fails before any
	 * line is read.
	 */
	private String uploadFile(String url, Bitmap bitImagem){
		String responseString = null;
		try {
			MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
			if(bitImagem != null){
				//adicionando imagem
				File f = Util.getFileFromBitmap(getApplicationContext(), bitImagem);
				if(f == null){
					return null;
				}
				multipart.addFilePart("imagem", f);
			}
			List<String> response = multipart.finish();
			for (String line : response) {
				responseString = line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ZenterelTAG", "Erro: "+e.getMessage());
		}
		return responseString;
	}

	/**
	 * Sends the push on its own thread, so the save flow does not wait for it.
	 */
	private void enviarPush(final String msg){
		new Thread(new Runnable() {
			public void run() {
				try{
					// URLEncoder uses form encoding, which turns spaces into "+"; replacing them
					// with "%20" suits a path segment, so "Novo Post" becomes "Novo%20Post", while
					// literal plus signs are already "%2B".
					String retorno = Conexao.post(getResources().getString(R.string.urlSendPush)+"/" + Util.getPreferencia(getApplicationContext(), "UsuarioLogado") + "/" + Util.getPreferencia(getApplicationContext(), "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(getApplicationContext(), "senhaantiga"))+"/"+ URLEncoder.encode(msg, "UTF-8").replace("+", "%20"));
					if(retorno != null && !retorno.equals("")){
						final RetornoObjString rObj = new Gson().fromJson(new JsonParser().parse(retorno).getAsJsonObject(), RetornoObjString.class);
						if(rObj != null && rObj.getCodigo() == 0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}else if(rObj != null && rObj.getCodigo() == 2){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), rObj.getObjeto(), Toast.LENGTH_SHORT).show();
								}
							});
							Intent it = new Intent(getApplicationContext(), LoginFragAct.class);
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(it);
							finish();
						}
					}
				}catch(Exception e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Erro ao enviar push", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
}
