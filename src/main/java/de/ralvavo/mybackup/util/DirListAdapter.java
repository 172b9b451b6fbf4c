/*
 * Feeds a list view with directory paths, one row per string, each showing the path and a delete
 * icon. A click on the icon calls ChooseDirsActivity.deleteDirectory with that row's text.
 * setListItems must run before rows are requested, since getCount reads the list directly.
 */
package de.ralvavo.mybackup.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralvavo.mybackup.ChooseDirsActivity;
import de.ralvavo.mybackup.R;

import java.util.List;

public class DirListAdapter extends BaseAdapter {
	private ChooseDirsActivity activity;
	private LayoutInflater inflater;
	private List<String> dirs;
	
	
	public DirListAdapter(Context context, ChooseDirsActivity parent) {
		activity = parent;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return dirs.size();
	}

	@Override
	public Object getItem(int position) {
		return dirs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DirViewHolder holder;
		
		// Rows are recycled: a row is inflated only when convertView is null, and the
		// DirViewHolder stored in its tag saves the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dir, null);
			
			holder = new DirViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.dirName);
			holder.delBtn = (ImageView) convertView.findViewById(R.id.deleteDir);
			
			convertView.setTag(holder);
		} else {
			holder = (DirViewHolder) convertView.getTag();
		}
		
		holder.setTitle(dirs.get(position));
		
		// The listener is replaced on every bind and reads the title at click time, so a recycled
		// row deletes the path it currently shows.
		holder.delBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.deleteDirectory((String) holder.title.getText());
			}
		});
		
		return convertView;
	}
	
	public void setListItems(List<String> list) {
		dirs = list;
	}
	
	public class DirViewHolder {
		public TextView title;
		public ImageView delBtn;

		public void setTitle(String text) {
			title.setText(text);
		}
		
	}
	
}
