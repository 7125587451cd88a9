/*
 * Drives the launcher and home screens through Robolectric. It covers LauncherActivity's startup,
 * which turns radios off, clears another default home and enables HomeActivity, and the home
 * grid's taps and long presses, backed by the app and package preferences. It also covers leaving
 * home through the state toggle with its rate and exit prompts, the pro gate on settings, the
 * about screen, the lock screen on resume, the signal view and the GPS broadcast. Each test seeds
 * preferences or package-manager shadows, starts an activity and acts on it. It then checks the
 * next started Intent, the latest dialog answered through TestSupport, toasts and HomeActivity's
 * enabled state. Grid positions 0 to 2 hold fixed targets; from position 3 on they map to slots 1,
 * 2 and so on.
 */
package ir.dralevel.ultrapowersave.free;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.lockscreen.LockScreenActivity;
import ir.dralevel.ultrapowersave.logic.SimpleItem;
import ir.dralevel.ultrapowersave.view.SignalOperatorImage;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import payline.PaylineServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final PreferenceManager pm = new PreferenceManager(context());
    private final PackageManager packageManager = context().getPackageManager();
    /**
     * HomeActivity's component: the launcher enables it, and leaving home disables it again.
     */
    private final ComponentName home = new ComponentName(context(), HomeActivity.class);

    private HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static View cell(HomeActivity activity, int pos) {
        GridView grid = activity.findViewById(R.id.gridApp);
        return grid.getChildAt(pos);
    }

    private static void click(HomeActivity activity, int pos) {
        GridView grid = activity.findViewById(R.id.gridApp);
        // Runs the grid's item-click listener as a tap would, with the adapter's id for that
        // position.
        grid.performItemClick(cell(activity, pos), pos, grid.getItemIdAtPosition(pos));
    }

    /** A finger pressed on the slot, held past the long-press timeout and lifted. */
    private static void longPress(HomeActivity activity, int pos) {
        GridView grid = activity.findViewById(R.id.gridApp);
        View cell = cell(activity, pos);
        // The centre of the cell in the grid's coordinates, where both events land.
        float x = (cell.getLeft() + cell.getRight()) / 2f, y = (cell.getTop() + cell.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past twice the timeout lets the pending long-press callback
        // run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchTurnsRadiosOffAndEnablesHome() {
        // With GPS recorded as on, the launcher opens location settings. It also turns Bluetooth
        // off, enables home and shows the activation prompt.
        pm.set("IsEnableGPS", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        packageManager.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(home));
        assertEquals(launcher.getString(R.string.active_ultra), text(latestDialog(), R.id.txtMessage));
    }

    @Test
    public void anotherDefaultHomeIsClearedFirst() {
        // Another package is made to resolve the home intent and is set as the preferred home, so
        // the launcher first asks to clear it.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other.launcher";
        other.activityInfo.name = "com.other.launcher.Home";
        shadowOf(packageManager).addResolveInfoForIntent(homeIntent, other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        packageManager.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName("com.other.launcher", "com.other.launcher.Home"));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(launcher.getString(R.string.deactive_default_app), text(latestDialog(), R.id.txtMessage));
        answer(true);
        Intent details = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.other.launcher", details.getDataString());

        // A cancelled result from the details screen leads on to the usual activation prompt.
        shadowOf(launcher).receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals(launcher.getString(R.string.active_ultra), text(latestDialog(), R.id.txtMessage));
    }

    @Test
    public void gridOpensItsTargets() {
        // Slot 1 holds a package with no launcher activity here, and slot 2 holds one that
        // resolves to an Inbox activity.
        pm.set("app1", "Game");
        pm.set("package1", "com.example.game");
        pm.set("app2", "Mail");
        pm.set("package2", "com.example.mail");
        Intent mailLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Inbox";
        shadowOf(packageManager).addResolveInfoForIntent(mailLauncher, mail);
        HomeActivity activity = startHome();

        click(activity, 0);
        Intent phone = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, phone.getAction());
        assertEquals("tel:", phone.getDataString());
        click(activity, 1);
        assertEquals("sms:", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, 2);
        assertEquals("http://www.google.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // slot 1 holds a package that has no launcher activity here
        assertEquals("Game", ((SimpleItem) ((GridView) activity.findViewById(R.id.gridApp)).getItemAtPosition(3)).getAppName());
        click(activity, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The app_not_runable toast is the only one this test shows.
        assertEquals(activity.getString(R.string.app_not_runable), toastText());
        click(activity, 4);
        assertEquals("com.example.mail.Inbox", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the empty slot 3 shows the add icon, and a tap on it does nothing
        Drawable add = ((ImageView) cell(activity, 5).findViewById(R.id.imgAppIcon)).getDrawable();
        assertEquals(R.drawable.ic_add_grey600_24dp, shadowOf(add).getCreatedFromResId());
        click(activity, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressClearsAFilledSlotAndFillsAnEmptyOne() {
        pm.set("app1", "Game");
        pm.set("package1", "com.example.game");
        HomeActivity activity = startHome();

        // Position 3 is slot 1. A long press asks to delete, a no keeps the slot, and a yes clears
        // both its name and its package.
        longPress(activity, 3);
        assertEquals(activity.getString(R.string.delete_app), text(latestDialog(), R.id.txtMessage));
        // only the prompt: the slot's app is not launched and no error toast shows
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        answer(false);
        assertEquals("Game", pm.get("app1", ""));
        longPress(activity, 3);
        answer(true);
        assertEquals("", pm.get("app1", ""));
        assertEquals("", pm.get("package1", ""));
        GridView grid = activity.findViewById(R.id.gridApp);
        assertEquals("", ((SimpleItem) grid.getItemAtPosition(3)).getAppName());

        // grid position 4 is slot 2
        longPress(activity, 4);
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectAppActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(2, select.getIntExtra("pos", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        // Phone holds no slot: held, it opens as on a tap
        longPress(activity, 0);
        assertEquals("tel:", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void leavingHomeAsksToRateFirst() {
        HomeActivity activity = startHome();
        ((ToggleButton) activity.findViewById(R.id.tbState)).setChecked(false);
        assertEquals(activity.getString(R.string.prompt_rate_message), text(latestDialog(), R.id.txtMessage));
        answer(true);

        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(pm.get("isRate", false));
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(home));

        // after rating: the exit prompt, whose no keeps home mode on
        activity = startHome();
        ToggleButton state = activity.findViewById(R.id.tbState);
        state.setChecked(false);
        assertEquals(activity.getString(R.string.exit_prompt), text(latestDialog(), R.id.txtMessage));
        answer(false);
        // Answering no turns the toggle back on and keeps the activity open.
        assertTrue(state.isChecked());
        assertFalse(activity.isFinishing());
        state.setChecked(false);
        answer(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateRefusedStillLeavesHome() {
        HomeActivity activity = startHome();
        ((ToggleButton) activity.findViewById(R.id.tbState)).setChecked(false);
        answer(false);
        assertFalse(pm.get("isRate", false));
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(home));
    }

    @Test
    public void settingsNeedThePro() throws Exception {
        setDeviceId();
        HomeActivity activity = startHome();
        activity.findViewById(R.id.ibtnSettings).performClick();
        assertEquals(activity.getString(R.string.prompt_pro), text(latestDialog(), R.id.txtMessage));
        answer(true);
        assertEquals(PayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PaylineServer server = new PaylineServer(80);
        try {
            // The server is stopped in finally so its port is freed even when the purchase fails.
            buyPro(server);
        } finally {
            server.stop();
        }
        activity.findViewById(R.id.ibtnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameVersionAndCompany() {
        HomeActivity activity = startHome();
        activity.findViewById(R.id.btnAboutUs).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // Reads every child of txtVersion's parent in order as text; a child that is not a
        // TextView would fail the cast.
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.txtVersion).getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++)
            shown.append(((android.widget.TextView) root.getChildAt(i)).getText()).append('|');
        assertEquals("Ultra Power Save|Version 1.0|DrAlevel|dralevel.ir|info@dralevel.ir|", shown.toString());
    }

    @Test
    public void lockedHomeOpensTheLockScreenOnResume() {
        // isLock alone opens nothing; with isLocked also set, resuming home starts the lock screen
        // with type 3.
        pm.set("isLock", true);
        HomeActivity activity = startHome();
        assertNull(shadowOf(activity).getNextStartedActivity());
        pm.set("isLocked", true);
        activity = startHome();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(3, lock.getIntExtra("type", 0));
    }

    @Test
    public void signalViewShowsTheReportedStrength() {
        HomeActivity activity = startHome();
        SignalOperatorImage view = (SignalOperatorImage) ((ViewGroup) activity.findViewById(R.id.tbState).getParent()).getChildAt(0);
        // rssi -89 dBm is 12 asu
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
        // Idling delivers the new signal strength to the view's listener before its image is read.
        shadowOf(Looper.getMainLooper()).idle();
        Drawable image = ((ImageView) view.getChildAt(0)).getDrawable();
        assertEquals(R.drawable.stat_sys_r_signal_1_cdma, shadowOf(image).getCreatedFromResId());
    }

    @Test
    public void gpsReceiverRecordsTheState() {
        // Each GPS change broadcast stores its enabled extra as IsEnableGPS once the main looper
        // delivers it.
        context().sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.get("IsEnableGPS", false));
        context().sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pm.get("IsEnableGPS", true));
    }
}
