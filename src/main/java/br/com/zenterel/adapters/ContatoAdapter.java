/*
 * Mixed-row list adapter: each Item supplies its own view type and builds its own row, and the
 * adapter only forwards to it.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import br.com.zenterel.interfaces.Item;

public class ContatoAdapter extends ArrayAdapter<Item> {
	private LayoutInflater mInflater;

	public enum RowType {
		HEADER, ITEM, EDITAR
	}

	public ContatoAdapter(Context context, List<Item> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// The count is the number of RowType constants, 3. Every Item's getViewType must therefore
		// return 0 to 2, the range Android requires for view types.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is passed on so the Item can reuse a recycled row of its own type.
		return getItem(position).getView(mInflater, convertView);
	}
}
