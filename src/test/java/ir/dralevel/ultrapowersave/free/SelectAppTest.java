/*
 * Tests SelectAppActivity, which lists the installed packages and lets a long press pick one for a
 * slot of HomeActivity's grid. Before each test, installGame adds "com.example.game", with a
 * label, a version and a red icon, to Robolectric's package manager. listed waits until the list
 * has an adapter, which is filled while a progress dialog counts the packages; position finds a
 * package's row by name. The second test takes its request intent from Home's grid. It shows that
 * a user who is not pro cannot store a pick, then buys pro through PaylineServer and repeats the
 * same pick.
 */
package ir.dralevel.ultrapowersave.free;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.dralevel.data.PreferenceManager;
import ir.dralevel.ultrapowersave.logic.AppItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import payline.PaylineServer;

@RunWith(RobolectricTestRunner.class)
public class SelectAppTest {
    private final PreferenceManager pm = new PreferenceManager(context());

    @Before
    public void installGame() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "2.1";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // nonLocalizedLabel gives the app its name "Game" without a string resource.
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context().getPackageManager()).installPackage(game);
        // Without this icon, the row's ImageView would have no drawable to carry the color filter
        // checked below.
        shadowOf(context().getPackageManager()).setUnbadgedApplicationIcon(game.packageName, new ColorDrawable(Color.RED));
        setDeviceId();
    }

    private static ListView listed(SelectAppActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lstApps);
        // The adapter is only set once the listing is done, so reading the list any earlier would
        // find it empty or null.
        until(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * A linear search by package name, because row order depends on the package manager; a missing
     * package fails the test with its name.
     */
    private static int position(ListView list, String packageName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AppItem) list.getAdapter().getItem(i)).getPackageName().equals(packageName))
                return i;
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void listsTheInstalledAppsWhileCounting() throws Exception {
        SelectAppActivity activity = Robolectric.buildActivity(SelectAppActivity.class).setup().get();
        // Taken right after setup, while loading runs, so that the progress dialog is held and not
        // a later dialog.
        Dialog progress = latestDialog();
        ListView list = listed(activity);

        // The count covers every installed package, including this app and the added game, and the
        // list shows them all.
        int count = activity.getPackageManager().getInstalledPackages(0).size();
        assertEquals(count, list.getAdapter().getCount());
        View row = list.getAdapter().getView(position(list, "com.example.game"), null, list);
        assertEquals("Game", ((TextView) row.findViewById(R.id.txtAppName)).getText().toString());
        assertEquals("2.1", ((TextView) row.findViewById(R.id.txtVersion)).getText().toString());
        // Only checks that some color filter was set on the icon, not which one.
        assertNotNull(((ImageView) row.findViewById(R.id.imgAppIcon)).getDrawable().getColorFilter());
        // The last update shows count - 1, not count: with 5 packages the message reads "4 / 5"
        // and the bar 4 * 100 / 5 = 80, by integer division.
        assertEquals((count - 1) + " / " + count, text(progress, R.id.txtMessage));
        assertEquals((count - 1) * 100 / count, ((ProgressBar) progress.findViewById(R.id.pbHorizontal)).getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anAppIsStoredForTheProOnly() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        android.widget.GridView grid = home.findViewById(R.id.gridApp);
        // A long press on grid position 4 makes Home start SelectAppActivity; the intent it starts
        // is reused as the request for both picks.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(4), 4, 4);
        Intent request = shadowOf(home).getNextStartedActivity();

        SelectAppActivity activity = Robolectric.buildActivity(SelectAppActivity.class, request).setup().get();
        ListView list = listed(activity);
        int pos = position(list, "com.example.game");
        // A null view is passed, so the listener must work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity finishes with RESULT_OK, yet "package2" stays empty: a pick by a user who
        // is not pro is not stored.
        assertEquals("", pm.get("package2", ""));
        // Passing the result back to Home is what raises the prompt_pro dialog.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.prompt_pro), text(latestDialog(), R.id.txtMessage));

        PaylineServer server = new PaylineServer(80);
        try {
            buyPro(server);
        } finally {
            server.stop();
        }
        // The same request and position are reused, since the installed packages have not changed.
        activity = Robolectric.buildActivity(SelectAppActivity.class, request).setup().get();
        list = listed(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        // Now that the user is pro, the pick is stored under "package2" and "app2".
        assertEquals("com.example.game", pm.get("package2", ""));
        assertEquals("Game", pm.get("app2", ""));
    }
}
