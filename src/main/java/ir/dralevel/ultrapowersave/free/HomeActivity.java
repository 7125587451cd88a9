/*
 * Acts as a full-screen home screen: a grid of three fixed actions (Phone, SMS, Internet) and
 * three user-chosen app slots kept in the preferences app1..app3 and package1..package3. setViews
 * builds the whole screen and runs again after a slot is cleared and on every activity result.
 * Each run also snapshots the running processes and queues a handler pass 700 ms later that kills
 * them and shows free memory. Switching the toggle off leads through a rate or exit prompt to
 * deactiveHome, which clears this package's default choices, broadcasts to DeActiveReceiver and
 * finishes. onResume opens LockScreenActivity when both lock flags are set, and Back is ignored.
 */
package ir.dralevel.ultrapowersave.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.IPrompt;
import ir.dralevel.dialog.Prompt;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.ultrapowersave.libs.CommonLibrary;
import ir.dralevel.ultrapowersave.libs.ProcessDetailInfo;
import ir.dralevel.ultrapowersave.libs.Setting;
import ir.dralevel.ultrapowersave.lockscreen.LockScreenActivity;
import ir.dralevel.ultrapowersave.logic.C;
import ir.dralevel.ultrapowersave.logic.Project;
import ir.dralevel.ultrapowersave.logic.SimpleItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HomeActivity extends Activity {

    /**
     * Request code for SelectAppActivity; onActivityResult shows the upgrade prompt only for
     * results under this code, and only when Project.isPro is false.
     */
    private  static  final  int requestCodeSelectApp = 1001;
    private  static  final  int requestCodeOtherDefulatApp = 1002;
    GridView gridApp;
    ToggleButton tbState;
    private boolean isActiveShowcase = true;
    /**
     * Set in each setViews run and used by the handler both to kill processes and to read
     * available memory.
     */
    ActivityManager mActivityManager = null;
    private int tutorialCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViews();
    }

    /**
     * Left empty, so the default handling that would finish the activity never runs on Back.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        PreferenceManager pm = new PreferenceManager(this);
        boolean isLock = pm.get("isLock", false);
        boolean isLocked = pm.get("isLocked", false);

        // The lock screen opens only when both "isLock" and "isLocked" are true; its result comes
        // back under request code 1, not requestCodeSelectApp, so onActivityResult only rebuilds
        // the views.
        if (isLock && isLocked) {
            Intent intentChangePassword = new Intent(this, LockScreenActivity.class);
            intentChangePassword.putExtra("type", 3);
            startActivityForResult(intentChangePassword, 1);
        }
        super.onResume();
    }
    /**
     * Grid positions 3..5 are the app slots, so pos - 2 gives the slot number in the preference
     * keys; pos 4 maps to app2 and package2. The fixed items at 0..2 hold no slot, so a long press
     * there is left to act as a tap.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos,
                long id) {

            if (pos < 3)
                return false;
            final PreferenceManager pm = new PreferenceManager(HomeActivity.this);
            // A filled slot offers to clear it; an empty slot opens SelectAppActivity for that
            // slot number.
            if (!pm.get("app" + (pos - 2), "").equals("")) {
                Prompt p = new Prompt(HomeActivity.this, R.layout.prompt_default);
                IPrompt iPrompt = new IPrompt() {

                    @Override
                    public void startYes() {
                        // Both the label and package keys are emptied, and setViews rebuilds the
                        // grid so the slot shows the add icon again.
                        pm.set("app" + (pos - 2), "");
                        pm.set("package" + (pos - 2), "");
                        setViews();
                    }

                    @Override
                    public void startNo() {

                    }
                };
                p.show(iPrompt, getString(R.string.app_name), getString(R.string.delete_app));
            }
            else {

                Intent intent = new Intent(HomeActivity.this, SelectAppActivity.class);
                // The slot number 1..3 travels as the "pos" extra; the result returns to
                // onActivityResult under requestCodeSelectApp.
                intent.putExtra("pos", pos - 2);
                startActivityForResult(intent, requestCodeSelectApp);

            }
            return  true;

        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
                long arg3) {

            // Internal items carry a drawable resource id as a string in the icon field, while
            // External items carry a package name there.
            SimpleItem si = (SimpleItem) adapter.getAdapter().getItem(pos);

            if (si.getAppType() == C.AppType.Internal) {

                // The add-icon items of empty slots are Internal too, so their id reaches this
                // switch, matches no case, and a tap on them does nothing.
                int key = Integer.parseInt(si.getIcon());

                switch (key) {
                    case R.drawable.ic_internet:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
                        break;
                    case R.drawable.ic_phone :
                        Intent intentPhone = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"));
                        startActivity(intentPhone);
                        break;
                    case R.drawable.ic_sms :
                        Intent intentSMS = new Intent(Intent.ACTION_VIEW);
                        intentSMS.setData(Uri.parse("sms:"));
                        startActivity(intentSMS);
                        break;

                    default:
                        break;
                }
            }
            else {
                // getLaunchIntentForPackage returns null for a package with no launch activity, so
                // startActivity throws and the error toast shows.
                try {
                    Intent i = getPackageManager().getLaunchIntentForPackage(si.getIcon());
                    startActivity(i);
                }
                catch (Exception e)
                {
                    Project.toast(HomeActivity.this, getString(R.string.app_not_runable), ToastEx.ToastMode.Error);

                }
            }

        }
    };

    /**
     * Runs when the toggle is unchecked. Until "isRate" is true it asks for a rating, and either
     * answer deactivates the home screen. After that it asks to exit: Yes deactivates, and No
     * checks the toggle again, which fires the listener with true and so does nothing more.
     */
    private void comment() {
        boolean isRate = new PreferenceManager(this).get("isRate", false);

        if (!isRate) {

            Prompt p = new Prompt(this, R.layout.prompt_default);
            IPrompt iPrompt = new IPrompt() {

                @Override
                public void startYes() {

                    // Set before the store opens, so later switch-offs get the exit prompt instead
                    // of this one.
                    new PreferenceManager(HomeActivity.this).set("isRate", true);
                    Uri uri = Uri.parse("market://details?id=" +getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="  +getPackageName())));
                    }

                    deactiveHome();


                }

                @Override
                public void startNo() {
                    deactiveHome();

                }
            };
            p.show(iPrompt, getString(R.string.prompt_rate_title), getString(R.string.prompt_rate_message));

        } else {
            Prompt p = new Prompt(this, R.layout.prompt_default);
            IPrompt iPrompt = new IPrompt() {

                @Override
                public void startYes() {
                    deactiveHome();
                }

                @Override
                public void startNo() {
                    tbState.setChecked(true);

                }
            };
            p.show(iPrompt, getString(R.string.app_name), getString(R.string.exit_prompt));

        }
    }


    /**
     * Clears the default choices recorded for this package, so the system stops picking it by
     * default for intents such as HOME; an exception there is swallowed and the rest still runs.
     * The explicit broadcast then reaches DeActiveReceiver, which disables this activity's
     * component, and finish closes the screen.
     */
    private void deactiveHome() {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.clearPackagePreferredActivities(getPackageName());
        } catch(Exception e) {
            e.getMessage();
        }

        Intent intent = new Intent(this,DeActiveReceiver.class);
        sendBroadcast(intent);
        finish();
    }
    /**
     * Builds the whole screen from preferences. It runs in onCreate, after a slot is cleared and
     * on every activity result, and each run also snapshots running processes and queues another
     * kill pass.
     */
    private void setViews() {

        //FullScreen

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        PreferenceManager pm = new PreferenceManager(this);
        // Brightness comes from "screenBrightness", 0.4 when unset; window brightness runs from 0
        // to 1.
        layout.screenBrightness = pm.get("screenBrightness", 0.4f);
        getWindow().setAttributes(layout);


        setContentView(R.layout.activity_main);


        tbState = (ToggleButton) findViewById(R.id.tbState);
        tbState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only unchecking reacts, so the setChecked(true) in comment() raises no new
                // prompt.
                if (!isChecked) {

                    comment();
                }
            }
        });



        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // The process list is captured now but used by the handler 700 ms later.
        mDetailList = CommonLibrary.GetRunningProcess(this, mActivityManager);

        killAllTasks();


        // The order fixes grid positions: 0 Phone, 1 SMS, 2 Internet, then 3..5 for slots
        // app1..app3, which is why the long-press listener uses pos - 2.
        List<SimpleItem> list = new LinkedList<SimpleItem>();
        SimpleItem si = new SimpleItem(1, "Phone", C.AppType.Internal, String.valueOf(R.drawable.ic_phone)) ;
        list.add(si);

        SimpleItem si1 = new SimpleItem(2, "SMS", C.AppType.Internal, String.valueOf(R.drawable.ic_sms)) ;
        list.add(si1);

        SimpleItem si2 = new SimpleItem(3, "Internet", C.AppType.Internal, String.valueOf(R.drawable.ic_internet)) ;
        list.add(si2);


        String app1 = pm.get("app1", "");
        String app2 = pm.get("app2", "");
        String app3 = pm.get("app3", "");




        if (!app1.equals("")) {
            // A filled slot shows the stored label and keeps the package name in the icon field as
            // an External item, so a tap launches that package.
            SimpleItem si3 = new SimpleItem(4, app1, C.AppType.External, pm.get("package1", ""));
            list.add(si3);
        }
        else {
            // An unset slot shows the add icon with an empty label.
            SimpleItem si3 = new SimpleItem(4, "", C.AppType.Internal, String.valueOf(R.drawable.ic_add_grey600_24dp));
            list.add(si3);

        }

        if (!app2.equals("")) {
            SimpleItem si3 = new SimpleItem(5, app2, C.AppType.External, pm.get("package2", ""));
            list.add(si3);
        }
        else {
            SimpleItem si3 = new SimpleItem(5, "", C.AppType.Internal, String.valueOf(R.drawable.ic_add_grey600_24dp));
            list.add(si3);

        }

        if (!app3.equals("")) {
            SimpleItem si3 = new SimpleItem(6, app3, C.AppType.External, pm.get("package3", ""));
            list.add(si3);
        }
        else {
            SimpleItem si3 = new SimpleItem(6, "", C.AppType.Internal, String.valueOf(R.drawable.ic_add_grey600_24dp));
            list.add(si3);

        }


        gridApp = (GridView) findViewById(R.id.gridApp);
        gridApp.setAdapter(new ir.dralevel.ultrapowersave.logic.SimpleAdapter(this, list));
        gridApp.setOnItemClickListener(onItemClickListener);
        gridApp.setOnItemLongClickListener(onItemLongClickListener);
    }

    public class Pac {
        public String label;
        Drawable icon;
        String name;
    }
    /**
     * Running processes captured by setViews and read by the handler when it kills processes.
     */
    private ArrayList<ProcessDetailInfo> mDetailList;

    /**
     * Created once and reused; each setViews run queues one more message, so each rebuild leads to
     * one more kill pass.
     */
    private Handler mHandler;

    private void killAllTasks() {
        refreshMem();
    }
    @SuppressLint("HandlerLeak")
    private void refreshMem() {
        if (mHandler == null) {
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    try {
                        // Runs on the thread that created the handler, the UI thread here, so the
                        // TextView can be updated directly; any exception is printed and that pass
                        // ends.
                        CommonLibrary.KillProcess(HomeActivity.this, mDetailList, mActivityManager, true);
                        final String str = CommonLibrary
                                .MemoryToString(CommonLibrary
                                        .getAvaliableMemory(mActivityManager));
                        // Looked up when the message runs, so it finds the view in the content set
                        // by the latest setViews.
                        TextView txtFreeMemory = (TextView) findViewById(R.id.txtFreeMemory);

                        txtFreeMemory.setText(getString(R.string.free_memory) + " : "
                                + str + " " + Setting.getAutoKillInfo());
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            };
        }
        // Message 0 is handled 700 ms after this call; its what field is never read.
        mHandler.sendEmptyMessageDelayed(0, 700L);
    }


    @Override
    protected void onActivityResult(final int requestCode, int arg1, Intent arg2) {
        super.onActivityResult(requestCode, arg1, arg2);

        // Every result, including the lock screen's and cancelled ones, rebuilds the views. Only a
        // return from SelectAppActivity for a non-pro user also shows the upgrade prompt, and
        // exceptions from Project.isPro are swallowed.
        if (requestCodeSelectApp == requestCode) {

            try {
                if (!Project.isPro(this)) {
                    upGrade();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }


        setViews();

    }

    private void upGrade() {

        Prompt p = new Prompt(this, R.layout.prompt_default);
        IPrompt iPrompt = new IPrompt() {

            @Override
            public void startYes() {

                startActivity(new Intent(HomeActivity.this, PayActivity.class));

            }

            @Override
            public void startNo() {

            }
        };
        p.show(iPrompt, getString(R.string.app_name), getString(R.string.prompt_pro));

    }
    /**
     * Settings opens only when Project.isPro is true, and the upgrade prompt shows otherwise;
     * About always opens AboutActivity; other views are ignored.
     */
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.ibtnSettings:

                try {
                    if (!Project.isPro(this)) {
                        upGrade();
                    } else {
                        intent = new Intent(this, SettingsActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                break;

            case R.id.btnAboutUs:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }


}
