/*
 * Caches the three child views of an item_app row so AppAdapter can rebind a recycled row without
 * looking them up again.
 */
package ir.dralevel.ultrapowersave.logic;

import android.widget.ImageView;
import android.widget.TextView;

public class AppItemHolder {
	public ImageView imgAppIcon;
	public TextView txtAppName;
	public TextView txtVersion;
}
