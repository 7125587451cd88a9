/*
 * An immutable home grid entry; appType tells how the icon string is to be read.
 */
package ir.dralevel.ultrapowersave.logic;

/**
 * One home grid cell. The icon is a drawable id for Internal items and a package name for External
 * ones.
 */
public class SimpleItem {
	private final int id;
	private final String appName;
	private final C.AppType appType;
	/**
	 * This is a String for both kinds, so an Internal item holds its drawable id as text.
	 */
	private final String icon;

	public SimpleItem(int id, String appName, C.AppType appType, String icon) {
		this.id = id;
		this.appName = appName;
		this.appType = appType;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getAppName() {
		return appName;
	}

	public C.AppType getAppType() {
		return appType;
	}

	public String getIcon() {
		return icon;
	}
}
