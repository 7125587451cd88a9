/*
 * Static helpers that act on two download tables through their content providers: url rows and
 * parts rows are linked by a shared id column, so each delete removes matching rows from both
 * providers. Pausing only rewrites the url rows' status column. The remaining two helpers format a
 * file name and a timestamp.
 */
package ir.dralevel.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownUtils {

    /**
     * The int id is concatenated straight into the selection, so no quoting is needed; the same
     * text is reused to remove every parts row carrying that url id.
     */
    public static void deleteLink(Context context, int id) {
        String where = "id" + " =  " + id;
        context.getContentResolver().delete(UrlsContentProvider.getCONTENT_URI(context), where, null);
        where = "id" + " =  " + id;
        context.getContentResolver().delete(PartsContentProvider.getCONTENT_URI(context), where, null);
    }

    public static void pauseLink(Context context, int id) {
        ContentValues value = new ContentValues();
        // The enum ordinal is what gets stored, so reordering Download_Status would change the
        // meaning of values already in the database.
        value.put("status", DownloadService.Download_Status.PAUSE.ordinal());
        String where = "id" + " =  " + id;
        context.getContentResolver().update(UrlsContentProvider.getCONTENT_URI(context), value, where, null);
    }

    public static void pauseAllLink(Context context) {
        ContentValues value = new ContentValues();
        value.put("status", DownloadService.Download_Status.PAUSE.ordinal());
        // A null selection and null arguments are handed to the url provider.
        context.getContentResolver().update(UrlsContentProvider.getCONTENT_URI(context), value, null, null);
    }

    public static void deleteCompleteLink(Context context) {

        String where = "status" + " = " + DownloadService.Download_Status.COMPLETE.ordinal();
        // The ids are read before the url rows are deleted below, because once those rows are gone
        // the matching parts rows could no longer be found by status.
        Cursor info = context.getContentResolver().query(UrlsContentProvider.getCONTENT_URI(context), new String[]{"id"}, where, null, null);

        // builds an SQL list of the completed ids, e.g. "( 1,2)"
        String ids_del = "(-1)";
        // With no completed rows the list stays "(-1)", so the parts delete still gets a valid
        // "in" clause.
        if (info.moveToFirst()) {
            ids_del = "( ";
            int c = 1;
            do {
                ids_del += info.getInt(0);
                // c counts the rows visited; when it equals the row count the list is closed with
                // ")" instead of a comma, so two rows with ids 4 and 9 yield "( 4,9)".
                if (c != info.getCount())
                    ids_del += ",";
                else
                    ids_del += ")";

                c++;
            } while (info.moveToNext());
        }
        info.close();

        where = "status" + "  = " + DownloadService.Download_Status.COMPLETE.ordinal();
        context.getContentResolver().delete(UrlsContentProvider.getCONTENT_URI(context), where, null);

        where = "id" + " in  " + ids_del;
        context.getContentResolver().delete(PartsContentProvider.getCONTENT_URI(context), where, null);

    }

    public static void deleteAllLink(Context context) {
        context.getContentResolver().delete(UrlsContentProvider.getCONTENT_URI(context), null, null);
        context.getContentResolver().delete(PartsContentProvider.getCONTENT_URI(context), null, null);

    }

    public static String getFileNameUrl(String fileName) {
        File file = new File(fileName);

        String absolutePath = file.getAbsolutePath();
        // Keeps only the text after the last separator of the absolute path, so "dir/a.zip" yields
        // "a.zip".
        String filePath = absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1);

        return filePath;
    }

    public static String getLocalDate() {
        // Pattern gives a four-digit year, month, day, an underscore, then 24-hour hour, minutes
        // and seconds, in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }
}
