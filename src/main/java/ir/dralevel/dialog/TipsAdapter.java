/*
 * Adapts a list of tip strings to a ListView, with one row per tip. The row layout and its text
 * view are given as resource ids that the caller resolved beforehand. Row views are recycled
 * through a view holder stored as the view tag. Tips are kept raw in the list and stripped of HTML
 * each time a row is bound, when the flag is set.
 */
package ir.dralevel.dialog;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TipsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<String> list;
    /**
     * The flag is unboxed when a row is bound, so it must not be null.
     */
    private final Boolean isHtml;
    private final int item_tips;
    private final int txtTips;

    public TipsAdapter(Context context, List<String> list, Boolean isHtml, int item_tips, int txtTips) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.list = list;
        this.isHtml = isHtml;
        this.item_tips = item_tips;
        this.txtTips = txtTips;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, since tips have no key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TipsViewHolder holder;
        String tip = list.get(position);

        // A new row is inflated and its text view looked up once, and the holder is stored in the
        // tag. Recycled rows read the holder back instead of searching again.
        if (convertView == null) {
            holder = new TipsViewHolder();

            convertView = mInflater.inflate(item_tips, null);
            holder.txtTips = (TextView) convertView.findViewById(txtTips);

            convertView.setTag(holder);
        } else {
            holder = (TipsViewHolder) convertView.getTag();
        }

        if (isHtml) {
            tip = Html.fromHtml(tip).toString();
        }

        holder.txtTips.setText(tip);
        return convertView;
    }
}
