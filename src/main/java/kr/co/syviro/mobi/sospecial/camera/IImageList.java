/*
 * Declares a parcelable list of IImage items that is opened on a ContentResolver and closed
 * afterwards. Items are addressed by index, image or Uri, and the list supports removal, a
 * bucket-id map and a per-index thumbnail check.
 */
package kr.co.syviro.mobi.sospecial.camera;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
	void open(ContentResolver resolver);

	void close();

	int getCount();

	IImage getImageAt(int index);

	int getImageIndex(IImage image);

	IImage getImageForUri(Uri uri);

	boolean removeImageAt(int i);

	void deactivate();

	boolean isEmpty();

	boolean removeImage(IImage image);

	HashMap<String, String> getBucketIds();

	void checkThumbnail(int i) throws IOException;
}
