/*
 * Runs AsyncTaskDialog tasks whose work callback runs off the main thread while a progress dialog
 * shows. A latch holds that work so the running dialog can be inspected, and until waits on the
 * main looper for each change.
 */
package ir.dralevel.common;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import ir.dralevel.logic.R;
import ir.dralevel.ultrapowersave.free.AboutActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskDialogTest {
    private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    /**
     * Counted down once to free a blocked worker; a test that blocks must release it so the worker
     * does not stay waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicReference<Bundle> result = new AtomicReference<>();
    private final AtomicReference<String> ran = new AtomicReference<>("");

    /**
     * Every task records "post" and its result Bundle on completion, and the tests wait on these.
     */
    private AsyncTaskDialog task(RunnableValue doRun, Runnable cancelRun) {
        RunnableValue postRun = bundle -> {
            ran.set("post");
            result.set((Bundle) bundle);
            return null;
        };
        return new AsyncTaskDialog(activity, (View) null, "Title", "Starting", AsyncTaskDialog.ProgressType.Horizontal,
                (View) null, false, null, doRun, postRun, cancelRun);
    }

    private RunnableValue waitForRelease() {
        return arg -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and a Bundle is still returned, so post runs as
                // usual.
                Thread.currentThread().interrupt();
            }
            return new Bundle();
        };
    }

    @Test
    public void publishAndTypeSwitchMoveTheRunningDialog() throws Exception {
        task(waitForRelease(), null).execute();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", text(dialog, R.id.txtTitle));
        assertEquals("Starting", text(dialog, R.id.txtMessage));
        ProgressBar horizontal = dialog.findViewById(R.id.pbHorizontal);
        ProgressBar circular = dialog.findViewById(R.id.pbCircular);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());

        // publish is addressed by the activity, not the task, and reaches the dialog as a
        // broadcast whose action ends in the activity's class name.
        AsyncTaskDialog.publish(activity, "Loading", 40);
        until(() -> horizontal.getProgress() == 40);
        assertEquals("Loading", text(dialog, R.id.txtMessage));

        AsyncTaskDialog.setProgressType(activity, AsyncTaskDialog.ProgressType.Circular);
        until(() -> circular.getVisibility() == View.VISIBLE);
        // The horizontal bar becomes INVISIBLE, not GONE, and the last message stays.
        assertEquals(View.INVISIBLE, horizontal.getVisibility());
        assertEquals("Loading", text(dialog, R.id.txtMessage));

        // Releasing the worker lets it return, which runs post and dismisses the dialog.
        release.countDown();
        until(() -> "post".equals(ran.get()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anErrorShowsAsAnErrorToast() throws Exception {
        // The thrown exception's message reaches post under ASYNC_BUNDLE_ERROR and is also shown
        // as a toast.
        task(arg -> {
            throw new IllegalStateException("disk full");
        }, null).execute();
        until(() -> result.get() != null);
        assertEquals("disk full", result.get().getString(AsyncTaskDialog.ASYNC_BUNDLE_ERROR));
        assertEquals("disk full", toastText());
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        AsyncTaskDialog task = task(waitForRelease(), () -> ran.set("cancel"));
        task.execute();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        // Cancelling completes within the click, so state, dialog and cancelRun can be checked
        // without waiting.
        assertTrue(task.isCancelled());
        assertFalse(dialog.isShowing());
        assertEquals("cancel", ran.get());
        // the progress receiver goes with the task
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(AsyncTaskDialog.DEFAULT_ASYNC_ACTION + AboutActivity.class.getName())));
        // Frees the worker that is still blocked after the cancel.
        release.countDown();
    }
}
