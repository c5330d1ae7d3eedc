/*
 * Builds one contact row of the contact list as an Item: getView shows the decoded name and, when
 * the contact has a photo, starts an ImageTask. Off the UI thread the task first looks in a cache
 * held by FeedFragment under a key made from the request URL and the contact's version; otherwise
 * it posts the URL, decodes the Base64 reply into an 80dp bitmap and caches it. onPostExecute then
 * sets the image on the holder.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.interfaces.Item;
import br.com.zenterel.modelo.ContatoVO;
import br.com.zenterel.modelo.Foto;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import de.hdodenhof.circleimageview.CircleImageView;

public class ContatoItemAdapter implements Item {
	private Context context;
	ContatoVO.Contato contato;

	public ContatoItemAdapter(Context context, ContatoVO.Contato contato) {
		this.context = context;
		this.contato = contato;
	}
	
	
	@Override
	public int getViewType() {
		return ContatoAdapter.RowType.ITEM.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_contato, null);
			viewHolder = new ViewHolder();

			viewHolder.tvNomeContato = (TextView) convertView
					.findViewById(R.id.tvNomeContato);
			viewHolder.imgFotoContato = (CircleImageView) convertView
					.findViewById(R.id.imgFotoContato);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row is cleared and its earlier download cancelled; a cancelled AsyncTask
			// does not run onPostExecute, so the previous contact's photo cannot land here.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.tvNomeContato.setText("");
			viewHolder.imgFotoContato.setImageBitmap(null);
			// Cancela a thread
			if (viewHolder.task != null) {
				viewHolder.task.cancel(true);
			}
		}
		
		try {
			viewHolder.tvNomeContato.setText(Util.decodeMessage(contato.getNomeUsuario()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (contato.isUsuarioImagem()) {
			// The task is kept in the holder so the next reuse of this view can cancel it. The URL
			// joins the urlFindByid resource, three stored preferences, /ImagemUsuario/ and the
			// contact id.
			viewHolder.task = new ImageTask(context, viewHolder,
					contato.getVersao()).execute(context.getResources()
					.getString(R.string.urlFindByid)
					+ "/"
					+ Util.getPreferencia(context, "UsuarioLogado")
					+ "/"
					+ Util.getPreferencia(context, "matricula")
					+ "/"
					+ Util.encodeMessage(Util.getPreferencia(context, "senhaantiga"))
					+ "/ImagemUsuario/"
					+ contato.getIdusuario());

		}

		return convertView;
	}

	@Override
	public ContatoVO.Contato getContato() {
		return contato;
	}
	
	static class ViewHolder {
		int position;
		CircleImageView imgFotoContato;
		TextView tvNomeContato;
		AsyncTask task;
	}
	
	/**
	 * Static, so it holds no reference to the adapter, only the holder, context and version it was
	 * given.
	 */
	private static class ImageTask extends AsyncTask<String, Void, Bitmap> {

		private ViewHolder mHolder;
		private Context context;
		private int versao;

		public ImageTask(Context context, ViewHolder holder, int versao) {
			mHolder = holder;
			this.context = context;
			this.versao = versao;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bm = null;
			try {

				String url = Util.getSimpleNameIdUsuarioVersao(params[0],
						versao);

				// With a null key the cache is skipped and the image is downloaded.
				if (url != null)
					if ((bm = FeedFragment.getBitmapFromDiskCache(url)) != null) {
						return bm;
					}

				Foto objFoto = null;
				String json = null;

				json = Conexao.post(params[0]);

				if (json != null) {
					objFoto = montaFoto(json);
					// Guarda a imagem no cache.
					if (objFoto != null) {
						// The key is rebuilt exactly as for the lookup, so the next request for
						// this URL and version hits the cache.
						FeedFragment.addBitmapToCache(
								Util.getSimpleNameIdUsuarioVersao(params[0],
										versao), objFoto.getBitmap());
						bm = objFoto.getBitmap();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				bm = null;
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mHolder.imgFotoContato.setImageBitmap(bitmap);
			}

		}

		private Foto montaFoto(String json) {
			Foto objfoto = null;
			String imagemBase64 = null;
			try {
				// Os 42 primeiros caracteres do retorno não fazem parte da imagem.
				imagemBase64 = json.substring(42, json.length() - 1);
				byte[] decodedString = Base64.decode(
						String.valueOf(imagemBase64), Base64.DEFAULT);
				Bitmap imgReduzida = Util.reduzirImagem(
						(int) Util.dpToPx(context, 80),
						(int) Util.dpToPx(context, 80), decodedString);
				objfoto = new Foto(imagemBase64, imgReduzida);
			} catch (java.lang.Exception e) {
				Log.e("ZenterelTAG", "GSON2: " + e.getMessage());
				objfoto = new Foto();
			}

			return objfoto;
		}

	}

}
