/*
 * Exposes the single SQLite table "urls" through an Android content provider, so download records
 * can be read, inserted, changed and removed by URI. A static UriMatcher and projection map are
 * built in onCreate from the app's package name, and they route each request: the bare table URI
 * addresses all rows, urls/<column>/<value> selects rows whose column equals the value, and
 * urls/<number> selects one rowid. query, update and delete turn the match into a WHERE filter
 * joined with the caller's own clause, while insert accepts only the table URI. Each successful
 * write calls notifyChange, so cursors registered by query can reload.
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

public class UrlsContentProvider extends ContentProvider{

	/**
	 * Column names of the urls table, used both as ContentValues keys and as the middle path
	 * segment of the field URIs built below.
	 */
	public static final String ID = 					"id";
	public static final String URL = 					"url";
	public static final String PATH = 					"path";
	public static final String LENGTH = 				"length";
	public static final String PARTS = 					"parts";
	public static final String PRIORITY = 				"priority";
	public static final String STATUS = 				"status";
	public static final String LASTMODIFIED = 			"lastmodified";
	public static final String RESUME = 				"resume";
	public static final String ADDDATE = 				"adddate";
	public static final String SLICETIME = 				"slicetime";
	public static final String SLICEDOWNLOAD = 			"slicedownload";
	public static final String ERROR_COUNT = 			"error_count";

	/**
	 * The table name, which is also, lower-cased, the first path segment of every URI this
	 * provider matches.
	 */
	private static final String TABLE_NAME = 			"urls";

	/**
	 * Applied by query whenever sortOrder is null or empty, so rows come back in ascending id.
	 */
	public static final String DEFAULT_SORT_ORDER = 	"id ASC";

    /**
     * Match codes from URL_MATCHER: URLS for the whole table, one code per column for
     * urls/<column>/<value>, and URLS_ROW for urls/<number>. An unmatched URI yields
     * UriMatcher.NO_MATCH, which every switch sends to its default case and an
     * IllegalArgumentException.
     */
    private static final int URLS =	1;
    private static final int URLS_ID =	2;
    private static final int URLS_URL =	3;
    private static final int URLS_PATH =	4;
    private static final int URLS_LENGTH =	5;
    private static final int URLS_PARTS =	6;
    private static final int URLS_PRIORITY =	7;
    private static final int URLS_STATUS =	8;
    private static final int URLS_LASTMODIFIED =	9;
    private static final int URLS_RESUME =	10;
    private static final int URLS_ADDDATE =	11;
    private static final int URLS_SLICETIME =	12;
    private static final int URLS_SLICEDOWNLOAD =	13;
    private static final int URLS_ERROR_COUNT =	14;
    private static final int URLS_ROW =	15;

    /**
     * Both are static, filled by init and shared by all instances. They stay null until onCreate
     * has run, and every request method reads URL_MATCHER first.
     */
    private static HashMap<String, String> URLS_PROJECTION_MAP;
    private static UriMatcher URL_MATCHER;

	/**
	 * Created in onCreate; supplies the readable database for query and the writable one for
	 * insert, update and delete.
	 */
	private DBhelper dbHelper;

	/**
	 * The authority follows the package name, e.g. package com.example gives
	 * com.example.urlscontentprovider, so every URI below is built per app from a Context.
	 */
	private static String getAUTHORITY(Context context) {
		return context.getPackageName() + ".urlscontentprovider";
	}

	public static Uri getCONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME);
	}

	/**
	 * Returns only .../urls/id, which has two path segments and so matches nothing by itself; the
	 * caller must append a value segment, e.g. .../urls/id/42, to reach URLS_ID. The other field
	 * getters below follow the same shape.
	 */
	public static Uri getID_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/id");
	}

	public static Uri getURL_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/url");
	}

	public static Uri getPATH_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/path");
	}

	public static Uri getLENGTH_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/length");
	}

	public static Uri getPARTS_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/parts");
	}

	public static Uri getPRIORITY_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/priority");
	}

	public static Uri getSTATUS_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/status");
	}

	public static Uri getLASTMODIFIED_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/lastmodified");
	}

	public static Uri getRESUME_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/resume");
	}

	public static Uri getADDDATE_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/adddate");
	}

	public static Uri getSLICETIME_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/slicetime");
	}

	public static Uri getSLICEDOWNLOAD_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/slicedownload");
	}

	public static Uri getERROR_COUNT_FIELD_CONTENT_URI(Context context) {
		return Uri.parse("content://" + getAUTHORITY(context) + "/" + TABLE_NAME.toLowerCase() + "/error_count");
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// Rebuilds the static matcher and projection map with this context's package name; the
		// request methods depend on them.
		init(getContext());

		this.dbHelper = new DBhelper(getContext(), true);

		// True whenever the constructor returns, since new never yields null; a failure inside the
		// constructor propagates as an exception instead.
		return this.dbHelper != null;

	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String where, String[] whereArgs,
			String sortOrder) {

		SQLiteDatabase mDB = this.dbHelper.getReadableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Each case names the table; the field and row cases also add a fixed filter, which
        // SQLiteQueryBuilder ANDs with the caller's where clause.
        switch (URL_MATCHER.match(url)) {
	        case URLS:
	            qb.setTables(TABLE_NAME);
	            // Only the whole-table case sets the projection map, so requested column names
	            // there must be among the thirteen registered in init, and the builder rejects any
	            // other name. The field and row cases pass the projection through as given.
	            qb.setProjectionMap(URLS_PROJECTION_MAP);
	            break;
	        case URLS_ID:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_URL:
	            qb.setTables(TABLE_NAME);
	            // A URL value contains slashes, so it must arrive as a single encoded segment (for
	            // instance via Uri.encode). getPathSegments decodes it back, whereas a raw slash
	            // would add segments that the single-segment * pattern does not match.
	            qb.appendWhere(URL + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_PATH:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(PATH + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_LENGTH:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(LENGTH + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_PARTS:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(PARTS + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_PRIORITY:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(PRIORITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_STATUS:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(STATUS + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_LASTMODIFIED:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(LASTMODIFIED + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_RESUME:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(RESUME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_ADDDATE:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(ADDDATE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_SLICETIME:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(SLICETIME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_SLICEDOWNLOAD:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(SLICEDOWNLOAD + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_ERROR_COUNT:
	            qb.setTables(TABLE_NAME);
	            qb.appendWhere(ERROR_COUNT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	            break;
	        case URLS_ROW:
	            qb.setTables(TABLE_NAME);
	            // parseId reads the last segment as a long, so .../urls/17 becomes rowid=17. The #
	            // pattern has already ensured that segment is numeric.
	            qb.appendWhere("rowid=" + ContentUris.parseId(url));
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URL " + url);
        }

    	// If no sort order is specified use the default
        String orderBy;
        // Any non-empty sortOrder replaces the default entirely rather than being added to it.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // No GROUP BY or HAVING is used. whereArgs bind only the placeholders in the caller's
        // where, because the URI value was inlined as an escaped literal.
        Cursor c = qb.query(mDB, projection, where, whereArgs, null, null, orderBy);
        // Lets the cursor be told of changes when insert, update or delete call notifyChange on
        // this URI.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
        // The whole-table URI reports a directory type. Every other match, including field URIs
        // that may select several rows, reports the item type.
        switch (URL_MATCHER.match(uri)) {
	        case URLS:
	            return "vnd.android.cursor.dir/vnd.seven.sky.download.urls";
	        case URLS_ID:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_URL:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_PATH:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_LENGTH:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_PARTS:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_PRIORITY:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_STATUS:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_LASTMODIFIED:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_RESUME:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_ADDDATE:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_SLICETIME:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_SLICEDOWNLOAD:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_ERROR_COUNT:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        case URLS_ROW:
	            return "vnd.android.cursor.item/vnd.seven.sky.download.urls";
	        default:
	            throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();
        ContentValues values;
        long rowID;
        // Works on a copy, so the caller's ContentValues is left as passed; a null argument
        // becomes an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Only the bare table URI may insert; row and field URIs fall to the else branch.
        if (URL_MATCHER.match(uri) == URLS) {
		    // ID is the null-column hack: with empty values SQLite still needs one column, so a
		    // row is inserted with id set to NULL. The call returns -1 on error instead of
		    // throwing.
		    rowID = mDB.insert(
	            TABLE_NAME,
	            ID,
	            values);

		    if (rowID > 0) {
			    Uri url = ContentUris.withAppendedId(getCONTENT_URI(getContext()), rowID);
			    getContext().getContentResolver().notifyChange(url, null);
			    return url;
		    }

		    // Reached when the insert reported no positive row id.
		    throw new SQLException("Failed to insert row into " + uri);
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {

		SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();

        // Both initial values are overwritten by every case that does not throw.
        int count = 0;
        String segment = "";
        switch (URL_MATCHER.match(url)) {
	        case URLS:
        		// The caller's where goes through unchanged; a null or empty where removes every
        		// row of the table.
        		count = mDB.delete(TABLE_NAME, where, whereArgs);
	            break;
	        case URLS_ID:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	// Trace: delete(.../urls/id/42, "status=?", {"3"}) runs id='42' AND (status=?)
	        	// with "3" bound. The parentheses keep an OR in the caller's clause from widening
	        	// the key filter, and an empty where leaves just id='42'.
	        	count = mDB.delete(TABLE_NAME, ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_URL:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, URL + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PATH:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, PATH + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_LENGTH:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, LENGTH + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PARTS:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, PARTS + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PRIORITY:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, PRIORITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_STATUS:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, STATUS + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_LASTMODIFIED:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, LASTMODIFIED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_RESUME:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, RESUME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ADDDATE:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, ADDDATE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_SLICETIME:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, SLICETIME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_SLICEDOWNLOAD:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, SLICEDOWNLOAD + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ERROR_COUNT:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.delete(TABLE_NAME, ERROR_COUNT + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ROW:
	        	// The row id is a parsed long, so it is concatenated without escaping.
	        	count = mDB.delete(TABLE_NAME, "rowid=" + ContentUris.parseId(url) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Notifies the URI that was passed in, even when count is 0, rather than each affected
        // row.
        getContext().getContentResolver().notifyChange(url, null);

        return count;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();

        int count = 0;
        String segment = "";
        switch (URL_MATCHER.match(url)) {
	        case URLS:
            	// Whole-table update with the caller's clause as given; a null where updates every
            	// row.
            	count = mDB.update(TABLE_NAME, values, where, whereArgs);
	            break;
	        case URLS_ID:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	// Same filter composition as in delete; values carries only the new column values,
	        	// and the URI value restricts which rows receive them.
	        	count = mDB.update(TABLE_NAME, values, ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_URL:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, URL + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PATH:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, PATH + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_LENGTH:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, LENGTH + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PARTS:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, PARTS + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_PRIORITY:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, PRIORITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_STATUS:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, STATUS + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_LASTMODIFIED:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, LASTMODIFIED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_RESUME:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, RESUME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ADDDATE:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, ADDDATE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_SLICETIME:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, SLICETIME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_SLICEDOWNLOAD:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, SLICEDOWNLOAD + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ERROR_COUNT:
	        	segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        	count = mDB.update(TABLE_NAME, values, ERROR_COUNT + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        case URLS_ROW:
	        	// As with delete, the numeric rowid is inlined and the caller's clause is ANDed in
	        	// parentheses when present.
	        	count = mDB.update(TABLE_NAME, values, "rowid=" + ContentUris.parseId(url) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Fired even when no row changed, on the URI the caller used.
        getContext().getContentResolver().notifyChange(url, null);

        return count;
	}

	/**
	 * Replaces the static matcher and map on each call, so the most recent onCreate's package name
	 * decides the authority that URIs must carry.
	 */
	private static void init(Context ctx) {
		// URIs that match no pattern return NO_MATCH, which each switch treats as unknown.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	    // The bare path urls, one segment, for whole-table access.
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase(), URLS);

	    // Each field pattern has exactly three segments; * accepts any single segment, whose text
	    // query, update and delete read at index 2. These three-segment paths cannot collide with
	    // the one-segment urls/# pattern.
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + ID + "/*", URLS_ID);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + URL + "/*", URLS_URL);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + PATH + "/*", URLS_PATH);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + LENGTH + "/*", URLS_LENGTH);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + PARTS + "/*", URLS_PARTS);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + PRIORITY + "/*", URLS_PRIORITY);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + STATUS + "/*", URLS_STATUS);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + LASTMODIFIED + "/*", URLS_LASTMODIFIED);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + RESUME + "/*", URLS_RESUME);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + ADDDATE + "/*", URLS_ADDDATE);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + SLICETIME + "/*", URLS_SLICETIME);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + SLICEDOWNLOAD + "/*", URLS_SLICEDOWNLOAD);
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/" + ERROR_COUNT + "/*", URLS_ERROR_COUNT);
	    // The row URI that insert returns, e.g. .../urls/17 for row 17.
	    URL_MATCHER.addURI(getAUTHORITY(ctx), TABLE_NAME.toLowerCase() + "/#", URLS_ROW);

	    // Identity mapping: each key is both the name a caller may request in a whole-table query
	    // and the column it reads, so only these thirteen names are accepted there.
	    URLS_PROJECTION_MAP = new HashMap<String, String>();
	    URLS_PROJECTION_MAP.put(ID, ID);
	    URLS_PROJECTION_MAP.put(URL, URL);
	    URLS_PROJECTION_MAP.put(PATH, PATH);
	    URLS_PROJECTION_MAP.put(LENGTH, LENGTH);
	    URLS_PROJECTION_MAP.put(PARTS, PARTS);
	    URLS_PROJECTION_MAP.put(PRIORITY, PRIORITY);
	    URLS_PROJECTION_MAP.put(STATUS, STATUS);
	    URLS_PROJECTION_MAP.put(LASTMODIFIED, LASTMODIFIED);
	    URLS_PROJECTION_MAP.put(RESUME, RESUME);
	    URLS_PROJECTION_MAP.put(ADDDATE, ADDDATE);
	    URLS_PROJECTION_MAP.put(SLICETIME, SLICETIME);
	    URLS_PROJECTION_MAP.put(SLICEDOWNLOAD, SLICEDOWNLOAD);
	    URLS_PROJECTION_MAP.put(ERROR_COUNT, ERROR_COUNT);

	}

}
