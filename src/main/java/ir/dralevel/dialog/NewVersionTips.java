/*
 * Shows a tips dialog that uses the version string as its title and fills a list with one row per
 * tip through TipsAdapter. View ids, the row layout and the row text id are resolved from names
 * stored in preferences, with constant defaults. The HTML flag comes either from a parameter or
 * from a preference, and when it is set the title and every row are reduced to plain text. OK runs
 * the runnable and then dismisses the dialog, while the back key dismisses it without running the
 * runnable.
 */
package ir.dralevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;

import java.util.LinkedList;
import java.util.List;

public class NewVersionTips {
    private final Context context;
    private final View layout;

    public static final String DEFAULT_TIPS_LIST = "lstTips";
    public static final String DEFAULT_TIPS_TITLENAME = "txtTitle";
    public static final String DEFAULT_TIPS_OK_BUTTON = "btnOK";
    public static final String DEFAULT_TIPS_ITEM_LAYOUT = "item_tips";
    public static final String DEFAULT_TIPS_TXTIPS = "txtTips";
    /**
     * This is the fallback HTML flag used when the preference is unset.
     */
    public static final boolean DEFAULT_PROMPT_IS_HTML = false;

    public NewVersionTips(Context context, int tipsLayoutResId) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(tipsLayoutResId, null);
    }

    public NewVersionTips(Context context, View tipsLayout) {
        this.context = context;
        layout = tipsLayout;
    }

    public void show(final Runnable runnable, String appVersion, String... tips) {
        PreferenceManager pm = new PreferenceManager(context);
        // The preference key is the same one that Prompt reads, so one setting controls HTML
        // handling for both dialogs.
        boolean is_html = pm.get(context.getString(R.string.PREFNAME_PROMPT_IS_HTML),
                DEFAULT_PROMPT_IS_HTML);

        show(runnable, appVersion, is_html, tips);
    }

    public void show(final Runnable runnable, String appVersion, boolean isHtml, String... tips) {
        PreferenceManager pm = new PreferenceManager(context);
        String s = appVersion;

        if (isHtml) {
            // fromHtml followed by toString keeps only the text and drops the markup, so
            // "<b>2.0</b>" becomes "2.0".
            s = Html.fromHtml(s).toString();
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A layout shown before is still held by the earlier dialog.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        dialog.setContentView(layout);

        String name = pm.get(context.getString(R.string.PREF_TIPS_TITLENAME),
                DEFAULT_TIPS_TITLENAME);
        int id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        // The lookup goes through layout rather than the dialog, which finds the same views
        // because layout is the content view.
        TextView txtTitle = (TextView) (layout.findViewById(id));
        txtTitle.setText(s);

        name = pm.get(context.getString(R.string.PREF_TIPS_OK_BUTTON),
                DEFAULT_TIPS_OK_BUTTON);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        Button btnOK = (Button) (layout.findViewById(id));
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runnable.run();
                dialog.dismiss();
            }
        });

        name = pm.get(context.getString(R.string.PREF_TIPS_LIST),
                DEFAULT_TIPS_LIST);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        ListView lstTips = (ListView) (dialog.findViewById(id));

        // The tips array is copied into a list for the adapter. Passing no tips gives an empty
        // list.
        List<String> list = new LinkedList<String>();

        for (String tip : tips) {
            list.add(tip);
        }

        name = pm.get(context.getString(R.string.PREF_TIPS_ITEM_LAYOUT),
                DEFAULT_TIPS_ITEM_LAYOUT);
        // The row layout is resolved as a "layout" resource, while the row text view is resolved
        // as an "id" in the next step.
        int item_tips = context.getResources().getIdentifier(name, "layout",
                context.getPackageName());

        name = pm.get(context.getString(R.string.PREF_TIPS_TXTTIPS),
                DEFAULT_TIPS_TXTIPS);
        int txtTips = context.getResources().getIdentifier(name, "id",
                context.getPackageName());

        // The flag is passed on so that each row is stripped of markup in the same way as the
        // title.
        TipsAdapter adapter = new TipsAdapter(context, list, isHtml, item_tips, txtTips);
        lstTips.setAdapter(adapter);

        dialog.show();
    }
}
