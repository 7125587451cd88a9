/*
 * Static helpers that read device and package facts: the telephony device id parsed as a long,
 * this package's version code and version name from PackageManager, and the SDK level, model and
 * release string from Build.
 */
package ir.dralevel.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Device {
    public static long getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Long.parseLong throws NumberFormatException for a device id that is not a decimal
        // number.
        return Long.parseLong(tm.getDeviceId());
    }

    public static  int getVersionCode(Context context) {

        // -1 is what callers get when the lookup of this package throws NameNotFoundException.
        int i = -1;
        try {
            PackageInfo inf = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            i =  inf.versionCode;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }
        return i;
    }

    public static  String getVersionName(Context context) {
        // Stays null when the package lookup throws NameNotFoundException.
        String s = null;
        try {
            PackageInfo inf = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s =  inf.versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }
        return s;
    }

    public static int getAPI()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel()
    {
        return android.os.Build.MODEL;
    }
    public static String getAndroidVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }
}
