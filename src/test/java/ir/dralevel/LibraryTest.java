/*
 * Drives the shared dialog, toast, sharing, logging, folder and device helpers from an
 * AboutActivity host and checks them through views, shadow toasts and started intents. Several
 * tests show one dialog object twice to prove it can be reused. Two tests change preferences
 * between calls to prove the helpers reread them each time.
 */
package ir.dralevel;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.icu.util.ULocale;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.dralevel.common.Common;
import ir.dralevel.common.LogError;
import ir.dralevel.data.PreferenceManager;
import ir.dralevel.dialog.IPrompt;
import ir.dralevel.dialog.InputDialog;
import ir.dralevel.dialog.NewVersionTips;
import ir.dralevel.dialog.Prompt;
import ir.dralevel.dialog.ToastEx;
import ir.dralevel.io.DirectoryManager;
import ir.dralevel.io.SearchFilenameFilter;
import ir.dralevel.system.Device;
import ir.dralevel.ultrapowersave.free.AboutActivity;
import ir.dralevel.ultrapowersave.free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The library's calls, as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Robolectric resets preferences and shadows between tests, so values set in one test do not
     * reach another.
     */
    private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    private final PreferenceManager pm = new PreferenceManager(activity);

    @Test
    public void inputDialogHandsOnTheText() {
        AtomicReference<String> value = new AtomicReference<>();
        InputDialog input = new InputDialog(activity, R.layout.dialog_input);
        // The callback gets the result as an Object and reads the entered text from it, as a
        // Bundle, under "value".
        input.Show(b -> {
            value.set(((android.os.Bundle) b).getString("value"));
            return null;
        }, "Name", "Your name", "name", InputType.TYPE_CLASS_TEXT, "Ali");
        Dialog dialog = latestDialog();
        assertEquals("Name", text(dialog, R.id.txtTitle));
        assertEquals("Ali", text(dialog, R.id.txtInput));
        // Cancel closes the dialog without calling back, so value stays null.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(value.get());

        // the same dialog shown again
        input.Show(b -> {
            value.set(((android.os.Bundle) b).getString("value"));
            return null;
        }, "Name", "Your name", "name", InputType.TYPE_CLASS_TEXT, "Ali");
        ((EditText) latestDialog().findViewById(R.id.txtInput)).setText("Reza");
        // OK must pass on the field's current text, edited just above, not the initial one.
        latestDialog().findViewById(R.id.btnOK).performClick();
        assertEquals("Reza", value.get());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void newVersionTipsListsTheTips() {
        AtomicReference<Boolean> closed = new AtomicReference<>(false);
        NewVersionTips whatsNew = new NewVersionTips(activity, R.layout.dialog_tips);
        // This first showing is closed before the second, so the checks below see only the second
        // one's content.
        whatsNew.show(() -> { }, "1.0", "First");
        latestDialog().findViewById(R.id.btnOK).performClick();
        // the same dialog shown again
        whatsNew.show(() -> closed.set(true), "<b>2.0</b>", true, "Faster", "<i>Smaller</i>");
        Dialog dialog = latestDialog();
        // The title and the second tip were given with HTML tags, which the shown text has
        // stripped.
        assertEquals("2.0", text(dialog, R.id.txtTitle));
        ListView tips = dialog.findViewById(R.id.lstTips);
        // Two tips give two rows, row 1 being the second tip.
        assertEquals(2, tips.getAdapter().getCount());
        TextView row = (TextView) tips.getAdapter().getView(1, null, tips);
        assertEquals("Smaller", row.getText().toString());
        dialog.findViewById(R.id.btnOK).performClick();
        assertTrue(closed.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptTakesHtmlFromTheCallOrThePreference() {
        AtomicReference<String> answer = new AtomicReference<>();
        IPrompt prompt = new IPrompt() {
            public void startYes() {
                answer.set("yes");
            }

            public void startNo() {
                answer.set("no");
            }
        };
        Prompt ask = new Prompt(activity, R.layout.prompt_default);
        ask.show(prompt, "<b>Title</b>", "<i>Text</i>");
        // With the preference unset, the message keeps its tags as literal text.
        assertEquals("<i>Text</i>", text(latestDialog(), R.id.txtMessage));
        // answer clicks Cancel and idles the main looper, so startNo has already run.
        answer(false);
        assertEquals("no", answer.get());

        // the same prompt shown again
        pm.set(activity.getString(R.string.PREFNAME_PROMPT_IS_HTML), true);
        // Once the preference is on, the same prompt renders both title and text as HTML, leaving
        // only the inner words.
        ask.show(prompt, "<b>Title</b>", "<i>Text</i>");
        assertEquals("Title", text(latestDialog(), R.id.txtTitle));
        assertEquals("Text", text(latestDialog(), R.id.txtMessage));
        answer(true);
        assertEquals("yes", answer.get());
    }

    @Test
    public void toastsFollowTheirModeAndThePreferences() {
        // The null is cast to pick the constructor overload that takes a View.
        ToastEx toast = new ToastEx(activity, (android.view.View) null);
        toast.toast("Saved", ToastEx.ToastMode.OK);
        Toast shown = ShadowToast.getLatestToast();
        assertEquals("Saved", toastText());
        // With no toast preferences stored, the defaults are short duration, bottom gravity and a
        // y offset of 100.
        assertEquals(Toast.LENGTH_SHORT, shown.getDuration());
        assertEquals(Gravity.BOTTOM, shown.getGravity());
        assertEquals(100, shown.getYOffset());
        ImageView image = shown.getView().findViewById(R.id.img);
        // The mode picks the image, checked by the resource the drawable was created from.
        assertEquals(R.drawable.ok, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The same ToastEx follows these three preferences on its next call, so they are read for
        // each toast, not once.
        pm.set(activity.getString(R.string.PREF_TOAST_DURATION), Toast.LENGTH_LONG);
        pm.set(activity.getString(R.string.PREF_TOAST_GRAVITY), Gravity.TOP);
        pm.set(activity.getString(R.string.PREF_TOAST_GRAVITY_Y_OFFSET), 20);
        toast.toast("Careful", ToastEx.ToastMode.Warning);
        shown = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, shown.getDuration());
        assertEquals(Gravity.TOP, shown.getGravity());
        assertEquals(20, shown.getYOffset());
        image = shown.getView().findViewById(R.id.img);
        assertEquals(R.drawable.warning, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /**
     * Takes the next started intent, the plain one for a negative code or the one started for a
     * result otherwise, and checks it is a chooser wrapping a send with the shared subject.
     */
    private Intent shared(int requestCode) {
        Intent chooser = requestCode < 0 ? shadowOf(activity).getNextStartedActivity()
                : shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    @Test
    public void sharingOpensAChooser() throws Exception {
        Common.share(activity, "Subject", "Text", "Share");
        // share starts without a result, hence -1; 7 and 8 below are the request codes passed to
        // the video and image shares.
        assertEquals("text/plain", shared(-1).getType());
        Common.shareVideo(activity, "Subject", "Text", "Share", "sdcard/a.mp4", 7);
        Intent video = shared(7);
        assertEquals("video/*", video.getType());
        assertEquals("file:///sdcard/a.mp4", video.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // shareImage first writes the drawable to share_image.jpg in the files folder, then shares
        // that file with a wildcard type.
        Common.shareImage(activity, "Subject", "Text", "Share", R.drawable.ok, 8);
        File image = new File(activity.getFilesDir(), "share_image.jpg");
        assertTrue(image.length() > 0);
        Intent file = shared(8);
        assertEquals("*/*", file.getType());
        assertEquals(android.net.Uri.fromFile(image), file.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void errorsAreLoggedWithThePersianDate() throws Exception {
        // ICU's Persian calendar gives the expected date independently of the code under test; its
        // months count from 0, hence the +1.
        android.icu.util.Calendar persian = android.icu.util.Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        persian.setTimeInMillis(System.currentTimeMillis());
        String today = persian.get(android.icu.util.Calendar.YEAR) + "/" + (persian.get(android.icu.util.Calendar.MONTH) + 1)
                + "/" + persian.get(android.icu.util.Calendar.DAY_OF_MONTH);
        // The exception has a cause, so the line carries both messages.
        LogError.log(activity, new Exception("boom", new IllegalStateException("cause")));
        File log = new File(DirectoryManager.getDir(activity, DirectoryManager.ChildDir.Temp, DirectoryManager.ForcePath.Any),
                "error.txt");
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The whole file must match, so exactly one line is written: package with version, date,
        // two-digit time, message and cause, each followed by a tab.
        assertTrue(line, line.matches("ir\\.dralevel\\.ultrapowersave\\.free Version : 1\\.0\t" + today
                + "\t\\d\\d:\\d\\d:\\d\\d\tboom\tcause\t\n"));
    }

    @Test
    public void foldersFilterAndDevice() {
        // Asking for the SDCard path also creates the folder, as isDirectory confirms.
        String external = DirectoryManager.getDir(activity, DirectoryManager.ChildDir.Images, DirectoryManager.ForcePath.SDCard);
        assertTrue(external.endsWith("/DrAlevel/ir.dralevel.ultrapowersave.free/images/"));
        assertTrue(new File(external).isDirectory());
        // Folders come back with a trailing slash, so a file name can be appended directly.
        assertEquals(activity.getFilesDir().getPath() + "/",
                DirectoryManager.getDir(activity, DirectoryManager.ChildDir.Files, DirectoryManager.ForcePath.Internal));
        // Extensions match ignoring case, and a null folder argument is accepted.
        SearchFilenameFilter filter = new SearchFilenameFilter(".jpg", ".png");
        assertTrue(filter.accept(null, "PHOTO.JPG"));
        assertFalse(filter.accept(null, "photo.gif"));
        assertEquals("1.0", Device.getVersionName(activity));
        assertEquals(1, Device.getVersionCode(activity));
        assertEquals(Build.VERSION.SDK_INT, Device.getAPI());
    }
}
