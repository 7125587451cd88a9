/*
 * Walks the app's start path in one test. The device gets 512 MB of free memory and one other
 * running process. LauncherActivity's prompt is answered yes, and the HOME intent it starts is
 * resolved to HomeActivity and used to launch it. After 700 ms of looper time, the test checks the
 * grid labels and the free-memory line, and that the other app's process was ended.
 */
package ir.dralevel.ultrapowersave.free;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import ir.dralevel.ultrapowersave.logic.SimpleItem;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android creates LauncherActivity; its prompt is answered yes and the HOME intent it
 * sends is followed to the home screen. What each screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherToHome() {
        // Device state: 512 MB free and one other app running.
        ActivityManager am = context().getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 * 1024 * 1024 bytes, shown on the home screen as 512 MB.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        // This name has no colon, so the whole name is the package expected to be ended.
        other.processName = "com.example.game";
        shadowOf(am).setProcesses(Collections.singletonList(other));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog prompt = latestDialog();
        System.out.println("Launcher prompt: " + text(prompt, R.id.txtTitle) + " / " + text(prompt, R.id.txtMessage));
        assertEquals(launcher.getString(R.string.active_ultra), text(prompt, R.id.txtMessage));
        answer(true);
        // Answering yes makes the launcher finish and start the HOME intent.
        assertTrue(launcher.isFinishing());

        Intent home = shadowOf(launcher).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest sends HOME to
        // HomeActivity, not just that an intent was started.
        ResolveInfo target = launcher.getPackageManager().resolveActivity(home, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Delayed work on the home screen must run before the free-memory text and the ended
        // process can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        GridView grid = activity.findViewById(R.id.gridApp);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.append('[').append(((SimpleItem) grid.getAdapter().getItem(i)).getAppName()).append(']');
        String freeMemory = ((TextView) activity.findViewById(R.id.txtFreeMemory)).getText().toString();
        System.out.println("Home grid: " + labels);
        System.out.println("Home: " + freeMemory);
        // Three named slots followed by three slots with empty names, six items in all.
        assertEquals("[Phone][SMS][Internet][][][]", labels.toString());
        // "(1 closed)" counts the single process set above.
        assertEquals("Free memory : 512 MB (1 closed)", freeMemory);
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }
}
