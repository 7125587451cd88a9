/*
 * Builds directory paths, creates any that are missing, and returns them. The base is either an
 * external-storage folder (company-name, then package name) or the app's data folder. A subfolder
 * chosen by ChildDir is then appended, and every returned path ends with a slash.
 */
package ir.dralevel.io;

import android.content.Context;
import android.os.Environment;

import ir.dralevel.logic.R;

import java.io.File;

public class DirectoryManager {
	public enum ForcePath {
		SDCard,
		Internal,
		Any
	}

	public enum ChildDir {
		Root,
		Files,
		Images,
		Databases,
		Temp,
		Media
	}

	public static String getDir(Context cntx, ChildDir childDir, ForcePath forcePath) {
		String dir = null;
		// Any resolves to the same external path as SDCard through getExternalDir, without
		// checking whether external storage is available.
		switch (forcePath) {
		case SDCard:
			dir = Environment.getExternalStorageDirectory().getPath() + "/" + cntx.getResources().getString(R.string.company_name) + "/" + cntx.getPackageName() + "/";
			break;
		case Internal:
			dir = cntx.getFilesDir().getParent() + "/";
			break;
		case Any:
			dir = getExternalDir(cntx);
			break;
		}

		String childDirPath = "";

		switch (childDir) {
		case Root:
			childDirPath = "";
			break;
		case Files:
			childDirPath = "files/";
			break;
		case Images:
			childDirPath = "images/";
			break;
		case Databases:
			childDirPath = "databases/";
			break;
		case Temp:
			childDirPath = "temp/";
			break;
		case Media:
			childDirPath = "media/";
			break;
		}

		// Example: Internal with Images yields the parent of getFilesDir() followed by "/images/".
		dir += childDirPath;

		File d = new File(dir);
		// mkdirs also creates missing parent folders; the path is returned whether or not creation
		// succeeded.
		if (!d.exists())
			d.mkdirs();

		return dir;
	}

    public static String getExternalDir(Context context)
    {
        return Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.company_name) + "/" + context.getPackageName() + "/";
    }

    public static String getInternalDir(Context context) {
        return context.getFilesDir().getParent() + "/";
    }
}
