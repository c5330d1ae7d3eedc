/*
 * Lists VideoVO entries as rows with a thumbnail, a title and a play icon, loading thumbnails
 * through one AQuery instance created with the adapter. getView reuses rows through a ViewHolder,
 * clears the old thumbnail and title, then has AQuery load the thumbnail URL into the row's image
 * while showing the row's progress bar. When AQuery invokes the attached callback, the row's play
 * icon is made visible.
 */
package br.com.zenterel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zenterel.R;
import br.com.zenterel.modelo.VideoVO;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.List;

public class ListVideosAdapter extends ArrayAdapter<VideoVO> {

	private Context context;
	private AQuery aq;

	public ListVideosAdapter(Context context, List<VideoVO> videos) {
		super(context, 0, videos);
		this.context = context;
		// One AQuery serves every row; aq.id(...) retargets it to a view, so the image and
		// progress calls in getView must follow that id call in the same chain.
		this.aq = new AQuery(context);
	}

	@Override
	public VideoVO getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_videos, null);

			viewHolder = new ViewHolder();
			viewHolder.imgVideo = (ImageView) convertView.findViewById(R.id.imgVideo);
			viewHolder.imgplay = (ImageView) convertView.findViewById(R.id.imgPlay);
			viewHolder.tvVideo = (TextView) convertView.findViewById(R.id.tvVideo);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarItemTv);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.imgVideo.setImageBitmap(null);
			viewHolder.tvVideo.setText("");

		}

		VideoVO video = getItem(position);
		viewHolder.position = position;

		if (video != null) {

			final ViewHolder holder = viewHolder;
			// image(url, true, true) enables AQuery's memory and file caches for the thumbnail,
			// and progress(...) ties the loading indicator to this request.
			aq.id(viewHolder.imgVideo).progress(viewHolder.progressBar).image(video.getThumbUrl(), true, true).ajax(new AjaxCallback<Object>() {
				@Override
				public void callback(String url, Object object, AjaxStatus status) {
					super.callback(url, object, status);
					// The holder is captured as a final local so the callback reaches this row's
					// play icon.
					holder.imgplay.setVisibility(View.VISIBLE);
				}
			});
			viewHolder.tvVideo.setText(video.getTitle());

			convertView.setTag(viewHolder);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView imgVideo;
		ImageView imgplay;
		TextView tvVideo;
		ProgressBar progressBar;
		int position;
	}

}
