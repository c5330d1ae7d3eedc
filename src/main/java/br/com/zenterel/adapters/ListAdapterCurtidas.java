/*
 * Lists the users who gave a like, showing each user's first two name words and a round avatar
 * loaded in the background. Rows are recycled through a ViewHolder that also keeps the avatar
 * task; reuse cancels that task and blanks the row. ImageTask follows the same path as in
 * ListAdapterComentario: it checks the FeedFragment cache by a key from URL and versao, or posts
 * to the URL, trims and Base64-decodes the reply, scales it and caches it. The task draws only if
 * the holder still carries its position.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.fragments.FeedFragment;
import br.com.zenterel.modelo.UsuarioCurtida;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import de.hdodenhof.circleimageview.CircleImageView;

public class ListAdapterCurtidas extends ArrayAdapter<UsuarioCurtida> {

	private Context context;

	/**
	 * ArrayAdapter wraps an array in a fixed-size list, so add, remove and clear on this adapter
	 * throw UnsupportedOperationException.
	 */
	public ListAdapterCurtidas(final Context context, final UsuarioCurtida[] curtidas) {
		super(context, 0, curtidas);
		this.context = context;
	}

	@Override
	public UsuarioCurtida getItem(final int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder viewHolder;

		// If holder not exist then locate all view from UI file.
		if (convertView == null) {
			// inflate UI from XML file
			convertView = LayoutInflater.from(context).inflate(R.layout.item_curtida, null);
			// get all UI view
			viewHolder = new ViewHolder();
			viewHolder.tvNomeComentario = (TextView) convertView.findViewById(R.id.tvNomeComentario);
			viewHolder.imgUserComentario = (CircleImageView) convertView.findViewById(R.id.imgUserComentario);

			// set tag for holder
			convertView.setTag(viewHolder);

		} else {

			// Cancelling keeps the old item's download from reaching onPostExecute, and the blanks
			// keep the previous user's name and avatar off the row if binding below fails.
			viewHolder = (ViewHolder) convertView.getTag();
			if(viewHolder.task!=null){
				viewHolder.task.cancel(true);
			}
			viewHolder.tvNomeComentario.setText("");
			viewHolder.imgUserComentario.setImageBitmap(null);
		}

		final UsuarioCurtida curtida = getItem(position);
		
		viewHolder.position = position;
		
		if (curtida != null) {
			// Any exception here is swallowed, leaving the row blank or partly filled.
			try {

				// Unlike the comment adapter, the name is not trimmed before splitting; "A B C"
				// shows as "A B".
				String nome = Util.decodeMessage(curtida.getUsuario().getNome());
				if(nome.split(" ").length>1){
					viewHolder.tvNomeComentario.setText(nome.split(" ")[0] + " " + nome.split(" ")[1]);
				} else {
					viewHolder.tvNomeComentario.setText(nome);
				}
				String urlUser = context.getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(context, "UsuarioLogado") + "/" + Util.getPreferencia(context, "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga")) + "/ImagemUsuario/" + curtida.getUsuario().getIdusuario();
				// viewHolder.position was just set to position, and onPostExecute compares it
				// against this copy to detect a rebind.
				viewHolder.task = new ImageTask(viewHolder.imgUserComentario, viewHolder.position, viewHolder, curtida.getUsuario().getVersao()).execute(urlUser);
			} catch (Exception e) {
			}
			
			convertView.setTag(viewHolder);
		}

		return convertView;
	}

	static class ViewHolder {
		
		TextView tvNomeComentario;
		CircleImageView imgUserComentario;
		
		AsyncTask task;
		
		int position;
	}
	

	private static class ImageTask extends AsyncTask<String, Void, Bitmap> {

		private CircleImageView img;
		private int mPosition;
		private ViewHolder mHolder;
		private int versao;
		boolean isImageUser;

		public ImageTask(final CircleImageView img, final int position, final ViewHolder holder, final int versao) {
			this.img = img;
			this.mPosition = position;
			this.mHolder = holder;
			this.versao = versao;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns the cached bitmap if there is one, otherwise the freshly downloaded and scaled
		 * one; a null response or any exception gives null.
		 */
		protected Bitmap doInBackground(String... params) {
			String retorno;
			Bitmap decodedByte;

			try {
				String simpleUrl = Util.getSimpleNameIdUsuarioVersao(params[0], versao);
				Bitmap bitmap = FeedFragment.getBitmapFromDiskCache(simpleUrl);
				
				if (bitmap == null) {
					retorno = Conexao.post(params[0]);
					if (retorno != null) {
						String s = montaFeedUser(retorno);
						byte[] decodedString = Base64.decode(String.valueOf(s), Base64.DEFAULT);
						// Scaled to the size given as 80 by 80 through Util.reduzirImagem, and
						// this scaled bitmap is what gets cached.
						decodedByte = Util.reduzirImagem(80, 80, decodedString);
						
						FeedFragment.addBitmapToCache(Util.getSimpleNameIdUsuarioVersao(params[0], versao), decodedByte);
						bitmap = decodedByte;
					}
				}
				
				return bitmap;
			}  catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private String getSimpleNameId(String url) {
			String[] partes = url.split("/");
			String urlId = "NaMaoZenterel/rest/NaMaoService/" + partes[8] + "/" + partes[9] + "/" + partes[10] + "/" + partes[11];
			return urlId;
		}

		protected void onPostExecute(final Bitmap bitmap) {

			// A rebind to another position while downloading drops the result; a null bitmap
			// leaves the avatar cleared.
			if (mHolder.position == mPosition) {
				
				if(bitmap!=null){
					img.setImageBitmap(bitmap);
				}
			}
		}

		private String montaFeedUser(String retorno) {

			String s = null;

			try {

				// Removes the first 42 characters and the final one; a shorter response throws
				// here, gets logged, and null is returned.
				s = retorno.substring(42, retorno.length() - 1);

			} catch (Exception e) {
				Log.e("ZenterelTAG", "GSON COMENTARIO: " + e.getMessage());
			}

			return s;

		}
	}

}
