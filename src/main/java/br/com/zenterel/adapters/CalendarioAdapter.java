/*
 * Backs a calendar list in which some rows are section headers: callers append entries with
 * addItem or addSectionHeaderItem, which keep the entries in mData and the header positions in
 * sectionHeader. getItemViewType checks that set, so getView inflates either the header layout,
 * labelled from the entry's idtppost, or the item layout, filled with the decoded title, text and
 * reformatted end date. Every change notifies the list so it redraws.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.modelo.Calendario;
import br.com.zenterel.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

public class CalendarioAdapter extends BaseAdapter {

	private ArrayList<Calendario> mData = new ArrayList<Calendario>();
	/**
	 * Sorted positions in mData that are header rows; they have to be shifted whenever a row
	 * before them is removed.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private LayoutInflater mInflater;

	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final static int TYPE_CALENDAR = 2;

	public CalendarioAdapter(final Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(final Calendario item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final Calendario item) {
		mData.add(item);
		// The new entry sits at the last index, so that index is recorded as a header.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	public void RemoveItem(final int p) {
		mData.remove(p);
		// the headers after p move up one row; a header at p goes with it
		TreeSet<Integer> headers = new TreeSet<Integer>();
		for (Integer h : sectionHeader) {
			if (h != p) headers.add(h > p ? h - 1 : h);
		}
		// Example: headers {0, 3, 5} with p = 3 become {0, 4}.
		sectionHeader = headers;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Only 0 and 1 are returned, and both must stay below getViewTypeCount for view recycling
		// to work.
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Calendario getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		int rowType = getItemViewType(position);

		if (convertView == null) {
			holder = new ViewHolder();
			// Each layout fills only its own holder fields, and the list hands back only a view of
			// the same type, so the other fields stay null.
			switch (rowType) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.item_calendario, null);
				holder.tvItemCalendarioTitulo = (TextView) convertView
						.findViewById(R.id.tvItemCalendarioTitulo);
				holder.tvItemCalendarioTexto = (TextView) convertView
						.findViewById(R.id.tvItemCalendarioTexto);
				holder.tvItemCalendarioData = (TextView) convertView
						.findViewById(R.id.tvItemCalendarioData);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(
						R.layout.item_calendario_header, null);
				holder.tvTituloCalendario = (TextView) convertView
						.findViewById(R.id.tvTituloCalendario);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// On an item row tvTituloCalendario is null, so this throws and the catch skips it;
			// only header rows get their label here.
			holder.tvTituloCalendario.setText(getDescricao(mData.get(position)
					.getIdtppost()));
		} catch (Exception e) {
			e.getMessage();
		}

		// Inserindo dados na view
		try {

			// Turns an end date such as "Mar 05, 2015" into "05/03/2015"; the US locale lets
			// English month names parse on any device. A parse failure also leaves title and text
			// unset, since they share this try block.
			SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd, yyyy",
					Locale.US);
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

			holder.tvItemCalendarioData.setText(sdf2.format(sdf1
					.parse(mData.get(position).getDtfim())));
			holder.tvItemCalendarioTitulo.setText(Util.decodeMessage(mData.get(position).getTitulo()));
			holder.tvItemCalendarioTexto.setText(
					Util.decodeMessage(mData.get(position).getTexto()));

		} catch (Exception e) {
			e.getMessage();
		}

		return convertView;

	}

	/**
	 * Codes 8, 9 and 10 get fixed labels; any other code gets an empty string.
	 */
	private String getDescricao(int idtppost) {

		String descricao = "";

		switch (idtppost) {
		case 8:
			descricao = "Eventos Gerais";
			break;

		case 9:
			descricao = "Aniversariantes do mês";
			break;
		case 10:
			descricao = "Feriados";
			break;
		}
		return descricao;
	}

	public static class ViewHolder {
		public TextView tvTituloCalendario;
		public TextView tvItemCalendarioTitulo;
		public TextView tvItemCalendarioTexto;
		public TextView tvItemCalendarioData;
	}

}
