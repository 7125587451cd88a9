/*
 * Lets the user pick an installed app for a numbered slot and saves that app's package name and
 * label to preferences. onCreate applies full-screen mode and a stored brightness, then runs an
 * AsyncTaskDialog: the background step lists every installed package while publishing progress,
 * and the post step binds the list to an AppAdapter and reads the slot number from the "pos"
 * extra. A long press on an item stores "package<slot>" and "app<slot>", but only when
 * Project.isPro allows it, and then finishes with RESULT_OK.
 */
package ir.dralevel.ultrapowersave.free;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import ir.dralevel.common.AsyncTaskDialog;
import ir.dralevel.common.RunnableValue;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.logic.AppAdapter;
import ir.dralevel.ultrapowersave.logic.AppItem;
import ir.dralevel.ultrapowersave.logic.Project;

import java.util.LinkedList;
import java.util.List;

public class SelectAppActivity extends Activity {

	/**
	 * The background step writes this list and postRun reads it, so postRun relies on running
	 * after doRun has finished.
	 */
	List<AppItem> list;

	/**
	 * The slot number used as the suffix of the preference keys stays 1 when the intent has no
	 * extras; if extras exist without "pos", getInt returns 0.
	 */
	private int position = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// The brightness comes from the "screenBrightness" preference and defaults to 0.4 of full
		// when it is unset.
		layout.screenBrightness = new PreferenceManager(this).get(
				"screenBrightness", 0.4f);
		getWindow().setAttributes(layout);

		setContentView(R.layout.activity_select_app);

		RunnableValue doRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				list = getInstalledApps(true);
				return null;
			}
		};

		RunnableValue postRun = new RunnableValue() {

			@Override
			public Bundle run(Object obj) {
				ListView lstApps = (ListView) findViewById(R.id.lstApps);
				AppAdapter appAdapter = new AppAdapter(SelectAppActivity.this,
						list);
				lstApps.setAdapter(appAdapter);
				lstApps.setOnItemLongClickListener(onItemLongClickListener);
				Bundle b = getIntent().getExtras();
				// The slot is read only after loading has finished; no long press can arrive
				// before then, because the adapter is not yet set.
				if (b != null)
					position = b.getInt("pos");

				return null;
			}
		};

		AsyncTaskDialog asyncTask = new AsyncTaskDialog(this,
				R.layout.dialog_progress, getString(R.string.app_name),
				getString(R.string.string_wait),
				AsyncTaskDialog.ProgressType.Horizontal, R.layout.toast_layout_default, false,
				null, doRun, postRun, null);
		asyncTask.execute("");

	}

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int pos, long id) {

			AppItem appItem = (AppItem) adapter.getAdapter().getItem(pos);
			try {
				// Only the pro version may store the chosen app for this slot
				if (Project.isPro(SelectAppActivity.this)) {
					PreferenceManager pm = new PreferenceManager(
							SelectAppActivity.this);
					// For example, slot 2 writes the keys "package2" and "app2".
					pm.set("package" + position, appItem.getPackageName());
					pm.set("app" + position, appItem.getAppName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// RESULT_OK is returned whether or not anything was saved.
			setResult(RESULT_OK);
			finish();

			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	public List<AppItem> getInstalledApps(final boolean getSysPackages) {
		final List<AppItem> res = new LinkedList<AppItem>();
		final List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			final PackageInfo p = packs.get(i);
			// Packages with a null versionName are skipped only when getSysPackages is false; this
			// screen passes true, so every package is listed.
			if (!getSysPackages && p.versionName == null) {
				continue;
			}
			final String appName = p.applicationInfo.loadLabel(
					getPackageManager()).toString();
			final String packageName = p.applicationInfo.packageName;
			final String versionName = p.versionName;
			final Drawable icon = p.applicationInfo
					.loadIcon(getPackageManager());
			// The loop index i becomes the AppItem's first argument, so it follows the order of
			// getInstalledPackages even when entries are skipped.
			final AppItem newInfo = new AppItem(i, appName, versionName, icon,
					packageName);
			try {
				// For 200 packages, i = 50 shows "50 / 200" at 25 percent; integer division keeps
				// the last value below 100. Any exception from publish is ignored, so a failed
				// update does not stop the listing.
				AsyncTaskDialog.publish(SelectAppActivity.this, i + " / "
						+ packs.size(), i * 100 / packs.size());
			} catch (Exception e) {
				e.getMessage();
			}
			res.add(newInfo);
		}
		return res;
	}

}
