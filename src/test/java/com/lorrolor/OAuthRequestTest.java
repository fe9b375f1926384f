/*
 * Checks OAuthRequest against a throwaway JDK HttpServer listening on a free local port. The
 * server's handler records the Authorization header, the method and the body into a shared map and
 * answers "signed ok". assertSigned takes the nonce and timestamp out of that header, rebuilds the
 * OAuth 1.0 signature base string, and compares its HMAC-SHA1 with the signature that was sent.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthRequestTest {

	/** The signer's Authorization header carries an HMAC-SHA1 of the request, its query and form included, that the consumer secret verifies; a POST sends its form. */
	@Test
	public void signsRequestAndPostsForm() throws Exception {
		Map<String, String> seen = new HashMap<>();
		// Port 0 lets the system choose a free port; the real one is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			seen.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
			seen.put("method", exchange.getRequestMethod());
			// The body is read in full before the response is sent, so the POST form is captured
			// intact.
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "signed ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/login";
			// The URL carries a query parameter and the form map adds another, so both have to
			// appear in the signature.
			OAuthRequest request = new OAuthRequest(url + "?page=2", "key1", "secret1", "tok", Collections.singletonMap("user", "a b"));
			request.setRequestMethod("POST");
			assertEquals("signed ok", request.sendRequest());

			assertEquals("POST", seen.get("method"));
			// The space in "a b" has to go out as %20, not '+'.
			assertEquals("user=a%20b", seen.get("body"));
			// The extra parameters come after oauth_version because the parameter string is
			// sorted: page and user sort after all the oauth_ names. The signing key is the
			// consumer secret and the token joined by '&'.
			assertSigned(seen.get("auth"), "POST", url, "&page=2&user=a%20b", "secret1&tok");

			// a request without a token signs with the secret alone
			assertEquals("signed ok", new OAuthRequest(url + "?page=2", "key1", "secret1", null).sendRequest());
			// The map is overwritten by this second request. With no method set it goes out as
			// GET, and with a null token the key keeps its trailing '&' and an empty token part.
			assertSigned(seen.get("auth"), "GET", url, "&page=2", "secret1&");
		} finally {
			server.stop(0);
		}
	}

	private static void assertSigned(String auth, String method, String url, String params, String key) throws Exception {
		assertTrue(auth, auth.startsWith("OAuth "));
		assertEquals("key1", field(auth, "oauth_consumer_key"));
		// The base string is the method, the encoded URL without its query, and the encoded
		// parameter string, joined by '&'. Encoding twice turns the form's %20 into %2520, which
		// is how the test expects the signer to have built the string.
		String base = method + "&" + URLEncoder.encode(url, "utf-8") + "&" + URLEncoder.encode("oauth_consumer_key=key1&oauth_nonce="
				+ field(auth, "oauth_nonce") + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + field(auth, "oauth_timestamp")
				+ "&oauth_version=1.0" + params, "utf-8");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		// The header value is percent-decoded before comparing, because Base64 '+', '/' and '='
		// are escaped inside the header.
		assertEquals(expected, URLDecoder.decode(field(auth, "oauth_signature"), "utf-8"));
	}

	@Test
	public void missingCredentialsSendNothing() {
		// A null consumer key makes sendRequest return the empty string; port 1 has no server
		// started by this test.
		assertEquals("", new OAuthRequest("http://localhost:1/x", null, "s", "").sendRequest());
	}

	private static String field(String header, String name) {
		// Captures the quoted value of name="value"; assertTrue fails and reports the field name
		// if the header lacks it.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		assertTrue(name, m.find());
		return m.group(1);
	}
}
