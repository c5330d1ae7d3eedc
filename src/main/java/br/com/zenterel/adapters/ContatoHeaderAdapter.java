/*
 * Supplies one letter-header row of the contact list as an Item: it reports the HEADER row type,
 * inflates its layout with its own context on first use, reuses the tagged holder when recycled
 * and shows the letter it was built with.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.interfaces.Item;
import br.com.zenterel.modelo.ContatoVO;

public class ContatoHeaderAdapter implements Item {
	private Context context;
	String letra;

	public ContatoHeaderAdapter(Context context, String letra) {
		this.context = context;
		this.letra = letra;
	}

	@Override
	public int getViewType() {
		return ContatoAdapter.RowType.HEADER.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_header_contato, null);
			viewHolder = new ViewHolder();

			viewHolder.tvLetra = (TextView) convertView
					.findViewById(R.id.tvLetra);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.tvLetra.setText("");
		}
		viewHolder.tvLetra.setText(letra);

		return convertView;
	}

	@Override
	public ContatoVO.Contato getContato() {
		// Header rows carry no contact, so callers get null.
		return null;
	}

	static class ViewHolder {

		TextView tvLetra;

	}
}
