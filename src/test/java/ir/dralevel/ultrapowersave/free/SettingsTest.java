/*
 * Tests SettingsActivity, with buyPro run against a PaylineServer on port 80 before each test and
 * the server stopped after it. Each toggle button keeps its state in its view tag, "1" or "0", and
 * also fades to an alpha of 1.0 when on or 0.35 when off. assertShown checks both, reading the
 * final alpha by running the button's animation to its end. Radio toggling is checked against
 * Robolectric shadows of Wi-Fi, Bluetooth and telephony, and against a proxy that records the
 * mobile-data call. Other tests cover brightness that outlasts the activity, memory clearing, and
 * the "type" extra each lock button sends to LockScreenActivity.
 */
package ir.dralevel.ultrapowersave.free;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.lockscreen.LockScreenActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payline.PaylineServer;

/** SettingsActivity is started directly by a user who has bought the pro version. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final PreferenceManager pm = new PreferenceManager(context());
    private PaylineServer server;

    /** The hidden method a phone's connectivity service has, as the proxy below answers it. */
    public interface MobileDataSwitch {
        /**
         * The proxy's handler matches on this name alone and records the boolean argument; every
         * other method of the proxy returns null.
         */
        void setMobileDataEnabled(boolean enabled);
    }

    @Before
    public void buyThePro() throws Exception {
        server = new PaylineServer(80);
        // Runs before every test, because the settings screen is checked as a pro user sees it.
        buyPro(server);
    }

    @After
    public void stopServer() {
        // Frees port 80 for the next test's server.
        server.stop();
    }

    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The alpha a button's fade ends at. */
    private static float alpha(SettingsActivity activity, int id) {
        // This is the animation last set on the view; a button that was never animated would give
        // null here.
        Animation fade = activity.findViewById(id).getAnimation();
        // Fixing the start at 0 and sampling at getDuration() places the fade at its end, whatever
        // the clock reads.
        fade.setStartTime(0);
        Transformation t = new Transformation();
        fade.getTransformation(fade.getDuration(), t);
        return t.getAlpha();
    }

    private static void assertShown(SettingsActivity activity, int id, boolean on) {
        // The tag holds the strings "1" and "0", not a Boolean.
        assertEquals(on ? "1" : "0", activity.findViewById(id).getTag());
        assertEquals(on ? 1.0f : 0.35f, alpha(activity, id), 0.001f);
    }

    @Test
    public void radioButtonsSwitchTheirRadios() throws Exception {
        WifiManager wifi = context().getSystemService(WifiManager.class);
        // Wi-Fi and Bluetooth states are set before start(), so the buttons show them from the
        // first draw.
        wifi.setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsActivity activity = start();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);
        AtomicReference<Object> mobileData = new AtomicReference<>();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Field service = ConnectivityManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        // The hidden mService field of ConnectivityManager is replaced by reflection, so the
        // mobile-data call reaches the proxy instead of the real service.
        service.set(connectivity, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Class.forName("android.net.IConnectivityManager"), MobileDataSwitch.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("setMobileDataEnabled"))
                        mobileData.set(args[0]);
                    return null;
                }));

        assertShown(activity, R.id.btnWIFI, false);
        assertShown(activity, R.id.btnBluetooth, true);
        assertShown(activity, R.id.btnMobileData, false);
        assertShown(activity, R.id.btnGPS, false);

        activity.findViewById(R.id.btnWIFI).performClick();
        assertTrue(wifi.isWifiEnabled());
        // no broadcast has told the button: the next tap switches Wi-Fi off again
        activity.findViewById(R.id.btnWIFI).performClick();
        assertFalse(wifi.isWifiEnabled());
        activity.findViewById(R.id.btnBluetooth).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Mobile data starts disconnected, so the tap asks to enable it and the proxy records
        // true.
        activity.findViewById(R.id.btnMobileData).performClick();
        assertEquals(true, mobileData.get());
        // GPS is not switched directly; the tap only opens the location settings screen.
        activity.findViewById(R.id.btnGPS).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void brightnessIsAppliedAndKept() {
        SettingsActivity activity = start();
        // With no saved brightness, the bar starts at 40.
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.sbLight)).getProgress());
        ((SeekBar) activity.findViewById(R.id.sbLight)).setProgress(70);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.7f, pm.get("screenBrightness", 0f), 0.001f);
        // A new HomeActivity applies the saved value to its own window, so the brightness outlasts
        // the settings screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0.7f, home.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void clearMemoryEndsBackgroundProcesses() {
        ActivityManager am = context().getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        // The ":player" suffix shows that only the part before the colon is used as the package
        // that gets ended.
        other.processName = "com.example.music:player";
        shadowOf(am).setProcesses(Collections.singletonList(other));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 300 * 1024 * 1024 bytes, which the toast reports as 300 MB.
        memory.availMem = 300L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);

        SettingsActivity activity = start();
        activity.findViewById(R.id.btnClearMemory).performClick();
        // Advancing the main looper 700 ms runs work the click posted with a delay; without it
        // neither assertion below holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("com.example.music", shadowOf(am).getBackgroundPackage());
        // The expected text has no space between "memory" and the number.
        assertEquals("Free memory300 MB", toastText());
    }

    private static int lockType(SettingsActivity activity, int button) {
        View view = activity.findViewById(button);
        // A disabled button would accept the click but start nothing, so the test checks that it
        // is enabled first.
        assertTrue(view.isEnabled());
        view.performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        // The -1 default makes a missing "type" extra fail the comparison instead of reading as 0.
        return lock.getIntExtra("type", -1);
    }

    @Test
    public void lockButtonsOpenTheLockScreen() {
        SettingsActivity activity = start();
        // With "isLock" unset, only Enable works, and it sends type 0.
        assertFalse(activity.findViewById(R.id.btnDisable).isEnabled());
        assertFalse(activity.findViewById(R.id.btnChangePassword).isEnabled());
        assertEquals(0, lockType(activity, R.id.btnEnable));

        // Set before a new start(), because the buttons' enabled states are decided when the
        // activity is created.
        pm.set("isLock", true);
        activity = start();
        assertFalse(activity.findViewById(R.id.btnEnable).isEnabled());
        assertEquals(1, lockType(activity, R.id.btnDisable));
        assertEquals(2, lockType(activity, R.id.btnChangePassword));
    }
}
