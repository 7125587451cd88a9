/*
 * Binds SimpleItem entries to item_simple rows that show a name and an icon, reusing rows through
 * a SimpleItemHolder kept in the view tag. Where the icon comes from depends on the item's
 * AppType. Internal items carry a drawable resource id as text. External items carry a package
 * name, and that installed app's icon is loaded and recolored.
 */
package ir.dralevel.ultrapowersave.logic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.dralevel.ultrapowersave.free.R;

import java.util.List;

public class SimpleAdapter extends BaseAdapter {

    /**
     * The adapter keeps the caller's list itself, not a copy.
     */
    private final List<SimpleItem> list;
    private final LayoutInflater mInflater;

    public SimpleAdapter(final Context context, final List<SimpleItem> list) {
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
        // Ids come from SimpleItem.getId, so they are only as stable as those ids.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final SimpleItem ci = list.get(position);
        final SimpleItemHolder holder;
        if (view == null) {
            holder = new SimpleItemHolder();
            view = mInflater.inflate(R.layout.item_simple, null);
            holder.txtAppName = (TextView) view.findViewById(R.id.txtAppName);
            holder.imgAppIcon = (ImageView) view.findViewById(R.id.imgAppIcon);

            view.setTag(holder);
        } else {
            holder = (SimpleItemHolder) view.getTag();
        }
        holder.txtAppName.setText(ci.getAppName());

        // A null AppType makes this switch throw NullPointerException.
        switch (ci.getAppType()){
            case Internal:
                // getIcon must hold a decimal integer such as an R.drawable value; any other text
                // throws NumberFormatException, which is not caught here.
                holder.imgAppIcon.setImageResource(Integer.parseInt(ci.getIcon()));
                break;
            case External:

                try {
                    // Looks the package up through the row's context; a package that is not
                    // installed goes to the catch below.
                    Drawable icon = view.getContext().getPackageManager().getApplicationIcon(ci.getIcon());
                    // Same invert-then-grayscale chain as AppAdapter, applied to the drawable
                    // returned by the package manager.
                    holder.imgAppIcon.setImageDrawable(Project.convertToGrayscale(Project.convertToInvert(icon)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // a reused row would still show the previous app's icon
                    holder.imgAppIcon.setImageDrawable(null);
                }
                break;

        }

        return view;
    }
}
