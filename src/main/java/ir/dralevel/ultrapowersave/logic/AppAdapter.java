/*
 * Binds a list of AppItem entries to rows inflated from item_app, filling in each app's name,
 * version and a recolored icon. getView stores an AppItemHolder in each new row's tag. When the
 * list hands back a recycled row, the holder is read from the tag, so the findViewById lookups run
 * only when a row is first inflated.
 */
package ir.dralevel.ultrapowersave.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.dralevel.ultrapowersave.free.R;

import java.util.List;

public class AppAdapter extends BaseAdapter {
	
	/**
	 * The adapter keeps the caller's own list rather than a copy, so later changes to that list
	 * are what it shows.
	 */
	private final List<AppItem> list;
	private final LayoutInflater mInflater;
	
	public AppAdapter(final Context context, final List<AppItem> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids come straight from AppItem.getId, so they are only as stable and unique as those
		// ids.
		return list.get(position).getId();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		final AppItem ci = list.get(position);
		final AppItemHolder holder;
		if (view == null) {
			holder = new AppItemHolder();
			// Inflated with no parent, so the row is not attached here and the list attaches it
			// itself.
			view = mInflater.inflate(R.layout.item_app, null);
			holder.txtAppName = (TextView) view.findViewById(R.id.txtAppName);
			holder.txtVersion = (TextView) view.findViewById(R.id.txtVersion);
			holder.imgAppIcon = (ImageView) view.findViewById(R.id.imgAppIcon);
			view.setTag(holder);
		} else {
			holder = (AppItemHolder) view.getTag();
		}
		holder.txtAppName.setText(ci.getAppName());
		holder.txtVersion.setText(ci.getVersionName());
		// Both helpers change the given drawable's color filter in place and return the same
		// instance; invert is applied first, then grayscale.
		holder.imgAppIcon.setImageDrawable(Project.convertToGrayscale(Project.convertToInvert(ci.getIcon())));
		return view;
	}
}
