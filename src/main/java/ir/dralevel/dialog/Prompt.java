/*
 * Shows a confirmation dialog with a title, a message, and OK and Cancel buttons taken from a
 * reusable layout. View ids are resolved from names stored in preferences, with constant defaults.
 * OK calls startYes and Cancel calls startNo on the supplied callback, and each button then
 * dismisses the dialog. When the HTML flag is set, the title and message are shown as plain text
 * with the markup removed.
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
import android.widget.TextView;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;

public class Prompt {
    private final Context context;
    private final View layout;

    public static final String DEFAULT_PROMPT_TITLENAME = "txtTitle";
    public static final String DEFAULT_PROMPT_MESSAGENAME = "txtMessage";
    public static final String DEFAULT_PROMPT_OK_BUTTON = "btnOK";
    public static final String DEFAULT_PROMPT_CANCEL_BUTTON = "btnCancel";
    /**
     * This is the fallback HTML flag used when the preference is unset. NewVersionTips reads the
     * same preference key.
     */
    public static final boolean DEFAULT_PROMPT_IS_HTML = false;

    public Prompt(Context context, int promptLayout) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(promptLayout, null);
    }

    public Prompt(Context context, View promptLayout) {
        this.context = context;
        layout = promptLayout;
    }

    public void show(final IPrompt prompt, String title, String message) {
        PreferenceManager pm = new PreferenceManager(context);
        boolean is_html = pm.get(context.getString(R.string.PREFNAME_PROMPT_IS_HTML), DEFAULT_PROMPT_IS_HTML);

        show(prompt, title, message, is_html);
    }

    /**
     * The title and message parameters are replaced by their stripped text when isHtml is true.
     */
    public void show(final IPrompt prompt, String title, String message, boolean isHtml) {
        PreferenceManager pm = new PreferenceManager(context);

        if (isHtml) {
            title = Html.fromHtml(title).toString();
            message = Html.fromHtml(message).toString();
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches cannot close the dialog, so it closes only through one
        // of its two buttons.
        dialog.setCancelable(false);
        // A layout shown before is still held by the earlier dialog.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        dialog.setContentView(layout);

        String name = pm.get(context.getString(R.string.PREFNAME_PROMPT_TITLENAME),
                DEFAULT_PROMPT_TITLENAME);
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        TextView txtTitle = (TextView) (layout.findViewById(id));
        txtTitle.setText(title);

        name = pm.get(context.getString(R.string.PREFNAME_PROMPT_MESSAGENAME),
                DEFAULT_PROMPT_MESSAGENAME);
        id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        TextView txtMessage = (TextView) (layout.findViewById(id));
        txtMessage.setText(message);

        name = pm.get(context.getString(R.string.PREFNAME_PROMPT_OK_BUTTON),
                DEFAULT_PROMPT_OK_BUTTON);
        id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        Button btnOK = (Button) (layout.findViewById(id));
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The callback runs before the dismiss call.
                prompt.startYes();
                dialog.dismiss();
            }
        });

        name = pm.get(context.getString(R.string.PREFNAME_PROMPT_CANCEL_BUTTON),
                DEFAULT_PROMPT_CANCEL_BUTTON);
        id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        Button btnCancel = (Button) (layout.findViewById(id));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prompt.startNo();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
