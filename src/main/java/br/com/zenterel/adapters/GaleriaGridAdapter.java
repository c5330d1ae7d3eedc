/*
 * Shows a list of Foto items as grid cells, each with an image and a delete icon, and reports taps
 * on that icon to the hosting Context through AdapterDeleteGridCallback. The constructor binds the
 * callback once, getView recycles cells through a ViewHolder kept as the view's tag, and only
 * photos whose bitmap differs from the platform gallery placeholder get a visible delete icon. The
 * adapter never removes anything itself: the callback receives the photo id and adapter position
 * and must update the list and refresh the grid.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.zenterel.R;
import br.com.zenterel.modelo.Foto;
import br.com.zenterel.utils.Util;

import java.util.List;

public class GaleriaGridAdapter extends ArrayAdapter<Foto> {

	private List<Foto> gridValues;
    private Context context;
    private AdapterDeleteGridCallback mDeleteGridItem;
    
    /**
     * The context must implement AdapterDeleteGridCallback, or construction fails with a
     * ClassCastException carrying an explanatory message. The same list goes to ArrayAdapter, so
     * getCount and getItem read one list.
     */
    public GaleriaGridAdapter(final Context context, final List<Foto> gridValues) {
        super(context, 0, gridValues);
        this.context = context;
        this.gridValues = gridValues;
        try {
            mDeleteGridItem = (AdapterDeleteGridCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AdapterDeleteGridCallback.");
        }
    }
    
    @Override
    public int getCount() {
        return gridValues.size();
    }

	@Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder;

        // If holder not exist then locate all view from UI file.
        if (convertView == null) {
            // inflate UI from XML file
            convertView = LayoutInflater.from(context).inflate(R.layout.item_galeria, null);
            // get all UI view
            viewHolder = new ViewHolder();
            viewHolder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
            viewHolder.imgCancelarAnexo = (ImageView) convertView.findViewById(R.id.imgCancelarAnexo);

            // set tag for holder
            convertView.setTag(viewHolder);
        } else {
            // if holder created, get tag from view
            viewHolder = (ViewHolder) convertView.getTag();
            // clear previous data for the new data in next step
            viewHolder.imgFile.setImageBitmap(null);
        }

        final Foto file = getItem(position);
        viewHolder.position = position;
        if (file != null) {
            viewHolder.imgFile.setImageBitmap(file.getBitmap());
            viewHolder.idFoto = file.getIdimagem();
            
            // The placeholder is decoded from resources on every bind and checked with
            // Util.compare; a cell whose bitmap matches it is treated as the empty placeholder, so
            // it gets no delete icon.
            if(!Util.compare(file.getBitmap(), BitmapFactory.decodeResource(this.context.getResources(), android.R.drawable.ic_menu_gallery))){
            	viewHolder.imgCancelarAnexo.setVisibility(View.VISIBLE);
            	// The holder is copied to a final local so the anonymous listener can read idFoto
            	// at tap time; the listener is replaced on each bind, so a tap reports the item
            	// bound most recently to this cell.
            	final ViewHolder holder = viewHolder;
            	viewHolder.imgCancelarAnexo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeleteGridItem.onDeleteItemGrid(holder.idFoto, position);
					}
				});
            } else {
            	viewHolder.imgCancelarAnexo.setVisibility(View.GONE);
            }

            convertView.setTag(viewHolder);
        }

        return convertView;
    }

	static class ViewHolder {
        ImageView imgFile;
        ImageView imgCancelarAnexo;
        int position;
        int idFoto;
    }
	
	/**
	 * Implemented by the hosting Context; receives the id and adapter position of the photo whose
	 * delete icon was tapped.
	 */
	public interface AdapterDeleteGridCallback{
        void onDeleteItemGrid(final int idFoto, final int position);
    }
}
