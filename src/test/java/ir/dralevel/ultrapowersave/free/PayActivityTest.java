/*
 * Checks PayActivity against a local PaylineServer bound to port 80. setUp registers the app's
 * product and sets the device id, and tearDown stops the server so the next setUp can bind the
 * port again. Each test sets the server's purchases or paid transactions first, then opens the
 * activity, optionally with a gateway-return Intent. It waits for the loading dialog to close and
 * only then reads the screen, since what is shown depends on the server's reply. Pro status is
 * read through Project.isPro, and HomeActivity's settings button shows how an unpaid user is kept
 * out.
 */
package ir.dralevel.ultrapowersave.free;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.logic.Project;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payline.PaylineServer;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    /**
     * Built over the test context; the gate test reads back from it what the email and phone
     * fields stored under "Email" and "TellNumber".
     */
    private final PreferenceManager pm = new PreferenceManager(context());
    private PaylineServer server;

    @Before
    public void setUp() throws Exception {
        // Port 80 is fixed, so a server left running would make the next HttpServer.create fail
        // with a bind error; tearDown must always stop it.
        server = new PaylineServer(80);
        // Title, price and description feed the screen text checked below, e.g. "Pro" and "5000"
        // become "Pro : 5000  Toman", with two spaces before Toman.
        server.addProduct(Project.getProductKey(context()), "Pro", "5000", "All features");
        // DEVICE_ID is what the tests pass as UserId, both to markPurchased and in the expected
        // gateway URL, so it must match the id the activity sends.
        setDeviceId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, failing the test rather than
     * returning a value.
     */
    private static String shown(PayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null intent gives a plain launch; setup() runs create, start and resume before the dialog
     * wait.
     */
    private static PayActivity open(Intent intent) throws InterruptedException {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // Assertions after this see the state the activity reached once the server answered.
        until(() -> !latestDialog().isShowing());
        return activity;
    }

    @Test
    public void productShownAndAnUnpaidUserStaysOut() throws Exception {
        PayActivity activity = open(null);
        // The title combines ProductTitle and ProductPrice of the product added in setUp.
        assertEquals("Pro : 5000  Toman", shown(activity, R.id.txtTitle));
        assertEquals("All features", shown(activity, R.id.txtDescription));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnZarinGate).getVisibility());
        // Nothing was marked purchased, so the IsPurchase answer is "False".
        assertFalse(Project.isPro(context()));

        // For a user who is not pro, the settings button shows the prompt_pro dialog and starts no
        // activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ibtnSettings).performClick();
        assertEquals(home.getString(R.string.prompt_pro), text(latestDialog(), R.id.txtMessage));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aUserWhoHasBoughtBecomesPro() throws Exception {
        // The server keys purchases as productKey + "/" + userId, so both parts must equal what
        // the activity sends.
        server.markPurchased(Project.getProductKey(context()), DEVICE_ID);
        PayActivity activity = open(null);
        assertEquals(activity.getString(R.string.pro_version), shown(activity, R.id.txtTitle));
        // Once bought, both payment buttons are hidden, not just one.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnZarinGate).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnMobileGate).getVisibility());
        assertTrue(Project.isPro(context()));
    }

    @Test
    public void theGateGetsTheTypedEmailAndPhone() throws Exception {
        PayActivity activity = open(null);
        ((TextView) activity.findViewById(R.id.txtemail)).setText("ali@example.com");
        ((TextView) activity.findViewById(R.id.txtPhone)).setText("0912 345");
        // Setting the text alone, with no button press, is enough for the values to be saved.
        assertEquals("ali@example.com", pm.get("Email", ""));
        assertEquals("0912 345", pm.get("TellNumber", ""));

        // The click opens the gateway in a browser through an ACTION_VIEW intent and does not call
        // the server.
        activity.findViewById(R.id.btnZarinGate).performClick();
        Intent gate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gate.getAction());
        // Values are URL-encoded: "@" becomes %40 and the space in the phone number becomes %20.
        assertEquals("http://payline.example/ver1/request.aspx?PackageName=ir.dralevel.ultrapowersave.free"
                + "&ProductKey=ir.dralevel.ultrapowersave.free.googleplay&UserId=" + DEVICE_ID
                + "&index=2&Email=ali%40example.com&TellNumber=0912%20345&GateWay=0", gate.getDataString());
    }

    @Test
    public void theGatewayReturnChecksTheTransaction() throws Exception {
        // The custom scheme must resolve to PayActivity through the manifest, or the gateway's
        // return would not reach it.
        Intent unpaid = new Intent(Intent.ACTION_VIEW, Uri.parse("ir.dralevel.ultrapowersave.free://pay?trans_id=41"));
        assertEquals(PayActivity.class.getName(),
                context().getPackageManager().resolveActivity(unpaid, 0).activityInfo.name);
        // Transaction 41 was never marked paid, so CheckTransaction answers "False" and the
        // unsuccessful screen shows.
        PayActivity activity = open(unpaid);
        assertEquals(activity.getString(R.string.unsuccess_purchase), shown(activity, R.id.txtTitle));
        assertEquals("The payment was not completed. Transaction: 41", shown(activity, R.id.txtDescription));
        assertFalse(Project.isPro(context()));

        // Only 42 is marked paid; the second open must then show success and make the user pro.
        server.markTransactionPaid(42);
        activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("ir.dralevel.ultrapowersave.free://pay?trans_id=42")));
        assertEquals(activity.getString(R.string.success_purchase), shown(activity, R.id.txtTitle));
        assertEquals("Thank you. Transaction: 42", shown(activity, R.id.txtDescription));
        assertTrue(Project.isPro(context()));
    }

    @Test
    public void noNetworkOrNoServerIsReported() throws Exception {
        // With the server stopped the connection is refused, and this is reported with the same
        // no-internet toast.
        server.stop();
        open(null);
        assertEquals(context().getString(R.string.error_nointernet), toastText());

        // A new server is bound so that tearDown has one to stop; with no active network, the
        // second toast comes from the missing network rather than from a refused connection.
        server = new PaylineServer(80);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(null);
        // Two toasts in total shows that each open produced exactly one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(context().getString(R.string.error_nointernet), toastText());
    }
}
