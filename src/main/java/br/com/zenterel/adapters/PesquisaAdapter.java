/*
 * Lists PesquisaRespondida surveys as rows with title, question text, the question count with a
 * singular or plural label, and a check mark for answered surveys. Rows are recycled through a
 * ViewHolder, and reused rows have their texts blanked before the new item is bound.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.modelo.PesquisaRespondida;
import br.com.zenterel.utils.Util;

import java.util.List;

public class PesquisaAdapter extends ArrayAdapter<PesquisaRespondida> {

	private Context context;
	private List<PesquisaRespondida> pesquisas;
	
	public PesquisaAdapter(final Context context, List<PesquisaRespondida> pesquisas) {
		super(context, 0, pesquisas);
		this.context = context;
		this.pesquisas = pesquisas;
	}

	@Override
	public PesquisaRespondida getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;

		// If holder not exist then locate all view from UI file.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pesquisa, null);
			viewHolder = new ViewHolder();
			viewHolder.imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
			viewHolder.tvNumPerguntas = (TextView) convertView.findViewById(R.id.tvNumPerguntas);
			viewHolder.tvTitulo = (TextView) convertView.findViewById(R.id.tvTitulo);
			viewHolder.tvTerxto = (TextView) convertView.findViewById(R.id.tvTerxto);
			viewHolder.tvLabelPergunta = (TextView) convertView.findViewById(R.id.tvLabelPergunta);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.tvNumPerguntas.setText("");
			viewHolder.tvTitulo.setText("");
			viewHolder.tvTerxto.setText("");
			viewHolder.tvLabelPergunta.setText("");
		}

		// Items are not checked for null, so every survey in the list must be non-null, or
		// getNumPerguntas throws.
		PesquisaRespondida pesquisaRespondida = getItem(position);
		viewHolder.position = position;
		if (viewHolder.position == position) {
			// Exactly 1 gives "PERGUNTA"; 0 or any other count gives "PERGUNTAS".
			if(pesquisaRespondida.getNumPerguntas()==1){
				viewHolder.tvLabelPergunta.setText("PERGUNTA");
			} else {
				viewHolder.tvLabelPergunta.setText("PERGUNTAS");
			}
			viewHolder.tvNumPerguntas.setText(pesquisaRespondida.getNumPerguntas()+"");
			// If decoding the title throws, the question text is skipped too and both keep their
			// previous content, which is blank on reused rows.
			try {
				viewHolder.tvTitulo.setText(Util.decodeMessage(pesquisaRespondida.getTitulo()));
				viewHolder.tvTerxto.setText(Util.decodeMessage(pesquisaRespondida.getPergunta()));
			} catch (Exception e) { }
			
			// Visibility is set in both branches so a recycled row never keeps the check mark of
			// an earlier answered survey.
			if(pesquisaRespondida.isRespondido()){
				viewHolder.imgCheck.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imgCheck.setVisibility(View.GONE);
			}

			convertView.setTag(viewHolder);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvLabelPergunta;
		TextView tvNumPerguntas;
		TextView tvTitulo;
		TextView tvTerxto;
		ImageView imgCheck;
		int position;
	}
}
