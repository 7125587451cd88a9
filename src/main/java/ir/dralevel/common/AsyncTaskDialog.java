/*
 * Runs a caller-supplied job on an AsyncTask while a dialog shows a title, a message and either a
 * circular or a horizontal progress bar. onPreExecute registers a ProgressReceiver, runs preRun,
 * finds the dialog views by names read from preferences and shows the dialog. doInBackground calls
 * doRun and turns any exception into a Bundle carrying ASYNC_BUNDLE_ERROR. onPostExecute dismisses
 * the dialog, unregisters the receiver, runs postRun and toasts any error. While the task runs,
 * the static publish and setProgressType send broadcasts that the receiver turns into
 * publishProgress calls, so other code can update the dialog.
 */
package ir.dralevel.common;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.logic.R;

public class AsyncTaskDialog extends AsyncTask<Object, String, Bundle> {

	// #Private
	private final View toastLayout;
	/**
	 * Content of the dialog. Its Context supplies resources, registers the receiver and gives the
	 * class name that ends every action this task listens for.
	 */
	private final View dialogLayout;

	/**
	 * Fixed at construction. onProgressUpdate sets horizontal progress only when this is
	 * Horizontal, even after setProgressType has switched which bar is visible.
	 */
	private final ProgressType progressType;
	private final String message;
	private final String title;
	private final Dialog dialog;
	private final Runnable preRun;
	/**
	 * Receives the whole varargs array passed to execute as one Object, and its Bundle goes on to
	 * postRun.
	 */
	private final RunnableValue doRun;
	/**
	 * May receive null when doRun is null or returns null.
	 */
	private final RunnableValue postRun;
	/**
	 * When non-null, the cancel button is shown and wired in onPreExecute; otherwise the button is
	 * never looked up.
	 */
	private final Runnable cancelRun;

	/**
	 * Resolved in onPreExecute, so they are null until the task is executed.
	 */
	private TextView txtTitle;
	private TextView txtMessage;
	private ProgressBar pbCircular;
	private ProgressBar pbHorizontal;
	private Button btnCancel;

	private ProgressReceiver receiver;
	/**
	 * Prefixes only: the full action is the prefix followed by the fully qualified class name of
	 * the sending or registering Context.
	 */
	public static final String DEFAULT_ASYNC_ACTION = "DEFAULT_ASYNC_ACTION";
	public static final String CHANGE_PROGRESSTYPE_ASYNC_ACTION = "CHANGE_PROGRESSTYPE_ASYNC_ACTION";
	/**
	 * Fallback view id names, used when the matching preference is unset.
	 */
	public static final String DEFAULT_ASYNC_TITLENAME = "txtTitle";
	public static final String DEFAULT_ASYNC_MESSAGENAME = "txtMessage";
	public static final String DEFAULT_ASYNC_CANCELNAME = "btnCancel";
	public static final String DEFAULT_ASYNC_CIRCULAR_PROGRESSNAME = "pbCircular";
	public static final String DEFAULT_ASYNC_HORIZONTAL_PROGRESSNAME = "pbHorizontal";
	/**
	 * All extras travel as strings, with progress and type sent as decimal text.
	 */
	public static final String EXTRA_ASYNC_BUNDLE_MESSAGE = "ASYNC_BUNDLE_MESSAGE";
	public static final String EXTRA_ASYNC_BUNDLE_PROGRESS = "ASYNC_BUNDLE_PROGRESS";
	public static final String EXTRA_ASYNC_BUNDLE_PROGRESS_TYPE = "ASYNC_BUNDLE_PROGRESS_TYPE";
	public static final String ASYNC_BUNDLE_ERROR = "ASYNC_BUNDLE_ERROR";

	// #Classes

	public enum ProgressType {
		/**
		 * setProgressType sends the ordinal (Horizontal 0, Circular 1) and onProgressUpdate
		 * indexes values() with it, so reordering these constants changes what a broadcast means.
		 */
		Horizontal, Circular
	}

	// #Override
	@Override
	protected Bundle doInBackground(Object... i) {
		// Stays null when doRun is null, and postRun then receives null.
		Bundle b = null;
		try {
			if (doRun != null)
				b = doRun.run(i);
		} catch (Exception e) {
			// The Bundle holds only the message. If getMessage() is null, the error key is absent
			// and no toast is shown.
			b = new Bundle();
			b.putString(ASYNC_BUNDLE_ERROR, e.getMessage());
		}
		return b;
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		// The Context is read before dismiss and used both to unregister the receiver and to build
		// the toast.
		Context context = dialog.getContext();
		dialog.dismiss();
		context.unregisterReceiver(receiver);
		// Exceptions from postRun are caught, so the error toast below still runs.
		try {
			if (postRun != null)
				postRun.run(bundle);
		} catch (Exception e) {
			e.getMessage();
		}
		if (bundle != null) {
			String error = bundle.getString(ASYNC_BUNDLE_ERROR);
			if (error != null) {
				ToastEx t = new ToastEx(context, toastLayout);
				t.toast(error, ToastEx.ToastMode.Error);
			}
		}

		super.onPostExecute(bundle);
	}

	@Override
	protected void onPreExecute() {
		Context context = dialogLayout.getContext();
		receiver = new ProgressReceiver();
		// Only broadcasts built from a Context of this same class match, e.g. publish called with
		// the same Activity that inflated the layout.
		IntentFilter filter = new IntentFilter(DEFAULT_ASYNC_ACTION + context.getClass().getName());
		filter.addAction(CHANGE_PROGRESSTYPE_ASYNC_ACTION + context.getClass().getName());
		context.registerReceiver(receiver, filter);
		// preRun runs before the dialog is built and shown; its exceptions are printed and
		// ignored.
		try {
			if (preRun != null)
				preRun.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Android requires window features to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogLayout);

		// Each view is found by name: the preference value or the default, turned into an id in
		// the app package. The layout must contain views with these ids, because the results are
		// used without a null check.
		PreferenceManager pref = new PreferenceManager(context);
		String viewName = pref.get(context.getString(R.string.PREF_ASYNC_TITLENAME), DEFAULT_ASYNC_TITLENAME);
		int id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
		txtTitle = (TextView) dialogLayout.findViewById(id);
		txtTitle.setText(title);

		viewName = pref.get(context.getString(R.string.PREF_ASYNC_MESSAGENAME), DEFAULT_ASYNC_MESSAGENAME);
		id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
		txtMessage = (TextView) dialogLayout.findViewById(id);
		txtMessage.setText(message);

		viewName = pref.get(context.getString(R.string.PREF_ASYNC_CIRCULAR_PROGRESSNAME),
				DEFAULT_ASYNC_CIRCULAR_PROGRESSNAME);
		id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
		pbCircular = (ProgressBar) dialogLayout.findViewById(id);

		viewName = pref.get(context.getString(R.string.PREF_ASYNC_HORIZONTAL_PROGRESSNAME),
				DEFAULT_ASYNC_HORIZONTAL_PROGRESSNAME);
		id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
		pbHorizontal = (ProgressBar) dialogLayout.findViewById(id);

		// INVISIBLE rather than GONE, so the hidden bar still takes its place in the layout.
		if (progressType == ProgressType.Circular) {
			pbCircular.setVisibility(View.VISIBLE);
			pbHorizontal.setVisibility(View.INVISIBLE);
		} else {
			pbCircular.setVisibility(View.INVISIBLE);
			pbHorizontal.setVisibility(View.VISIBLE);
		}

		if (cancelRun != null) {
			viewName = pref.get(context.getString(R.string.PREF_ASYNC_CANCELNAME), DEFAULT_ASYNC_CANCELNAME);
			id = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
			btnCancel = (Button) dialogLayout.findViewById(id);
			btnCancel.setVisibility(View.VISIBLE);
			// The anonymous listener needs the outer task to cancel it.
			final AsyncTaskDialog task = this;
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A cancelled AsyncTask skips onPostExecute, so postRun and the error toast do
					// not run; cancelRun is the only callback, and the receiver is unregistered here.
					task.cancel(true);
					dialog.dismiss();
					dialogLayout.getContext().unregisterReceiver(receiver);
					cancelRun.run();
				}
			});
		}
		dialog.show();

		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... params) {
		// params[0] is either a ProgressType ordinal or a message, depending on how many elements
		// arrived.
		String message = params[0];
		// A single element comes from the receiver's type-change branch, e.g. "1" gives
		// values()[1], which is Circular.
		if (params.length == 1) {
			// It's Just Change Progress Type (Horizontal|Circular)
			switch (ProgressType.values()[Integer.parseInt(message)]) {
			case Circular:
				pbCircular.setVisibility(View.VISIBLE);
				pbHorizontal.setVisibility(View.INVISIBLE);
				break;
			case Horizontal:
				pbCircular.setVisibility(View.INVISIBLE);
				pbHorizontal.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			txtMessage.setText(message);
			if (progressType == ProgressType.Horizontal) {
				if (params.length > 1) {
					// publish sends the int as text, e.g. 42 becomes "42" and parses back to 42.
					int progress = Integer.parseInt(params[1]);
					pbHorizontal.setProgress(progress);
				}
			}
		}
		super.onProgressUpdate(params);
	}

	// #Constructors
	public AsyncTaskDialog(Context context, int dialogLayoutId, String title, String message, ProgressType progressType,
			int toastLayoutId, boolean cancelable, Runnable preRun, RunnableValue doRun, RunnableValue postRun,
			Runnable cancelRun) {
		// Both layouts are inflated from resource ids with no parent. cancelable decides whether
		// back or outside touches can dismiss the dialog.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.progressType = progressType;
		this.message = message;
		this.title = title;
		this.preRun = preRun;
		this.doRun = doRun;
		this.postRun = postRun;
		this.cancelRun = cancelRun;
		// Inflated once and reused for every error toast of this task.
		this.toastLayout = layoutInflater.inflate(toastLayoutId, null);
		this.dialogLayout = layoutInflater.inflate(dialogLayoutId, null);
		this.dialog = new Dialog(context);
		this.dialog.setCancelable(cancelable);
	}

	// use default ProgressDialog
	public static View createDefaultLayout(Context context) {
		// Inflated fresh on each call, so every task gets its own view tree.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.progress_dialog_default, null);
	}

	/**
	 * Null layouts are replaced by the library defaults, so callers may pass null for either view.
	 */
	public AsyncTaskDialog(Context context, View dialogLayout, String title, String message, ProgressType progressType,
			View toastLayout, boolean cancelable, Runnable preRun, RunnableValue doRun, RunnableValue postRun,
			Runnable cancelRun) {
		this.progressType = progressType;
		this.message = message;
		this.title = title;
		this.preRun = preRun;
		this.doRun = doRun;
		this.postRun = postRun;
		this.cancelRun = cancelRun;
		this.toastLayout = toastLayout != null ? toastLayout : ToastEx.crateDefaultLayout(context);
		this.dialogLayout = dialogLayout != null ? dialogLayout : createDefaultLayout(context);
		this.dialog = new Dialog(context);
		this.dialog.setCancelable(cancelable);
	}

	// #Private Classes

	private class ProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread and repackages the extras into the String progress channel
			// handled by onProgressUpdate. The actions carry the class of the context that
			// registered this receiver, which a host need not hand to onReceive.
			String action = intent.getAction();
			String name = dialogLayout.getContext().getClass().getName();
			// The two checks are independent, and each extra is read as a string from the intent's
			// extras.
			if (action.equals(DEFAULT_ASYNC_ACTION + name)) {
				Bundle b = intent.getExtras();
				String message = b.getString(EXTRA_ASYNC_BUNDLE_MESSAGE);
				String progress = b.getString(EXTRA_ASYNC_BUNDLE_PROGRESS);
				// Called from the main thread; the task queues the values for onProgressUpdate.
				AsyncTaskDialog.this.publishProgress(new String[] { message, progress });
			}
			if (action.equals(CHANGE_PROGRESSTYPE_ASYNC_ACTION + name)) {
				Bundle b = intent.getExtras();
				String progressType = b.getString(EXTRA_ASYNC_BUNDLE_PROGRESS_TYPE);
				AsyncTaskDialog.this.publishProgress(new String[] { progressType });
			}
		}
	}

	// #Publics
	public static void publish(Context context, String message, int progress) {
		// The action suffix comes from this Context's class, so the call must use a Context of the
		// same class as the dialog's layout Context to reach it.
		Intent intent = new Intent(DEFAULT_ASYNC_ACTION + context.getClass().getName());
		intent.putExtra(EXTRA_ASYNC_BUNDLE_MESSAGE, message);
		intent.putExtra(EXTRA_ASYNC_BUNDLE_PROGRESS, progress + "");
		context.sendBroadcast(intent);
	}

	public static void setProgressType(Context context, ProgressType progressType) {
		Intent intent = new Intent(CHANGE_PROGRESSTYPE_ASYNC_ACTION + context.getClass().getName());
		// Sends the ordinal as text for onProgressUpdate to parse and index back into values().
		intent.putExtra(EXTRA_ASYNC_BUNDLE_PROGRESS_TYPE, progressType.ordinal() + "");
		context.sendBroadcast(intent);
	}
	// #End_Class
}
