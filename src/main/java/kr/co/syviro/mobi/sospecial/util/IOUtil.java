package kr.co.syviro.mobi.sospecial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the picture and profile caches: on the SD card when it is mounted, else in the app's
 * cache directory, as the screens lay them out.
 */
public class IOUtil {

	public static File getCacheDirForLoveProfile(Context context, String subdir) {
		// Checked on every call, so files go to the cache directory while the card is unmounted.
		File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : context.getCacheDir();
		File dir = new File(root, subdir);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * Decodes a picture scaled down by powers of two until its shorter side is near sizePx.
	 * @return the picture, or null when the file is missing or not a picture
	 */
	public static Bitmap decodeFile(File file, int sizePx) {
		if (file == null || !file.exists())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int scale = 1;
		if (sizePx > 0) {
			// Example: a 1000x800 picture with sizePx 150. 800/2 = 400 and 800/4 = 200 reach 150,
			// but 800/8 = 100 does not, so scale is 4 and it decodes at 250x200. A sizePx of 0 or
			// less decodes at full size.
			while (Math.min(bounds.outWidth, bounds.outHeight) / (scale * 2) >= sizePx)
				scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static boolean writeBitmapToFile(Bitmap bitmap, File file) {
		if (bitmap == null)
			return false;
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// JPEG at quality 90. The stream closes in any case, and a failed close is ignored.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
