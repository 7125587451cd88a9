/*
 * On any broadcast it receives, disables the HomeActivity component through PackageManager so the
 * system no longer resolves intents to it. DONT_KILL_APP keeps the process running, and
 * LauncherActivity enables the component again.
 */
package ir.dralevel.ultrapowersave.free;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DeActiveReceiver extends BroadcastReceiver
{

    @Override public void onReceive(Context context,Intent intent)
    {
        PackageManager p = context.getPackageManager();
        ComponentName cN=new ComponentName(context,HomeActivity.class);
        p.setComponentEnabledSetting(cN,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
