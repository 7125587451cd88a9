package ir.dralevel.ultrapowersave.logic;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the icon and name views of an item_simple row so SimpleAdapter can rebind it cheaply.
 */
public class SimpleItemHolder {
	public ImageView imgAppIcon;
	public TextView txtAppName;
}
