/*
 * A FilenameFilter for File.list or listFiles that keeps names ending with any supplied extension,
 * comparing both sides in lower case.
 */
package ir.dralevel.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts file names that end with one of the given extensions, ignoring case.
 */
public class SearchFilenameFilter implements FilenameFilter {

    private String[] extensions;

    public SearchFilenameFilter(String... extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File dir, String filename) {
        boolean matched = false;
        // Stops at the first matching suffix, so "Photo.JPG" matches ".jpg". With no extensions
        // supplied, the loop never runs and every name is rejected.
        for (String s : extensions) {
            if (filename.toLowerCase(new Locale("en_US")).endsWith(s.toLowerCase(new Locale("en_US")))) {
                matched = true;
                break;
            }
        }
        return matched;
    }
}
