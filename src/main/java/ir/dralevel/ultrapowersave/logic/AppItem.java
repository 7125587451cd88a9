/*
 * An immutable record of one installed app for the selection list; each value is set once in the
 * constructor and read back through getters.
 */
package ir.dralevel.ultrapowersave.logic;

import android.graphics.drawable.Drawable;

/**
 * One installed app in SelectAppActivity's list.
 */
public class AppItem {
	private final int id;
	private final String appName;
	private final String versionName;
	private final Drawable icon;
	private final String packageName;

	/**
	 * No argument is checked, so nulls are stored and returned as given.
	 */
	public AppItem(int id, String appName, String versionName, Drawable icon, String packageName) {
		this.id = id;
		this.appName = appName;
		this.versionName = versionName;
		this.icon = icon;
		this.packageName = packageName;
	}

	public int getId() {
		return id;
	}

	public String getAppName() {
		return appName;
	}

	public String getVersionName() {
		return versionName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}
}
