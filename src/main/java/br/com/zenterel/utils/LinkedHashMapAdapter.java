/*
 * Shows the entries of a LinkedHashMap in an Android adapter view, in the map's insertion order,
 * from a list copied once when the adapter is built. getView and getDropDownView both call
 * montaView with their own layout. montaView reuses or inflates that layout and writes the entry's
 * value into the first TextView found inside it. The drop-down layout starts equal to the main
 * layout and changes only through setDropDownViewResource.
 */
package br.com.zenterel.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter de Spinner sobre um LinkedHashMap, na ordem de inserção. Cada item é o Map.Entry
 * (toString() "chave=valor"); o texto mostrado é o valor.
 */
public class LinkedHashMapAdapter<K, V> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int layoutRes;
    private int dropDownLayoutRes;
    private final List<Map.Entry<K, V>> itens;

    public LinkedHashMapAdapter(Context context, int layoutRes, LinkedHashMap<K, V> dados) {
        this.inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.dropDownLayoutRes = layoutRes;
        // The entry list is copied here, so entries added to or removed from the map later never
        // show up in the adapter.
        this.itens = new ArrayList<>(dados.entrySet());
    }

    public void setDropDownViewResource(int dropDownLayoutRes) {
        this.dropDownLayoutRes = dropDownLayoutRes;
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id; this is stable because the list is never changed after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return montaView(position, convertView, parent, layoutRes);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return montaView(position, convertView, parent, dropDownLayoutRes);
    }

    private View montaView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused without checking which layout it came from; inflating with
        // false takes the parent's layout params without attaching the view to it.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        TextView texto = primeiroTextView(view);
        // A layout with no TextView is returned unfilled; String.valueOf turns a null value into
        // the text "null".
        if (texto != null) {
            texto.setText(String.valueOf(getItem(position).getValue()));
        }
        return view;
    }

    /** O próprio layout se for um TextView, senão o primeiro TextView dentro dele. */
    private static TextView primeiroTextView(View view) {
        // Depth-first search in child order: for a LinearLayout holding an ImageView and then a
        // TextView, the TextView is returned.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                TextView texto = primeiroTextView(grupo.getChildAt(i));
                if (texto != null) {
                    return texto;
                }
            }
        }
        return null;
    }
}
