/*
 * Feeds an expandable list in which each group is a survey question and its children are the
 * answers stored in listData under that question's idpergunta. Group and child views keep their
 * holders in the view tag. Entries whose id is -1 are drawn in a distinct color, and a question
 * with id -1 also shows no answer count.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.modelo.Resposta;
import br.com.zenterel.modelo.RespostaPesquisa;

import java.util.HashMap;
import java.util.List;

public class ExpandableCadastroPesquisaAdapter extends BaseExpandableListAdapter {
	private List<RespostaPesquisa.Pergunta> listGroup;
	private HashMap<Integer, List<Resposta>> listData;
	private LayoutInflater inflater;

	public ExpandableCadastroPesquisaAdapter(Context context,
			List<RespostaPesquisa.Pergunta> listGroup,
			HashMap<Integer, List<Resposta>> listData) {
		this.listGroup = listGroup;
		this.listData = listData;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return listGroup.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int ret = 0;
		// Returns 0 when there is no map, when it is empty, or when the lookup throws, such as for
		// a question id with no list.
		if (listData != null && !listData.isEmpty()) {
			try {
				ret = listData.get(listGroup.get(groupPosition).getIdpergunta())
						.size();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return listGroup.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Unlike getChildrenCount, this assumes a list exists for the question.
		return listData.get(listGroup.get(groupPosition).getIdpergunta()).get(
				childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds reports false, so they mean nothing once the
		// data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolderGroup holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_cadastro_pesquisa, null);
			holder = new ViewHolderGroup();
			// Setting the tag before the lookups works because the tag holds the same holder
			// object that is filled next.
			convertView.setTag(holder);
			holder.tvGroup = (TextView) convertView.findViewById(R.id.tvTitulo);
			holder.tvQtd = (TextView) convertView.findViewById(R.id.tvqtd);
		} else {
			holder = (ViewHolderGroup) convertView.getTag();
		}
		if (listGroup.get(groupPosition).getIdpergunta() == -1) {
			holder.tvGroup.setTextColor(Color.parseColor("#009688"));
			holder.tvQtd.setTextColor(Color.parseColor("#4DB6AC"));
			holder.tvGroup.setText(listGroup.get(groupPosition).getPergunta());
			holder.tvQtd.setText("");
		} else {
			holder.tvGroup.setTextColor(Color.parseColor("#000000"));
			holder.tvQtd.setTextColor(Color.parseColor("#757575"));
			holder.tvGroup.setText(listGroup.get(groupPosition).getPergunta());
			// Shows one fewer than the stored answers: a list of 4 entries displays 3. A list must
			// exist for every question id other than -1, since this lookup is not guarded.
			holder.tvQtd.setText("Quantidade de alternativas: "
					+ (listData.get(
							listGroup.get(groupPosition).getIdpergunta()).size() - 1));
		}

		// Retorna o Grupo para ser visivel no List
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolderItem holder;
		Resposta resposta = (Resposta) getChild(groupPosition, childPosition);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_expandable_pesquisa, null);
			holder = new ViewHolderItem();
			convertView.setTag(holder);
			holder.tvItem = (TextView) convertView.findViewById(R.id.tvItem);
		} else {
			holder = (ViewHolderItem) convertView.getTag();
		}

		// Both branches set the color as well as the text, so a recycled view does not keep the
		// color of its previous answer.
		if (resposta.getIdresposta() == -1) {
			holder.tvItem.setText(resposta.getResposta());
			holder.tvItem.setTextColor(Color.parseColor("#009688"));

		} else {
			holder.tvItem.setText(resposta.getResposta());

			holder.tvItem.setTextColor(Color.parseColor("#000000"));
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ViewHolderGroup {
		TextView tvGroup;
		TextView tvQtd;
	}

	class ViewHolderItem {
		TextView tvItem;
	}
}
