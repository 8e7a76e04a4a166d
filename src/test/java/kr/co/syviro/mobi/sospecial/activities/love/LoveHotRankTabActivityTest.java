/*
 * Seeds the server with two profiles of gender 2, gives the runner-up five likes and the star
 * three likes plus five views, and checks that the rank command lists the star first. It then
 * checks that the hot rank screen opens her profile, where one like raises her count from 3 to 4
 * both on screen and on the server.
 */
package kr.co.syviro.mobi.sospecial.activities.love;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import kr.co.syviro.mobi.sospecial.Device;
import kr.co.syviro.mobi.sospecial.R;
import kr.co.syviro.mobi.sospecial.SspApplication;
import kr.co.syviro.mobi.sospecial.SspConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hot ranking: the most liked and viewed first, a tap opens the profile, where a like counts.
 */
@RunWith(RobolectricTestRunner.class)
public class LoveHotRankTabActivityTest {

	@Test
	public void theMostLikedComeFirstAndTheirProfileTakesALike() {
		Device device = new Device();
		String me = Device.newUser("pw1234"), star = Device.newUser("pw"), runnerUp = Device.newUser("pw");
		Device.loveProfile(star, "gender=2");
		Device.loveProfile(runnerUp, "gender=2");
		// Each pass makes a new fan: runnerUp ends with 5 likes, star with 3 likes and 5 views, so
		// star ranking first shows that views count along with likes.
		for (int i = 0; i < 5; i++) {
			String fan = Device.newUser("pw");
			Device.post(SspConsts.LOVE_DO, "cmd=like&userIdx=" + fan + "&friendIdx=" + runnerUp);
			if (i < 3)
				Device.post(SspConsts.LOVE_DO, "cmd=like&userIdx=" + fan + "&friendIdx=" + star);
			Device.post(SspConsts.LOVE_DO, "cmd=view_count&userIdx=" + star);
		}
		String rank = Device.post(SspConsts.LOVE_DO, "cmd=rank&gender=2&page=0");
		// Both checks are needed: star appears before runnerUp, and the first userIdx in the reply
		// is star's; the reply itself is the assertion message.
		assertTrue(rank, rank.indexOf(star) < rank.indexOf(runnerUp) && rank.indexOf("\"userIdx\":\"" + star) == rank.indexOf("\"userIdx\""));
		device.signedIn(me, "pw1234");

		device.start(new Intent(device.app, LoveHotRankTabActivity.class));
		// A fixed 1000 ms run lets the ranking load, since no single view is waited on before the
		// tag lookup.
		device.run(1000);
		// Tag 1_0 is taken as the first ranked cell, which the partner id check below confirms is
		// the star.
		device.current().getWindow().getDecorView().findViewWithTag("1_0").performClick();
		LoveDetailInfoActivity detail = device.waitFor(LoveDetailInfoActivity.class, 5000);
		assertEquals(star, ((SspApplication) device.app).getSelLoveRequestInfo().getPartnerID());
		TextView likes = (TextView) detail.findViewById(R.id.tv_info_fav);
		// The 3 comes from star's likes in the loop; after the tap it must read 4, matching
		// favorite_count on the server.
		device.until(() -> likes.getText().toString().contains("3"), 5000);
		detail.findViewById(R.id.btn_info_fav).performClick();
		device.until(() -> likes.getText().toString().contains("4"), 5000);
		assertTrue(Device.post(SspConsts.TALK_DO, "cmd=FIND_RELATION&start_id=" + me + "&end_id=" + star).contains("\"favorite_count\":4"));
	}
}
