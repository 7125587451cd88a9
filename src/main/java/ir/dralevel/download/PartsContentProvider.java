/*
 * Exposes the SQLite "parts" table through content URIs whose authority is the app package name
 * plus ".partscontentprovider". onCreate fills the static URI matcher and projection map through
 * init, then opens a DBhelper. Every query, delete and update first matches the URI: the whole
 * table, a column filter of the form parts/<column>/<value>, or a numeric row parts/<n>.
 * Column-filter values are SQL-escaped and combined with AND with the caller's selection. Inserts
 * go only to the whole-table URI and return a row URI. Each change notifies observers of the
 * affected URI.
 */
package ir.dralevel.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * <b>Class</b>: ir.dralevel.download.PartsContentProvider<br>
 * <b>Description</b>: content provider for the parts of a url<br>
 **/
public class PartsContentProvider extends ContentProvider {

    /**
     * Created in onCreate; each operation asks it for a fresh readable or writable database
     * handle.
     */
    private DBhelper dbHelper;

    /* fields */
    public static final String ID = "id";
    /**
     * Column names of the parts table; each one also serves as the second path segment of a
     * column-filter URI and as a key of the projection map.
     */
    public static final String PART = "part";
    public static final String START = "start";
    public static final String END = "end";
    public static final String DWONLOADED = "dwonloaded";
    public static final String STATUS = "status";

    /* URI match codes */
    private static final int PARTS = 1;
    /**
     * These codes are the values URL_MATCHER returns; UriMatcher.NO_MATCH is -1, so no valid match
     * collides with 1 to 8.
     */
    private static final int PARTS_ID = 2;
    private static final int PARTS_PART = 3;
    private static final int PARTS_START = 4;
    private static final int PARTS_END = 5;
    private static final int PARTS_DWONLOADED = 6;
    private static final int PARTS_STATUS = 7;
    private static final int PARTS_ROW = 8;

    /**
     * URL match
     */
    private static UriMatcher URL_MATCHER;

    /**
     * Holds a projection map for parts table.
     */
    private static HashMap<String, String> PARTS_PROJECTION_MAP;

    /* table name */
    private static final String TABLE_NAME = "parts";

    /**
     * Default sort order
     */
    public static final String DEFAULT_SORT_ORDER = PART + " ASC";

    /**
     * create authority
     *
     * @param context
     * @return authority
     */
    private static String getAUTHORITY(Context context) {
        // The patterns in init are registered with this same call, so URIs built here line up with
        // them; with package "com.example" the authority is "com.example.partscontentprovider".
        return context.getPackageName() + ".partscontentprovider";
    }

    /*
     * content Urls
     */
    public static Uri getCONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME);
    }

    public static Uri getID_FIELD_CONTENT_URI(Context context) {
        // These column URIs stop at the column name; a value segment must be appended, as in
        // .../parts/id/5, to reach the three-segment patterns in init.
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + ID);
    }

    public static Uri getPART_FIELD_CONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + PART);
    }

    public static Uri getSTART_FIELD_CONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + START);
    }

    public static Uri getEND_FIELD_CONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + END);
    }

    public static Uri getDWONLOADED_FIELD_CONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + DWONLOADED);
    }

    public static Uri getSTATUS_FIELD_CONTENT_URI(Context context) {
        return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/" + STATUS);
    }


    @Override
    public boolean onCreate() {
        // init runs before the helper is built and replaces the static matcher and map each time a
        // provider instance is created.
        init(getContext());
        dbHelper = new DBhelper(getContext(), true);

        // A constructor call never yields null, so this reports success whenever DBhelper's
        // constructor returns.
        return (dbHelper != null);
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
        SQLiteDatabase mDB = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        // For a URI such as parts/status/2, getPathSegments() is ["parts", "status", "2"], so
        // get(2) in the cases below is the filter value.
        switch (URL_MATCHER.match(url)) {
            case PARTS:
                qb.setTables(TABLE_NAME);
                // Only the whole-table case installs the projection map; the filtered cases pass
                // the projection to the builder without one.
                qb.setProjectionMap(PARTS_PROJECTION_MAP);
                break;

            case PARTS_ID:
                qb.setTables(TABLE_NAME);
                // sqlEscapeString wraps the value in single quotes and doubles any embedded quote,
                // so a value of 5 becomes '5' in the clause.
                qb.appendWhere("id=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_PART:
                qb.setTables(TABLE_NAME);
                qb.appendWhere("part=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_START:
                qb.setTables(TABLE_NAME);
                qb.appendWhere("start=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_END:
                qb.setTables(TABLE_NAME);
                qb.appendWhere("end=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_DWONLOADED:
                qb.setTables(TABLE_NAME);
                qb.appendWhere("dwonloaded=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_STATUS:
                qb.setTables(TABLE_NAME);
                qb.appendWhere("status=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
                break;

            case PARTS_ROW:
                qb.setTables(TABLE_NAME);
                // parseId reads the last path segment as a long, so parts/17 becomes rowid=17 with
                // no quoting.
                qb.appendWhere("rowid=" + ContentUris.parseId(url));
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // A null or empty sort falls back to "part ASC".
        if (TextUtils.isEmpty(sort))
            orderBy = DEFAULT_SORT_ORDER;
        else
            orderBy = sort;


        // The builder combines the appendWhere clause and the caller's selection with AND, so
        // selectionArgs bind only to placeholders in the caller's selection.
        Cursor c = qb.query(mDB, projection, selection, selectionArgs, null, null, orderBy);

        // Lets the cursor's observers react when notifyChange fires for this URI, as insert,
        // delete and update do.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
    }

    @Override
    public String getType(Uri url) {
        switch (URL_MATCHER.match(url)) {
            case PARTS:
                // The whole-table URI reports the directory type; every other matched URI returns
                // the item type below.
                return "vnd.android.cursor.dir/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_ID:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_PART:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_START:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_END:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_DWONLOADED:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_STATUS:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            case PARTS_ROW:
                return "vnd.android.cursor.item/vnd.seven.sky.download." + TABLE_NAME;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        SQLiteDatabase mDB = dbHelper.getWritableDatabase();

        long rowID;
        ContentValues values;

        // The insert works on a copy, and a null argument becomes an empty set of values.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();


        switch (URL_MATCHER.match(url)) {
            case PARTS:
                // ID is passed as the null-column hack, so an empty ContentValues still inserts a
                // row, with only id explicitly set to NULL.
                rowID = mDB.insert(TABLE_NAME, ID, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // SQLiteDatabase.insert returns -1 on failure; on success the returned parts/<rowid> URI
        // is the form matched as PARTS_ROW, and observers of that row URI are notified.
        if (rowID > 0) {
            Uri uri = ContentUris.withAppendedId(getCONTENT_URI(getContext()), rowID);
            getContext().getContentResolver().notifyChange(uri, null);

            return uri;
        }

        // Reached when the insert returned no positive row id.
        throw new SQLException("Failed to insert row into " + url);
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase mDB = dbHelper.getWritableDatabase();

        String segment;

        switch (URL_MATCHER.match(url)) {
            case PARTS:
                count = mDB.delete(TABLE_NAME, where, whereArgs);
                break;

            case PARTS_ID:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                // The escaped value forms the main condition and any caller selection is appended
                // in parentheses; parts/id/3 with where "status=?" gives "id='3' AND (status=?)".
                count = mDB.delete(TABLE_NAME, "id" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_PART:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.delete(TABLE_NAME, "part" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_START:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.delete(TABLE_NAME, "start" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_END:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.delete(TABLE_NAME, "end" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_DWONLOADED:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.delete(TABLE_NAME, "dwonloaded" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_STATUS:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.delete(TABLE_NAME, "status" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_ROW:
                // No escaping is applied here because parseId has already turned the segment into
                // a long.
                count = mDB.delete(TABLE_NAME, "rowid" + "=" + ContentUris.parseId(url) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;


            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Observers of the request URI are notified after the switch, even when no row was
        // removed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase mDB = dbHelper.getWritableDatabase();

        String segment;

        switch (URL_MATCHER.match(url)) {
            case PARTS:
                // The caller's selection is used unchanged; a null selection updates every row of
                // the table.
                count = mDB.update(TABLE_NAME, values, where, whereArgs);
                break;

            case PARTS_ID:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                // Builds the same combined condition as delete, so parts/id/3 with where
                // "status=?" updates rows matching "id='3' AND (status=?)".
                count = mDB.update(TABLE_NAME, values, "id" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_PART:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.update(TABLE_NAME, values, "part" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_START:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.update(TABLE_NAME, values, "start" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_END:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.update(TABLE_NAME, values, "end" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_DWONLOADED:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.update(TABLE_NAME, values, "dwonloaded" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_STATUS:
                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
                count = mDB.update(TABLE_NAME, values, "status" + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case PARTS_ROW:
                // Like the delete case, the row id comes from parseId and is used unquoted.
                count = mDB.update(TABLE_NAME, values, "rowid" + "=" + ContentUris.parseId(url) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Notifies observers of the request URI whatever the count.
        getContext().getContentResolver().notifyChange(url, null);

        return count;
    }

    /**
     * Sets up the URI matcher and the projection map of the parts table.
     *
     * @param context the context used to build the authority
     */
    private static void init(Context context) {
        // A new matcher is built on every call, so the static fields always reflect the package of
        // the most recent context passed in.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase(), PARTS);

        // "*" matches any single segment, so each column pattern takes exactly one value segment;
        // these three-segment patterns cannot overlap the two-segment parts/# row pattern.
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + ID + "/*", PARTS_ID);
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + PART + "/*", PARTS_PART);
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + START + "/*", PARTS_START);

        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + END + "/*", PARTS_END);
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + DWONLOADED + "/*", PARTS_DWONLOADED);
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/" + STATUS + "/*", PARTS_STATUS);
        // The row URI that insert returns, e.g. parts/17 for row 17.
        URL_MATCHER.addURI(getAUTHORITY(context), TABLE_NAME.toLowerCase() + "/#", PARTS_ROW);


        // Each column maps to itself, so names projected through the whole-table query reach
        // SQLite unchanged.
        PARTS_PROJECTION_MAP = new HashMap<>();
        PARTS_PROJECTION_MAP.put(ID, ID);
        PARTS_PROJECTION_MAP.put(PART, PART);
        PARTS_PROJECTION_MAP.put(START, START);
        PARTS_PROJECTION_MAP.put(END, END);
        PARTS_PROJECTION_MAP.put(DWONLOADED, DWONLOADED);
        PARTS_PROJECTION_MAP.put(STATUS, STATUS);
    }
}
