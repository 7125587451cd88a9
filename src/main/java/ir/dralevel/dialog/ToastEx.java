package ir.dralevel.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;

/**
 * <b>Class</b>: ir.dralevel.dialog.ToastEx<br>
 * <b>Description</b>: extended toast class<br>
 **/
public class ToastEx {
	public static final String DEFAULT_TOAST_TEXTNAME = "txt";
	public static final String DEFAULT_TOAST_IMAGENAME = "img";
	public static final int DEFAULT_TOAST_DURATION = Toast.LENGTH_SHORT;
	public static final int DEFAULT_TOAST_GRAVITY = Gravity.BOTTOM;
	public static final int DEFAULT_TOAST_GRAVITY_X_OFFSET = 0;
	public static final int DEFAULT_TOAST_GRAVITY_Y_OFFSET = 100;
	private final Context context;
	/**
	 * This one layout view is reused by every toast call on this instance. Each call overwrites
	 * its text and, if given, its image before showing it again.
	 */
	private final View layout;

	/* Available Toast Types */
	public enum ToastMode {
		Banned, Error, Help, Information, OK, Warning
	}

	/**
	 * creates a default toast layout
	 * 
	 * @param context
	 *            the application context
	 * @return a <code>View</code> created by inflating <b>toast_layout_default</b> layout xml file
	 */
	public static View crateDefaultLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root keeps no layout params from a container. The
		// toast supplies its own window.
		View layout = inflater.inflate(R.layout.toast_layout_default, null);

		return layout;
	}

	/**
	 * Constructs a new instance of <code>ToastEx</code>
	 * 
	 * @param context
	 *            The application context
	 * @param toastLayoutResID
	 *            The toast layout resource ID
	 */
	public ToastEx(Context context, int toastLayoutResID) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = inflater.inflate(toastLayoutResID, null);
	}

	/**
	 * Constructs a new instance of <code>ToastEx</code>
	 * 
	 * @param context
	 *            the application context
	 * @param toastLayout
	 *            <code>View</code> the toast layout object. If not set the default toast layout is used.
	 * @see ToastEx#crateDefaultLayout(android.content.Context)
	 */
	public ToastEx(Context context, View toastLayout) {
		this.context = context;
		// A null layout falls back to the inflated default layout, so layout is never null after
		// this constructor.
		this.layout = toastLayout == null ? crateDefaultLayout(context) : toastLayout;
	}

	private Drawable getResourceDrawable(ToastMode toastMode) {

		Resources res = context.getResources();

		Drawable dr = null;
		// A null toastMode throws NullPointerException here, because switching on a null enum
		// does. Every declared mode has a case.
		switch (toastMode) {
		case Banned:
			dr = res.getDrawable(R.drawable.banned);
			break;
		case Error:
			dr = res.getDrawable(R.drawable.error);
			break;
		case Help:
			dr = res.getDrawable(R.drawable.help);
			break;
		case Information:
			dr = res.getDrawable(R.drawable.info);
			break;
		case OK:
			dr = res.getDrawable(R.drawable.ok);
			break;
		case Warning:
			dr = res.getDrawable(R.drawable.warning);
			break;
		}
		return dr;
	}

	/**
	 * Shows a toast
	 * 
	 * 
	 * @param text
	 *            The text to be shown
	 * @param drawable
	 *            The drawable to be shown
	 */
	public void toast(String text, Drawable drawable) {
		PreferenceManager prefs = new PreferenceManager(context);
		// Duration comes from preferences on every call and falls back to Toast.LENGTH_SHORT when
		// unset.
		int duration = prefs.get(context.getString(R.string.PREF_TOAST_DURATION), DEFAULT_TOAST_DURATION);

		this.toast(text, drawable, duration);
	}

	/**
	 * Shows a toast
	 * 
	 * @param text
	 *            The text to be shown
	 * @param drawable
	 *            The drawable to be shown
	 * @param duration
	 *            Time interval to show the toast
	 */
	public void toast(String text, Drawable drawable, int duration) {
		PreferenceManager prefs = new PreferenceManager(context);

		String txtName = prefs.get(context.getString(R.string.PREF_TOAST_TEXTNAME), DEFAULT_TOAST_TEXTNAME);
		// View ids are resolved by name at run time. The layout must therefore contain a view
		// whose id name equals the preference value ("txt" by default, "img" for the image below).
		int txt_id = context.getResources().getIdentifier(txtName, "id", context.getPackageName());
		TextView txt = (TextView) layout.findViewById(txt_id);
		txt.setText(text);

		// When drawable is null the image view is not touched, so it keeps whatever the layout or
		// an earlier call put there.
		if (drawable != null) {
			String imgName = prefs.get(context.getString(R.string.PREF_TOAST_IMAGENAME), DEFAULT_TOAST_IMAGENAME);
			int img_id = context.getResources().getIdentifier(imgName, "id", context.getPackageName());
			ImageView img = (ImageView) layout.findViewById(img_id);
			img.setImageDrawable(drawable);
		}

		// Position is read from preferences on each call. The defaults are bottom gravity, no
		// horizontal shift and 100 pixels up from the bottom edge.
		int gravity = prefs.get(context.getString(R.string.PREF_TOAST_GRAVITY), DEFAULT_TOAST_GRAVITY);
		int x_offset = prefs.get(context.getString(R.string.PREF_TOAST_GRAVITY_X_OFFSET), DEFAULT_TOAST_GRAVITY_X_OFFSET);
		int y_offset = prefs.get(context.getString(R.string.PREF_TOAST_GRAVITY_Y_OFFSET), DEFAULT_TOAST_GRAVITY_Y_OFFSET);

		Toast ts = new Toast(context);
		ts.setDuration(duration);
		ts.setView(layout);
		ts.setGravity(gravity, x_offset, y_offset);
		ts.show();
	}

	/**
	 * Shows a toast
	 * 
	 * 
	 * @param text
	 *            The text to be shown
	 * @param toastMode
	 *            The enum toast mode. It maps to a drawable image
	 * @see ToastMode
	 */
	public void toast(String text, ToastMode toastMode) {
		PreferenceManager prefs = new PreferenceManager(context);
		int duration = prefs.get(context.getString(R.string.PREF_TOAST_DURATION), DEFAULT_TOAST_DURATION);

		this.toast(text, toastMode, duration);
	}

	/**
	 * Shows a toast
	 * 
	 * 
	 * @param text
	 *            The text to be shown
	 * @param toastMode
	 *            The enum toast mode. It maps to a drawable image
	 * @param duration
	 *            Time interval to show the toast
	 * @see ToastMode
	 */
	public void toast(String text, ToastMode toastMode, int duration) {
		Drawable drawable = getResourceDrawable(toastMode);

		this.toast(text, drawable, duration);
	}
}
