package kr.co.syviro.mobi.sospecial.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import kr.co.syviro.mobi.sospecial.SspConsts;
import kr.co.syviro.mobi.sospecial.util.http.HttpPostRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A post gives the server's JSON answer, and null when there is none to read.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpPostRequestTest {

	@Test
	public void anAnswerIsReadAsJsonAndAnyOtherOutcomeGivesNull() throws Exception {
		HttpPostRequest request = new HttpPostRequest(RuntimeEnvironment.getApplication());
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cmd", "no_such_cmd"));

		assertEquals("result_fail", request.httpPostServerWithNameValuePair(SspConsts.LOVE_DO, params).getString("result"));
		// an error status with a body that is not JSON
		assertNull(request.httpPostServerWithNameValuePair(SspConsts.SSP_SERVER_URL + "nothing.do?", params));
		// nothing listens there
		assertNull(request.httpPostServerWithNameValuePair("http://apps001.talkhost.example:9/love.do?", params));
	}
}
