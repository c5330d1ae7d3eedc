/*
 * Shows a post's images one per row, each in an ImageView from item_detalhe_post, and forwards a
 * tap on an image to the static ZoomCallBack with its bitmap and the parent list. The bitmap list
 * given to the constructor is also handed to ArrayAdapter, so the count and getView read the same
 * list.
 */
package br.com.zenterel.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.zenterel.R;

import java.util.List;

public class DetalheAdapter extends ArrayAdapter<Bitmap> {

	private List<Bitmap> bitmaps;
	private Context context;

	private Animator mCurrentAnimator;
	private int mShortAnimationDuration;
	/**
	 * Shared by every instance; it must be assigned before any image is tapped, since the click
	 * handler calls it directly.
	 */
	public static ZoomCallBack mZoomCallBach;

	public DetalheAdapter(Context context, List<Bitmap> bitmaps) {
		// Resource id 0 is passed because getView inflates its own layout instead of using the
		// ArrayAdapter default.
		super(context, 0, bitmaps);
		this.context = context;
		this.bitmaps = bitmaps;
		// The platform's short animation time, read once from resources.
		mShortAnimationDuration = context.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	@Override
	public Bitmap getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder viewHolder;
		Bitmap bitmap;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_detalhe_post, null);
			viewHolder = new ViewHolder();

			viewHolder.fotodetalhe = (ImageView) convertView
					.findViewById(R.id.fotodetalhe);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Clears the recycled image so a null bitmap at this position shows nothing rather
			// than the previous row's picture.
			viewHolder.fotodetalhe.setImageBitmap(null);
		}

		bitmap = bitmaps.get(position);

		viewHolder.position = position;

		if (bitmap != null) {
			if (viewHolder.position == position) {
				viewHolder.fotodetalhe.setImageBitmap(bitmap);
				convertView.setTag(viewHolder);
			}
		}

		final ViewHolder holder = viewHolder;
		final Bitmap bmp = bitmap;

		viewHolder.fotodetalhe.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				mZoomCallBach.onZoom(holder.fotodetalhe, bmp, parent);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		int position;
		ImageView fotodetalhe;
	}

	public interface ZoomCallBack {
		void onZoom(ImageView fotodetalhe, Bitmap bmp, ViewGroup parent);
	}
}
