/*
 * Keeps the last automatic kill count in a static field, so it lasts only while the process lives.
 */
package ir.dralevel.ultrapowersave.libs;

public class Setting {
	// -1 until the first automatic kill
	private static int autoKillCount = -1;

	static void setAutoKillCount(int count) {
		autoKillCount = count;
	}

	/**
	 * How many processes the last automatic kill ended, e.g. "(3 closed)"; empty before any.
	 */
	public static String getAutoKillInfo() {
		return autoKillCount < 0 ? "" : "(" + autoKillCount + " closed)";
	}
}
