/*
 * Stores the boolean "enabled" extra of each received intent as the "IsEnableGPS" preference,
 * which LauncherActivity reads to decide whether to switch GPS off.
 */
package ir.dralevel.ultrapowersave.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.dralevel.data.PreferenceManager;

public class GPSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        PreferenceManager pm = new PreferenceManager(context);
        boolean isEnable = (Boolean)intent.getExtras().get("enabled");

        pm.set("IsEnableGPS", isEnable);

    }
}
