/*
 * Renders comments as rows with the author's name, the time elapsed since the comment date and the
 * text, and fills each row's round avatar in the background. getView decodes the text fields
 * through Util, builds an avatar URL from a string resource, stored preferences and the author id,
 * and starts an ImageTask that it keeps in the row's ViewHolder. ImageTask first checks the bitmap
 * cache held by FeedFragment; otherwise it posts to the URL, cuts the Base64 image out of the
 * response, decodes and scales it, and caches it. Reused rows cancel their pending task, and each
 * task checks the holder position before drawing, so avatars stay on the right row.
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
import br.com.zenterel.modelo.Comentario;
import br.com.zenterel.utils.Conexao;
import br.com.zenterel.utils.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListAdapterComentario extends ArrayAdapter<Comentario> {

	private Context context;

	public ListAdapterComentario(final Context context, final List<Comentario> comentario) {
		super(context, 0, comentario);
		this.context = context;
	}

	@Override
	public Comentario getItem(final int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ViewHolder viewHolder;

		// If holder not exist then locate all view from UI file.
		if (convertView == null) {
			// inflate UI from XML file
			convertView = LayoutInflater.from(context).inflate(R.layout.item_comentar, null);
			// get all UI view
			viewHolder = new ViewHolder();
			viewHolder.tvNomeComentario = (TextView) convertView.findViewById(R.id.tvNomeComentario);
			viewHolder.tvDtComentario = (TextView) convertView.findViewById(R.id.tvDtComentario);
			viewHolder.tvTextoComentario = (TextView) convertView.findViewById(R.id.tvTextoComentario);
			viewHolder.imgUserComentario = (CircleImageView) convertView.findViewById(R.id.imgUserComentario);

			// set tag for holder
			convertView.setTag(viewHolder);

		} else {

			// A reused row may still have a download running for its old item; cancelling it means
			// that task's onPostExecute is not called, and the fields are blanked so no old text
			// remains if binding below fails.
			viewHolder = (ViewHolder) convertView.getTag();
			if(viewHolder.task!=null){
				viewHolder.task.cancel(true);
			}
			viewHolder.tvNomeComentario.setText("");
			viewHolder.tvDtComentario.setText("");
			viewHolder.tvTextoComentario.setText("");
			viewHolder.imgUserComentario.setImageBitmap(null);
		}

		final Comentario comentario = getItem(position);
		
		viewHolder.position = position;
		
		if (comentario != null) {
			
			// Any exception while binding is swallowed, leaving the row with whatever was set
			// before the failure, including the blanks set on reuse.
			try {
				String nome = Util.decodeMessage(comentario.getUsuario().getNome()).trim();
				// Only the first two space-separated words are shown: a name "A B C" shows as "A
				// B", and a single word shows unchanged; the trim above keeps leading spaces from
				// producing an empty first word.
				if(nome.split(" ").length>1){
					viewHolder.tvNomeComentario.setText(nome.split(" ")[0] + " " + nome.split(" ")[1]);
				} else {
					viewHolder.tvNomeComentario.setText(nome);
				}
				viewHolder.tvDtComentario.setText(getTempoDecorrido(comentario.getDtcomentario()));
				viewHolder.tvTextoComentario.setText(Util.decodeMessage(comentario.getDescricao()));
				String urlUser = context.getResources().getString(R.string.urlFindByid) + "/" + Util.getPreferencia(context, "UsuarioLogado") + "/" + Util.getPreferencia(context, "matricula") + "/" + Util.encodeMessage(Util.getPreferencia(context, "senhaantiga")) + "/ImagemUsuario/" + comentario.getUsuario().getIdusuario();
				// The task is stored in the holder so the next reuse of this row can cancel it.
				viewHolder.task = new ImageTask(viewHolder.imgUserComentario, position, viewHolder, comentario.getUsuario().getVersao()).execute(urlUser);
			} catch (Exception e) {
			}
			
			convertView.setTag(viewHolder);
		}

		return convertView;
	}
	
	
	/**
	 * Returns Util.calcDifComentario applied to the milliseconds between the comment's day and
	 * today, or "" when parsing throws ParseException.
	 */
	private String getTempoDecorrido(String dtcomentario) {
		
		try {
			// Neither pattern carries a time of day, so both dates resolve to midnight in the
			// default time zone and the difference is whole days; a comment dated yesterday gives
			// 86400000, outside daylight-saving changes.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			
			Date data = sdf.parse(dtcomentario);
			Log.d("ZenterelTAG", "DATA COMENTARIO: " + data);
			
			
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the +1; reparsing the string with sdf2 drops the
			// current time of day.
			String dtAtual = cal.get(Calendar.DAY_OF_MONTH) + "/"+ (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
			
			Date dataAtual = sdf2.parse(dtAtual);
			Log.d("ZenterelTAG", "DATA ATUAL: " + dataAtual);
			
			long diff = dataAtual.getTime() - data.getTime();
			String retDiff = Util.calcDifComentario(diff + "");
			Log.d("ZenterelTAG", "DATA DIFERENCA: " + retDiff);
			
			return retDiff;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return "";
	}



	static class ViewHolder {
		
		TextView tvNomeComentario;
		TextView tvDtComentario;
		TextView tvTextoComentario;
		CircleImageView imgUserComentario;
		
		int position;
		AsyncTask task;
	}

	/**
	 * Downloads one avatar off the main thread; mHolder is shared with the row, so its position
	 * can change while the task runs.
	 */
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
		 * Returns the cached bitmap if there is one; otherwise it fetches through Conexao.post,
		 * and a null response returns null with nothing cached. Any exception also returns null.
		 */
		protected Bitmap doInBackground(String... params) {
			String retorno;
			Bitmap decodedByte;

			try {
				// The cache key is built from the URL and versao, so the same user with another
				// versao maps to a different entry.
				String simpleUrl = Util.getSimpleNameIdUsuarioVersao(params[0], versao);
				Bitmap bitmap = FeedFragment.getBitmapFromDiskCache(simpleUrl);

				if (bitmap == null) {
					retorno = Conexao.post(params[0]);
					if (retorno != null) {
						String s = montaFeedUser(retorno);
						byte[] decodedString = Base64.decode(String.valueOf(s), Base64.DEFAULT);
						// Scaled through Util.reduzirImagem with 80 and 80 before caching, so the
						// cached and the shown bitmap are the same object.
						decodedByte = Util.reduzirImagem(80, 80, decodedString);

						FeedFragment.addBitmapToCache(Util.getSimpleNameIdUsuarioVersao(params[0], versao), decodedByte);
						bitmap = decodedByte;
					}
				}

				return bitmap;
			} catch (Exception e) {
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

			// If the row was rebound to another position meanwhile, the result is dropped; a null
			// bitmap leaves the avatar cleared.
			if (mHolder.position == mPosition) {
				
				if(bitmap!=null){
					img.setImageBitmap(bitmap);
				}
			}
		}

		/**
		 * Drops the first 42 characters and the last one of the response and returns the rest; a
		 * response shorter than 43 characters makes substring throw, which is logged, and null is
		 * returned.
		 */
		private String montaFeedUser(String retorno) {

			String s = null;

			try {

				s = retorno.substring(42, retorno.length() - 1);

			} catch (Exception e) {
				Log.e("ZenterelTAG", "GSON COMENTARIO: " + e.getMessage());
			}

			return s;

		}
	}
}
