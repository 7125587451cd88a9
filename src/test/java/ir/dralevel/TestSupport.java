/*
 * Static helpers shared by the Robolectric tests: they fetch the latest dialog and toast, drive
 * the main looper, and set device and purchase state. until is where main-looper work and
 * background threads meet, and buyPro builds on setDeviceId and until.
 */
package ir.dralevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.logic.R;
import ir.dralevel.ultrapowersave.free.PayActivity;
import ir.dralevel.ultrapowersave.logic.Project;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payline.PaylineServer;

public class TestSupport {
    /**
     * Both setDeviceId and buyPro use this, so the device reports the same id the server marks as
     * bought.
     */
    public static final String DEVICE_ID = "358240051111110";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Device state: the phone's id, which the pro check reads. */
    public static void setDeviceId() {
        shadowOf(context().getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // A failed assertion ends the wait after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs tasks already posted to the main thread, such as results a worker posts
            // back, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives worker threads time between polls.
            Thread.sleep(10);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Answers the latest prompt with yes or no. */
    public static void answer(boolean yes) {
        // Ids come from ir.dralevel.logic.R, so a prompt layout must use btnOK and btnCancel;
        // idling afterwards runs the work the click posts.
        latestDialog().findViewById(yes ? R.id.btnOK : R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest ToastEx toast. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Expects the toast's custom view to hold a TextView with id txt.
        return ((TextView) toast.getView().findViewById(R.id.txt)).getText().toString();
    }

    /** Buys the pro version the way a user does: the payment server says this device has bought. */
    public static void buyPro(PaylineServer server) throws Exception {
        setDeviceId();
        server.addProduct(Project.getProductKey(context()), "Pro", "5000", "All features");
        server.markPurchased(Project.getProductKey(context()), DEVICE_ID);
        Robolectric.buildActivity(PayActivity.class).setup();
        // Done once isPro holds any non-empty string.
        until(() -> !new PreferenceManager(context()).get("isPro", "").isEmpty());
    }
}
