/*
 * Drives LockScreenActivity through its types in one sequence, each step relying on the password
 * left by the one before. Type 0 sets 1234 and locks, 3 unlocks with it, 2 changes it to 5678, and
 * 1 removes the lock. A wrong password keeps the activity open, shows the wrong_password toast and
 * leaves the preferences unchanged.
 */
package ir.dralevel.ultrapowersave.lockscreen;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final PreferenceManager pm = new PreferenceManager(context());

    /** Opens the lock screen with the type, types the passwords and presses OK. */
    private static LockScreenActivity submit(int type, String password, String newPassword) {
        // The activity reads its mode from the "type" extra.
        Intent intent = new Intent(context(), LockScreenActivity.class).putExtra("type", type);
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.txtNewPassword)).setText(newPassword);
        activity.findViewById(R.id.btnOK).performClick();
        return activity;
    }

    private static void assertDone(LockScreenActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static void assertRefused(LockScreenActivity activity) {
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.wrong_password), toastText());
    }

    @Test
    public void lockUnlockAndChangeThePassword() {
        // Type 0 ignores the empty current password, stores the new one and sets both "isLock" and
        // "isLocked".
        assertDone(submit(0, "", "1234"));
        assertTrue(pm.get("isLock", false));
        assertTrue(pm.get("isLocked", false));

        assertRefused(submit(3, "0000", ""));
        assertTrue(pm.get("isLocked", false));
        assertDone(submit(3, "1234", ""));
        // The default is true, so reading false proves that false was stored.
        assertFalse(pm.get("isLocked", true));

        assertRefused(submit(2, "0000", "9999"));
        assertDone(submit(2, "1234", "5678"));
        // The old password 1234 is refused once it has been changed.
        assertRefused(submit(1, "1234", ""));
        assertTrue(pm.get("isLock", false));
        assertDone(submit(1, "5678", ""));
        assertFalse(pm.get("isLock", true));
    }
}
