/*
 * Declares seven callbacks matching activity life-cycle events: created, started, resumed, paused,
 * stopped, destroyed and save-instance-state. Each callback is given only the Activity concerned
 * and returns nothing.
 */
package ir.dralevel.ultrapowersave.lockscreen;

import android.app.Activity;

/**
 * Page event notifier
 * <p/>
 * Receive page life-cycle event notification
 * 
 */
public interface PageListener {

	public void onActivityStarted(Activity activity);

	public void onActivityStopped(Activity activity);

	public void onActivityCreated(Activity activity);

	public void onActivityDestroyed(Activity activity);

	public void onActivityResumed(Activity activity);

	public void onActivityPaused(Activity activity);

	public void onActivitySaveInstanceState(Activity activity);

}
