/*
 * Opens the download database and, when the file is new, makes the urls and parts tables, both
 * keyed by an id column.
 */
package ir.dralevel.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.dralevel.io.DirectoryManager;

/**
 * The download database, DownloadService.DATABASE_NAME in the external (true) or internal
 * databases folder: the same file that DownloadService.getDataBase opens.
 */
public class DBhelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, which does nothing
	 * here, so no table would change.
	 */
	private static final int VERSION = 1;

	public DBhelper(Context context, boolean externalPath) {
		// DATABASE_NAME is appended straight to the folder path, so getDir's result must end in a
		// separator.
		super(context, DirectoryManager.getDir(context, DirectoryManager.ChildDir.Databases,
				externalPath ? DirectoryManager.ForcePath.SDCard : DirectoryManager.ForcePath.Internal)
				+ DownloadService.DATABASE_NAME, null, VERSION);
	}

	/**
	 * Both providers hold a helper on this file, so the second to open a new file finds the
	 * tables already made.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS urls (id INTEGER, url TEXT, path TEXT, length INTEGER, parts INTEGER, "
				+ "priority INTEGER, status INTEGER, lastmodified TEXT, resume INTEGER, adddate TEXT, "
				+ "slicetime INTEGER, slicedownload INTEGER, error_count INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS parts (id INTEGER, part INTEGER, start INTEGER, end INTEGER, "
				+ "dwonloaded INTEGER, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
