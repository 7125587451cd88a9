/*
 * Holds a tip row's views so that recycled rows can skip repeated lookups.
 */
package ir.dralevel.dialog;

import android.widget.ImageView;
import android.widget.TextView;

public class TipsViewHolder {
    public ImageView imgTick;
    public TextView txtTips;
}
