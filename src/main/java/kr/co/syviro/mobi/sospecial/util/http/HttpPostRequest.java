/*
 * Both public methods end in post, which sets 15-second connect and socket timeouts and hands the
 * request to answer. answer builds a new client per call whose registry uses the plain factory for
 * http and the TLS factory below for https. It reads the body as UTF-8 and parses it as a JSON
 * object only on status 200. ConnectTimeoutException reaches the caller; other IOExceptions are
 * logged and give null.
 */
package kr.co.syviro.mobi.sospecial.util.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import kr.co.syviro.mobi.sospecial.util.LogUtil;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form or a multipart body to the app server and reads its JSON answer. Callers run it on
 * worker threads; a connect timeout is thrown so they can tell the user, any other failure (refused,
 * an error status, an answer that is not JSON) gives null.
 */
public class HttpPostRequest {

	private static final String LOGTAG = LogUtil.makeLogTag(HttpPostRequest.class);
	private static final int TIMEOUT = 15 * 1000;

	// TLS over a plain connection, with the platform's trusted certificates and a check of the host name
	private static final ConnectionSocketFactory TLS = new ConnectionSocketFactory() {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		// Connects a plain socket first, then layers TLS over it with the default SSL factory;
		// autoClose true means closing the TLS socket closes the plain one. The handshake runs
		// before the host check so the session holds the peer certificate.
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local,
				HttpContext context) throws IOException {
			Socket plain = PlainConnectionSocketFactory.getSocketFactory().connectSocket(timeout, socket, host, remote, local, context);
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host.getHostName(),
					remote.getPort(), true);
			tls.startHandshake();
			// On a mismatch the socket is closed and SSLPeerUnverifiedException, an IOException,
			// reaches post, which logs it and returns null.
			if (!new DefaultHostnameVerifier().verify(host.getHostName(), tls.getSession())) {
				tls.close();
				throw new SSLPeerUnverifiedException("certificate does not name " + host.getHostName());
			}
			return tls;
		}
	};

	public HttpPostRequest(Context context) {
	}

	public JSONObject httpPostServerWithNameValuePair(String url, List<NameValuePair> params) throws ConnectTimeoutException {
		try {
			// UTF-8 is a charset every Java runtime has, so the null path only satisfies the
			// checked exception.
			return post(url, new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public JSONObject httpPostServerWithMultipartEntity(String url, MultipartEntity entity) throws ConnectTimeoutException {
		return post(url, entity);
	}

	private JSONObject post(String url, HttpEntity body) throws ConnectTimeoutException {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
		HttpPost post = new HttpPost(url);
		post.setConfig(config);
		post.setEntity(body);
		try {
			return answer(post);
		} catch (ConnectTimeoutException e) {
			// Must come before the IOException catch: ConnectTimeoutException is a subclass of
			// IOException and would otherwise be swallowed into null.
			throw e;
		} catch (IOException e) {
			Log.w(LOGTAG, "post failed: " + e);
			return null;
		}
	}

	private JSONObject answer(HttpPost post) throws IOException {
		// Android's own org.apache.http lacks what httpclient's TLS factory needs, so https has its own
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", TLS).build()))
				.build();
		try {
			// Errors while executing pass up to post; the finally blocks close the response, then
			// the client, on every path.
			CloseableHttpResponse response = client.execute(post);
			try {
				// The body is read in full whatever the status; a status other than 200 then
				// discards it and gives null.
				String answer = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return null;
				// An answer that is a JSON array or plain text throws JSONException here and gives
				// null.
				return new JSONObject(answer);
			} catch (JSONException e) {
				Log.w(LOGTAG, "answer is not JSON: " + e.getMessage());
				return null;
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
