/*
 * Static helpers that open the system chooser for an ACTION_SEND intent. One shares plain text,
 * two attach a video or any file by path, and one first writes a drawable resource as a JPEG into
 * the app's files directory, then shares it as a file. The attachment methods start the chooser
 * for a result with the caller's request code.
 */
package ir.dralevel.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ir.dralevel.io.IOUtils;
import ir.dralevel.logic.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Common {
	public static void share(final Context context, String subject, String text, String title) {
		Intent htmlIntent = new Intent(android.content.Intent.ACTION_SEND);
		htmlIntent.setType("text/plain");
		// subject, text and title must be non-null, since toString is called on each.
		htmlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
		htmlIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		Intent choose = Intent.createChooser(htmlIntent, title.toString());
		context.startActivity(choose);
	}

	public static void shareVideo(final Activity context, String subject, String text, String title, String attach_name,
			int REQUEST_CODE) {
		Intent htmlIntent = new Intent(android.content.Intent.ACTION_SEND);
		htmlIntent.setType("video/*");
		htmlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		htmlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
		htmlIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		// A "/" is put in front of the name, e.g. "sdcard/a.mp4" becomes "/sdcard/a.mp4".
		// java.io.File collapses the doubled slash when the name is already absolute.
		htmlIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + attach_name)));
		Intent choose = Intent.createChooser(htmlIntent, title.toString());
		context.startActivityForResult(choose, REQUEST_CODE);
	}

	public static void shareFile(final Activity context, String subject, String text, String title, String attach_name,
			int REQUEST_CODE) {
		Intent htmlIntent = new Intent(android.content.Intent.ACTION_SEND);
		htmlIntent.setType("*/*");
		htmlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		htmlIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
		htmlIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
		htmlIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + attach_name)));
		Intent choose = Intent.createChooser(htmlIntent, title.toString());
		context.startActivityForResult(choose, REQUEST_CODE);
	}

	public static void shareImage(final Activity context, String subject, String text, String title, int ResDrawableId,
			int REQUEST_CODE) {
		File tmpFileDir = context.getFilesDir();
		if (!tmpFileDir.exists())
			tmpFileDir.mkdirs();

		// The name from resources is appended to the directory path with no separator added
		// between them.
		File tmp = new File(tmpFileDir + context.getString(R.string.PREF_TEMP_IMAGE_NAME));
		try {
			Bitmap sharedBitmap = BitmapFactory.decodeResource(context.getResources(), ResDrawableId);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The bitmap is encoded to JPEG at quality 80 into memory, and the bytes are then
			// written to the temporary file.
			sharedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			byte[] buffer = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				IOUtils.write(buffer, fos);// write the image bytes to file
				fos.flush();
			} finally {
				// Closed in finally so the stream is released even if the write fails.
				fos.close();
			}
			shareFile(context, subject, text, title, tmp.getPath(), REQUEST_CODE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
