/*
 * Appends one tab-separated line to error.txt in the temp directory. The line holds the package
 * name, version name, Persian date and time, the throwable's message and its cause's message. Any
 * failure while writing is swallowed.
 */
package ir.dralevel.common;

import android.content.Context;

import ir.dralevel.globalization.PersianCalendar;
import ir.dralevel.io.DirectoryManager;

import java.io.FileWriter;
import java.io.Writer;

public class LogError {
	public static void log(Context c, Throwable t) {
		String path = DirectoryManager.getDir(c, DirectoryManager.ChildDir.Temp, DirectoryManager.ForcePath.Any)
				+ "error.txt";
		try {
			PersianCalendar s = new PersianCalendar();
			String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			// Opened in append mode, so each call adds a line after those already in the file.
			Writer fw = new FileWriter(path, true);//the true will append the new data
			fw.write(c.getPackageName()+" "+ "Version : " + version + "\t" + s.getPersianDate() + "\t" + s.getTime() + "\t" + t.getMessage() + "\t"
					+ (t.getCause() != null ? t.getCause().getMessage() : "") + "\t" + "\n");//appends the string to the file
			fw.close();
		} catch (Exception e) {
			e.getMessage();
		}
	}
}
