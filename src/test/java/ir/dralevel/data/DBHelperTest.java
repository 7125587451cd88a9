/*
 * Each test copies an asset database into a fresh file in the app's databases folder and then
 * drives DBHelper as a caller would. The tests cover queries, batches, joining streams into a
 * file, attaching a second file, and a backup and restore that run behind a progress dialog.
 */
package ir.dralevel.data;

import static ir.dralevel.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import ir.dralevel.ultrapowersave.free.AboutActivity;
import ir.dralevel.ultrapowersave.free.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

    private DBHelper fromAssets(String name) throws Exception {
        // Each test passes its own file name, so no database carries rows over from another test.
        return DBHelper.createFromAssets(activity, name, 1, false, "idm.db");
    }

    @Test
    public void aDatabaseFromTheAssetsAnswersQueries() throws Exception {
        DBHelper db = fromAssets("copy.db");
        assertEquals(new File(activity.getFilesDir().getParent(), "databases/copy.db").getPath(), db.getPath());
        db.batchExecSQL("insert into urls (id, url) values (1, 'a')", "insert into urls (id, url) values (2, 'b')");
        assertEquals("2", db.executeScalar("select count(*) from urls"));
        assertEquals(Arrays.asList("a", "b"), db.getStringList("select url from urls order by id"));
        assertArrayEquals(new String[] { "2", "b" }, db.getOnRecord("select id, url from urls where id = 2"));

        // Empty and failing queries differ: executeScalar gives null for both and getStringArray
        // an empty array for both, but getOnRecord gives null for no row and an empty array for an
        // SQL error.
        assertNull(db.executeScalar("select url from urls where id = 9"));
        assertNull(db.executeScalar("select nothing from nowhere"));
        assertEquals(0, db.getStringArray("select url from urls where id = 9").length);
        assertEquals(0, db.getStringArray("select nothing from nowhere").length);
        assertNull(db.getOnRecord("select url from urls where id = 9"));
        assertEquals(0, db.getOnRecord("select nothing from nowhere").length);
    }

    @Test
    public void aFailingBatchIsRolledBack() throws Exception {
        DBHelper db = fromAssets("batch.db");
        try {
            // The second statement names a missing table, so the batch fails and the first insert
            // is undone.
            db.batchExecSQL("insert into urls (id) values (1)", "insert into nowhere values (2)");
            fail();
        } catch (Exception expected) {
            // executeScalar returns counts as text.
            assertEquals("0", db.executeScalar("select count(*) from urls"));
        }
    }

    @Test
    public void partsJoinInOrder() throws Exception {
        File joined = new File(activity.getFilesDir(), "joined");
        // a stream that has only part of its bytes available at once
        InputStream first = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
                new ByteArrayInputStream("c".getBytes()));
        InputStream second = new ByteArrayInputStream("de".getBytes());
        // SequenceInputStream yields one underlying stream's bytes per read, so the join must read
        // first to its end or "c" is lost; streams go in list order into one file.
        DBHelper.joinFiles(activity, joined.getPath(), Arrays.asList(first, second));
        assertEquals("abcde", new String(Files.readAllBytes(joined.toPath())));

        // a read that fails: the streams not yet joined are closed too
        AtomicBoolean closed = new AtomicBoolean();
        // Only read() is overridden; the inherited bulk read calls it, so any read of this stream
        // throws.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("disk error");
            }
        };
        InputStream last = new ByteArrayInputStream("f".getBytes()) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        try {
            // The IOException reaches the caller, and last is closed even though it was never
            // read.
            DBHelper.joinFiles(activity, joined.getPath(), Arrays.asList(failing, last));
            fail();
        } catch (IOException expected) {
            assertTrue(closed.get());
        }
    }

    @Test
    public void attachAndDetach() throws Exception {
        DBHelper db = fromAssets("main.db");
        // the name is both the file, found from the working folder, and the schema
        File attached = new File("attached");
        try {
            // The file is created up front so attach finds an existing database; the finally block
            // removes it again.
            android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(attached, null).close();
            db.attachDataBase(activity, "attached");
            // A table made under the schema name lives in the attached file.
            db.execSQL("create table attached.notes (text)");
            assertEquals("notes", db.executeScalar("select name from attached.sqlite_master where type = 'table' and name = 'notes'"));
            db.detachDataBase(activity, "attached");
            // After detaching, the schema no longer resolves, and the failing query gives null.
            assertNull(db.executeScalar("select count(*) from attached.sqlite_master"));
        } finally {
            attached.delete();
        }
    }

    @Test
    public void backupAndRestoreRoundTrip() throws Exception {
        DBHelper db = fromAssets("round.db");
        String path = db.getPath();
        db.execSQL("insert into urls (id, url) values (1, 'kept')");
        // backup runs behind a progress dialog built from the given layouts, so the test waits for
        // that dialog to close.
        db.backup(activity, R.layout.progress_dialog_default, R.layout.toast_layout_default);
        until(() -> !latestDialog().isShowing());
        // Backup leaves the database closed, so a new helper is opened on the same path.
        assertFalse(db.getSQLiteDatabase().isOpen());

        db = DBHelper.openFromFile(path);
        db.execSQL("delete from urls");
        // The deleted row is back after restore, so restore replaced the file's content with the
        // backup.
        db.restore(activity, R.layout.progress_dialog_default, R.layout.toast_layout_default);
        until(() -> !latestDialog().isShowing());
        assertEquals("kept", DBHelper.openFromFile(path).executeScalar("select url from urls"));
    }
}
