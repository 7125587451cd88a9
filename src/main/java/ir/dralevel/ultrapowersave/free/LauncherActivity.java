/*
 * Entry screen that first switches GPS off when "IsEnableGPS" is set and switches Bluetooth off.
 * It then enables the HomeActivity component again and checks which package holds the preferred
 * HOME activity. With no other preferred home, it offers to fire the HOME intent and finish. When
 * another package holds it, it offers that package's app details settings, and the return from
 * there offers the HOME intent again.
 */
package ir.dralevel.ultrapowersave.free;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.IPrompt;
import ir.dralevel.dialog.Prompt;
import ir.dralevel.ultrapowersave.logic.Project;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends Activity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Exceptions from the GPS or Bluetooth calls are swallowed, so the component is still
        // enabled.
        try {
            boolean isEnableGPS = new PreferenceManager(this).get("IsEnableGPS", false);

            if (isEnableGPS) {
                Project.setGPS(this, false);
            }
            Project.setBluetooth(false);
        } catch (Exception e) {
            e.getMessage();
        }


        PackageManager p = getPackageManager();
        ComponentName cN = new ComponentName(this, HomeActivity.class);
        // Enabled before activeHome, so a later HOME intent can resolve to HomeActivity.
        p.setComponentEnabledSetting(cN,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        activeHome();
    }

    private void activeHome() {

        boolean isDefault = false;

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Activities that handle a default HOME intent; only the first entry is used below.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);



        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);
        String myPackageName = getPackageName();

        List<ComponentName> activities = new ArrayList<ComponentName>();
        // Fills activities with the components recorded as preferred for the HOME filter; the null
        // package name queries all packages.
        packageManager.getPreferredActivities(filters, activities, null);




        String packageName1 = "";

        // The test reads only list.get(0), so every pass of the outer loop repeats it. Example: a
        // first resolved home in package x.home and a preferred component in x.home give isDefault
        // true and packageName1 x.home. A preferred component from this package never counts.
        if(list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {



                if (activities.size() > 0) {
                    for (ComponentName activity :activities) {
                        if (list.get(0).activityInfo.packageName.equals(activity.getPackageName()) && !myPackageName.equals(activity.getPackageName())) {
                            isDefault = true;
                            packageName1 = activity.getPackageName();
                        }

                    }
                }
            }
        }


        // With no other default, Yes fires the HOME intent so the system can resolve it, now with
        // HomeActivity enabled, and finishes.
        if (!isDefault) {


            Prompt p = new Prompt(this, R.layout.prompt_default);
            IPrompt iPrompt = new IPrompt() {

                @Override
                public void startYes() {
                    Intent selector = new Intent(Intent.ACTION_MAIN);
                    selector.addCategory(Intent.CATEGORY_HOME);
                    startActivity(selector);
                    finish();
                }

                @Override
                public void startNo() {

                }
            };
            p.show(iPrompt, getString(R.string.app_name), getString(R.string.active_ultra));
        }
        else {

            final String packageName = packageName1;



                Prompt p = new Prompt(this, R.layout.prompt_default);
                IPrompt iPrompt = new IPrompt() {

                    @Override
                    public void startYes() {
                        // Opens the system details screen of the package holding the default,
                        // where that default can be cleared; coming back lands in
                        // onActivityResult.
                        Intent selector = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                        startActivityForResult(selector, 0);

                    }

                    @Override
                    public void startNo() {

                    }
                };
                p.show(iPrompt, getString(R.string.app_name), getString(R.string.deactive_default_app));
        }
    }

    /**
     * Runs for any result, whatever its code, and offers the HOME intent again.
     */
    @Override
    protected void onActivityResult(final int requestCode, int arg1, Intent arg2) {
        super.onActivityResult(requestCode, arg1, arg2);


        Prompt p = new Prompt(this, R.layout.prompt_default);
        IPrompt iPrompt = new IPrompt() {

            @Override
            public void startYes() {

                Intent selector = new Intent(Intent.ACTION_MAIN);
                selector.addCategory(Intent.CATEGORY_HOME);
                startActivity(selector);
                finish();
            }

            @Override
            public void startNo() {

            }
        };
        p.show(iPrompt, getString(R.string.app_name), getString(R.string.active_ultra));
    }
}
