/*
 * Contract for list rows: each reports a view type, builds its View from an inflater and a
 * convertView, and exposes a ContatoVO.Contato.
 */
package br.com.zenterel.interfaces;

import android.view.LayoutInflater;
import android.view.View;

import br.com.zenterel.modelo.ContatoVO;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView );
    public ContatoVO.Contato getContato();

}
