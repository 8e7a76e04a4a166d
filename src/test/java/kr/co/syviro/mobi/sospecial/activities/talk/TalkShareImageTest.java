/*
 * Uploads a 120×80 bitmap as a new user's profile picture through LOVE_DO with cmd save_profile,
 * and takes the value of the answer's "response" field. It then opens the share image screen with
 * that value as IMAGE_URL and waits until the image view holds a drawable with the uploaded size.
 */
package kr.co.syviro.mobi.sospecial.activities.talk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.util.IOUtil;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A friend's picture, full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkShareImageTest {

	@Test
	public void theFriendsPictureIsShownFromTheServer() throws Exception {
		Device device = new Device();
		String friend = Device.newUser("pw1234");
		File file = new File(device.app.getCacheDir(), "picture.jpg");
		// The odd 120×80 size lets the size check show that the uploaded file is the one
		// displayed.
		IOUtil.writeBitmapToFile(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), file);
		// The multipart body carries the file with the cmd and userIdx fields as plain string
		// parts.
		MultipartEntity upload = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		upload.addPart("file", new FileBody(file));
		upload.addPart("cmd", new StringBody("save_profile"));
		upload.addPart("userIdx", new StringBody(friend));
		// The server's JSON answer gives the stored picture in "response", which is passed on
		// unchanged as the screen's IMAGE_URL.
		String picture = new HttpPostRequest(device.app).httpPostServerWithMultipartEntity(SspConsts.LOVE_DO, upload).getString("response");

		TalkShareImageActivity screen = (TalkShareImageActivity) device.start(
				new Intent(device.app, TalkShareImageActivity.class).putExtra("IMAGE_URL", picture));
		ImageView image = (ImageView) screen.findViewById(R.id.iv_share_image);
		// The picture loads after the screen starts, so the test polls for up to 5000 ms before
		// checking width, then height.
		device.until(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 120, 5000);
		assertEquals(80, image.getDrawable().getIntrinsicHeight());
	}
}
