/*
 * Shows a single-line input dialog built from a caller-supplied layout, which is reused every time
 * it is shown. Each child view is found by an id name read from preferences, with a constant
 * default, and that name is resolved to a numeric id at runtime. OK puts the entered text into a
 * Bundle under the key "value", passes it to the runnable and then dismisses the dialog. Cancel,
 * the back key or an outside touch close the dialog without calling the runnable.
 */
package ir.dralevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.dralevel.common.RunnableValue;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;

public class InputDialog {
    private final View layout;
    private final Context context;

    /**
     * These are the default view id names used when preferences hold no override. The layout must
     * contain a view for each resolved name, or the lookup returns null and the later cast or
     * setText call fails.
     */
    public static final String DEFAULT_INPUT_TITLENAME = "txtTitle";
    public static final String DEFAULT_INPUT_MESSAGENAME = "txtMessage";
    public static final String DEFAULT_INPUT_EDITNAME = "txtInput";
    public static final String DEFAULT_INPUT_OK_BUTTON = "btnOK";
    public static final String DEFAULT_INPUT_CANCEL_BUTTON = "btnCancel";

    public InputDialog(Context context, View inputLayout) {
        this.context = context;
        layout = inputLayout;
    }

    public InputDialog(Context context, int inputLayoutResId) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(inputLayoutResId, null);
    }

    /**
     * title, message, hint and defult must be non-null, since toString is called on each of them.
     * inputType takes the standard InputType flags.
     */
    public void Show(final RunnableValue runnable, String title, String message, String hint,
            int inputType, String defult) {

        final Dialog dialog = new Dialog(context);
        // The window title bar is hidden because the layout carries its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A layout shown before is still held by the earlier dialog.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        // The content must be set before the lookups below, because they search the dialog's view
        // tree.
        dialog.setContentView(layout);

        PreferenceManager pm = new PreferenceManager(context);
        String name = pm.get(context.getString(R.string.PREFNAME_INPUT_TITLENAME),
                DEFAULT_INPUT_TITLENAME);
        // getIdentifier turns a name such as "txtTitle" into the generated id, and it returns 0
        // when the package has no such id.
        int id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        TextView txtTitle = (TextView) (dialog.findViewById(id));
        txtTitle.setText(title.toString());

        name = pm.get(context.getString(R.string.PREFNAME_INPUT_MESSAGENAME),
                DEFAULT_INPUT_MESSAGENAME);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        TextView txtMessage = (TextView) (dialog.findViewById(id));
        txtMessage.setText(message.toString());

        name = pm.get(context.getString(R.string.PREFNAME_INPUT_EDITNAME),
                DEFAULT_INPUT_EDITNAME);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        final EditText txtInput = (EditText) (dialog.findViewById(id));

        txtInput.setText(defult.toString());
        txtInput.setHint(hint.toString());
        txtInput.setInputType(inputType);

        name = pm.get(context.getString(R.string.PREFNAME_INPUT_OK_BUTTON),
                DEFAULT_INPUT_OK_BUTTON);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        Button btnOK = (Button) (dialog.findViewById(id));
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("value", txtInput.getText().toString());
                // The runnable receives the text before the dialog is dismissed, so it can still
                // read or act on the dialog state.
                runnable.run(b);
                dialog.dismiss();
            }
        });

        name = pm.get(context.getString(R.string.PREFNAME_INPUT_CANCEL_BUTTON),
                DEFAULT_INPUT_CANCEL_BUTTON);
        id = context.getResources().getIdentifier(name, "id",
                context.getPackageName());
        Button btnCancel = (Button) (dialog.findViewById(id));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
