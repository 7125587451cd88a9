/*
 * Wraps one open SQLite database handle and builds it in one of two ways: by joining asset parts
 * into a database file and opening it (createFromAssets, then joinFiles, then openFromFile), or by
 * opening an existing file directly. The query helpers run raw SQL and read the first column or
 * the first row, closing their cursors before they return. Backup and restore copy the database
 * file inside a progress-dialog task and close the handle first, so the helper is closed
 * afterwards. Callers can run a batch of statements in one transaction or drive begin,
 * mark-successful and end themselves in that order.
 */
package ir.dralevel.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import ir.dralevel.common.AsyncTaskDialog;
import ir.dralevel.common.LogError;
import ir.dralevel.common.RunnableValue;
import ir.dralevel.io.DirectoryManager;
import ir.dralevel.io.IOUtils;
import ir.dralevel.logic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class DBHelper {

    /**
     * Every method goes through this handle. Once close, delete, backup or restore has run it
     * stays closed, because the field is final and a new helper can only come from the static
     * factory methods.
     */
    private final SQLiteDatabase db;

    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    /**
     * Removes a database file by path without opening it. A missing file is ignored and the result
     * of the delete is not checked.
     */
    public static void deleteDatabase(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    public void delete() {
        // The path is read before closing, because getPath asks the open handle for it.
        String name = getPath();
        db.close();

        File f = new File(name);
        if (f.exists()) {
            f.delete();
        }
    }

    public String getPath() {
        return db.getPath();
    }

    /**
     * The same string is used both as the quoted file path and as the schema alias, so it must
     * also be a valid SQL identifier. For example, "extra" gives ATTACH DATABASE 'extra' AS extra.
     */
    public void attachDataBase(Context context, String dbname) {
        String sql = "ATTACH DATABASE '" + dbname + "' AS " + dbname.toString();
        db.execSQL(sql);
    }

    public void detachDataBase(Context context, String dbname) {
        // Detaches by alias, which is the same name that attachDataBase used.
        String sql = "DETACH DATABASE " + dbname + ";";
        db.execSQL(sql);
    }

    /**
     * The target path is the Databases directory (on the SD card when extarnlPath is true,
     * internal otherwise) plus databaseName. The file is built from the assets only if it does not
     * exist yet, and an existing file is opened as is. Assets are joined in list order, so a
     * database stored as several asset parts is rebuilt byte for byte.
     */
    public static DBHelper createFromAssets(Context context, String databaseName, int dbVersion, boolean extarnlPath,
                                            List<String> assets) throws Exception {
        String dest_path;

        if (extarnlPath) {
            dest_path = DirectoryManager.getDir(context, DirectoryManager.ChildDir.Databases,
                    DirectoryManager.ForcePath.SDCard) + databaseName;
        } else {
            dest_path = DirectoryManager.getDir(context, DirectoryManager.ChildDir.Databases,
                    DirectoryManager.ForcePath.Internal) + databaseName;
        }

        File destinationFile = new File(dest_path);

        if (!destinationFile.exists()) {
            // The parent directories are created first because the output stream in joinFiles
            // cannot create a file inside a missing folder.
            File path = new File(destinationFile.getParent());

            if (!path.exists()) {
                path.mkdirs();
            }

            AssetManager assMan = context.getAssets();
            List<InputStream> inStreams = new LinkedList<InputStream>();

            // All assets are opened before anything is written, so a missing asset throws here and
            // no database file is created. On any failure the assets opened so far are closed and
            // a partly written file is removed, so it is never opened as a database later.
            try {
                for (String file_name : assets) {
                    inStreams.add(assMan.open(file_name));
                }

                DBHelper.joinFiles(context, dest_path, inStreams);
            } catch (Exception ex) {
                for (InputStream in : inStreams) {
                    in.close();
                }
                destinationFile.delete();
                throw ex;
            }
        }

        // This line is reached both after a fresh build and when the file already existed.
        return DBHelper.openFromFile(dest_path);
    }

    public static DBHelper createFromAssets(Context context, String databaseName, int dbVersion, boolean extarnlPath,
                                            String... assets) throws Exception {
        return createFromAssets(context, databaseName, dbVersion, extarnlPath, Arrays.asList(assets));
    }

    /**
     * Opens read-write with no cursor factory. The resulting helper owns the handle, and its close
     * or delete ends it.
     */
    public static DBHelper openFromFile(String dest_path) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dest_path, null, SQLiteDatabase.OPEN_READWRITE);
        return new DBHelper(db);
    }

    private DBHelper(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * All commands share one transaction. If any of them throws, setTransactionSuccessful is
     * skipped, so endTransaction rolls back every command that already ran, and the exception
     * reaches the caller. An empty list begins and commits an empty transaction.
     */
    public void batchExecSQL(List<String> commands) throws Exception {
        try {
            db.beginTransaction();

            for (String sql : commands) {
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    public void batchExecSQL(String... commands) throws Exception {
        batchExecSQL(Arrays.asList(commands));
    }

    /**
     * These three methods expose the manual transaction pattern. Changes are kept only if
     * setTransactionSuccessful is called before endTransaction, and endTransaction must run even
     * on failure.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void close() {
        db.close();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void execSQL(String cmdScoop) {
        db.execSQL(cmdScoop);
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * The destination is opened in append mode, so each source is written after the previous one
     * in list order. Each source is read to its end and closed once it has been written; if one
     * fails, the destination and all sources are closed.
     */
    public static void joinFiles(Context context, String destinationFile, List<InputStream> sourceFiles)
            throws Exception {
        File ofile = new File(destinationFile);
        // Because the file is opened in append mode, an existing destination would keep its old
        // bytes in front. createFromAssets calls this only when the file is absent.
        FileOutputStream fos = new FileOutputStream(ofile, true);

        try {
            for (InputStream fis : sourceFiles) {
                IOUtils.copy(fis, fos);
                fos.flush();
                fis.close();
            }
        } finally {
            fos.close();
            // The second pass closes sources that the loop never reached after a failed copy.
            // Sources that were already closed are closed once more.
            for (InputStream fis : sourceFiles) {
                fis.close();
            }
        }
    }

    /**
     * Returns the first column of the first row as a string. It returns null both when there are
     * no rows and when the query throws. The cursor is closed in every case.
     */
    public String executeScalar(String scoop) {
        Cursor c = null;
        String result = null;

        try {
            c = db.rawQuery(scoop, null);

            if (c.moveToFirst()) {
                result = c.getString(0);
            }
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor select(String scoop) {
        return db.rawQuery(scoop, null);
    }

    public List<String> getStringList(String cmdScoop) {
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(getStringArray(cmdScoop));
    }

    /**
     * The array is sized to the row count, with one element per row taken from the first column. A
     * query with no rows and a query that throws both yield an empty array.
     */
    public String[] getStringArray(String cmdScoop) {
        Cursor c = null;
        String[] result;

        try {
            c = select(cmdScoop);
            result = new String[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    result[i++] = c.getString(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            result = new String[0];
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns every column of the first row as strings. It returns null when there are no rows and
     * an empty array when the query throws, so callers must handle both.
     */
    public String[] getOnRecord(String cmdScoop) {
        String[] result = null;
        Cursor c = null;

        try {
            c = select(cmdScoop);

            if (c.moveToFirst()) {
                result = new String[c.getColumnCount()];
                for (int i = 0; i < c.getColumnCount(); i++) {
                    result[i] = c.getString(i);
                }

            }
        } catch (Exception ex) {
            result = new String[0];
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Runs inside the dialog task. The database is closed before copying so the file is not held
     * open, which leaves this helper closed afterwards. Errors are logged and shown as an error
     * toast.
     */
    public void backup(final Context context, final String destPath, int dialogLayoutResId, int toastLayoutResId) {
        RunnableValue doRun = new RunnableValue() {
            @Override
            public Bundle run(Object val) {
                try {
                    // The path is taken before close, since getPath reads it from the open handle.
                    String srcPath = DBHelper.this.getPath();
                    DBHelper.this.close();
                    IOUtils.copyFile(srcPath, destPath);
                } catch (Exception ex) {
                    LogError.log(context, ex);
                    Bundle error = new Bundle();
                    error.putString(AsyncTaskDialog.ASYNC_BUNDLE_ERROR, ex.getMessage());
                    return error;
                }
                // A null return means the copy finished without an exception, while a failure
                // returns a bundle holding the message under the error key.
                return null;
            }
        };

        AsyncTaskDialog task = new AsyncTaskDialog(context, dialogLayoutResId,
                context.getString(R.string.string_wait),
                context.getString(R.string.message_backing_up),
                AsyncTaskDialog.ProgressType.Circular, toastLayoutResId, false, null, doRun, null,
                null);
        task.execute();
    }

    /**
     * The default target is the Temp directory on the SD card plus the database file name. The
     * one-argument restore reads from that same place, so the two methods pair up.
     */
    public void backup(final Context context, int dialogLayoutResId, int toastLayoutResId) {
        File f = new File(getPath());
        String destPath = DirectoryManager.getDir(context, DirectoryManager.ChildDir.Temp,
                DirectoryManager.ForcePath.SDCard) + f.getName();
        backup(context, destPath, dialogLayoutResId, toastLayoutResId);
    }

    /**
     * The database file is restored from the Temp copy that the default backup wrote.
     */
    public void restore(final Context context, int dialogLayoutResId, int toastLayoutResId) {
        final String destPath = getPath();

        File f = new File(destPath);
        final String srcPath = DirectoryManager.getDir(context, DirectoryManager.ChildDir.Temp,
                DirectoryManager.ForcePath.SDCard) + f.getName();
        restore(context, srcPath, dialogLayoutResId, toastLayoutResId);
    }

    /**
     * Closes the handle and then overwrites the database file with the source. This helper stays
     * closed, so the restored data is only seen through a new helper from openFromFile.
     */
    public void restore(final Context context, final String srcPath, int dialogLayoutResId, int toastLayoutResId) {
        RunnableValue doRun = new RunnableValue() {
            @Override
            public Bundle run(Object val) {
                try {
                    String destPath = DBHelper.this.getPath();
                    DBHelper.this.close();
                    IOUtils.copyFile(srcPath, destPath);
                } catch (Exception ex) {
                    LogError.log(context, ex);
                    Bundle error = new Bundle();
                    error.putString(AsyncTaskDialog.ASYNC_BUNDLE_ERROR, ex.getMessage());
                    return error;
                }
                return null;
            }
        };

        AsyncTaskDialog task = new AsyncTaskDialog(context, dialogLayoutResId,
                context.getString(R.string.string_wait),
                context.getString(R.string.message_restoring),
                AsyncTaskDialog.ProgressType.Circular, toastLayoutResId, false, null, doRun, null,
                null);
        task.execute();
    }
}
