/*
 * Stream, file and network helpers built around copy, which moves bytes in 8 KB chunks and closes
 * nothing; copyFile and toString reuse it and close their own streams.
 */
package ir.dralevel.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtils {

	public static void write(byte[] data, OutputStream output) throws IOException {
		output.write(data);
	}

	/**
	 * Both files are closed even when copying fails; an existing target is overwritten.
	 */
	public static void copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		try {
			copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String toString(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(input, out);
		} finally {
			input.close();
		}
		// Decoding waits until every byte is read, so a multi-byte character split across chunks
		// stays whole.
		return out.toString("UTF-8");
	}

	/**
	 * True when a HEAD request to the link answers 200 OK.
	 */
	public static boolean existUrl(String link) {
		try {
			// Any exception, such as a malformed link or no network, gives false instead of
			// propagating.
			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			conn.setRequestMethod("HEAD");
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The text after the last dot, e.g. "a/b.zip" gives "zip"; "" when there is none.
	 */
	public static String getFileExtension(String path) {
		// Dots in folder names count too: "a.b/c" gives "b/c".
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
