// A stand-in for Twitter's API and OAuth servers: a small HTTP server on 127.0.0.1 for tests and
// tries, answering the few requests that twitter4j 3.0.6 makes for the OAuth 1.0a sign-in and for
// posting a tweet with or without a picture. It is not Twitter's own code.
package twitter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves oauth/request_token, oauth/authorize, oauth/access_token, 1.1/statuses/update.json and
 * 1.1/statuses/update_with_media.json; anything else is 404. OAuth signatures are never checked:
 * a request counts as signed by whoever it names in oauth_token.
 */
public class TwitterApiServer {
	public static final long USER_ID = 1;
	public static final String SCREEN_NAME = "stub_user";

	/** One posted tweet: its text and the size in bytes of its picture, 0 when it had none. */
	public static final class Tweet {
		private final String text;
		private final long mediaSize;

		Tweet(String text, long mediaSize) {
			this.text = text;
			this.mediaSize = mediaSize;
		}

		public String text() {
			return text;
		}

		public long mediaSize() {
			return mediaSize;
		}

		@Override
		public String toString() {
			return "Tweet{text=" + text + ", mediaSize=" + mediaSize + "}";
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong nextId = new AtomicLong(1000);
	/** Request token to callback URL. */
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	/** Request token to the verifier handed out by authorize. */
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	/** Access token to its secret. */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<Tweet>());

	/** Binds 127.0.0.1:port (0 picks a free port) and starts serving at once. */
	public TwitterApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** For example http://127.0.0.1:43210/ with the slash at the end. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** A copy of the tweets posted so far, oldest first. */
	public List<Tweet> tweets() {
		synchronized (tweets) {
			return new ArrayList<>(tweets);
		}
	}

	/**
	 * Points twitter4j at this server through System properties. Call it before twitter4j first
	 * reads its configuration: the default one (used by new TwitterFactory() and by
	 * RequestToken.getAuthorizationURL) is read once and kept for the life of the JVM, while each
	 * new ConfigurationBuilder reads the properties again. No property names the picture upload:
	 * twitter4j 3.0.6 posts it to restBaseURL + "statuses/update_with_media.json".
	 */
	public void setTwitter4jProperties() {
		String base = baseUrl();
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
			switch (route) {
				case "POST /oauth/request_token":
					requestToken(ex);
					break;
				case "GET /oauth/authorize":
					authorize(ex);
					break;
				case "POST /oauth/access_token":
					accessToken(ex);
					break;
				case "POST /1.1/statuses/update.json":
				case "POST /1.1/statuses/update_with_media.json":
					update(ex);
					break;
				default:
					send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request: " + e);
		} finally {
			ex.close();
		}
	}

	private void requestToken(HttpExchange ex) throws IOException {
		// twitter4j 3.0.6 sends oauth_callback in the form body, other clients put it in the
		// Authorization header; both are read.
		Map<String, String> params = oauthParams(ex, readForm(ex));
		String callback = params.get("oauth_callback");
		if (callback == null || callback.isEmpty()) {
			send(ex, 400, "text/plain", "oauth_callback is required");
			return;
		}
		String token = randomString();
		callbacks.put(token, callback);
		send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + randomString()
				+ "&oauth_callback_confirmed=true");
	}

	private void authorize(HttpExchange ex) throws IOException {
		String token = parseForm(ex.getRequestURI().getRawQuery()).get("oauth_token");
		String callback = token == null ? null : callbacks.get(token);
		if (callback == null) {
			send(ex, 401, "text/plain", "unknown oauth_token");
			return;
		}
		String verifier = randomString();
		verifiers.put(token, verifier);
		String location = callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
				+ "&oauth_verifier=" + verifier;
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private void accessToken(HttpExchange ex) throws IOException {
		// oauth_token is in the header; twitter4j 3.0.6 sends oauth_verifier in the form body.
		Map<String, String> params = oauthParams(ex, readForm(ex));
		String token = params.get("oauth_token");
		String verifier = params.get("oauth_verifier");
		if (token == null || verifier == null || !verifier.equals(verifiers.get(token))) {
			send(ex, 401, "text/plain", "invalid oauth_token or oauth_verifier");
			return;
		}
		verifiers.remove(token);
		callbacks.remove(token);
		// Twitter's access tokens start with the user id and a dash; twitter4j reads it from there.
		String access = USER_ID + "-" + randomString();
		String secret = randomString();
		accessTokens.put(access, secret);
		send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret
				+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
	}

	private void update(HttpExchange ex) throws IOException {
		String token = oauthParams(ex, Collections.<String, String>emptyMap()).get("oauth_token");
		if (token == null || !accessTokens.containsKey(token)) {
			send(ex, 401, "application/json; charset=utf-8",
					"{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String text;
		long mediaSize = 0;
		if (type != null && type.startsWith("multipart/form-data")) {
			Map<String, byte[]> parts = readMultipart(ex, type);
			byte[] status = parts.get("status");
			text = status == null ? null : new String(status, StandardCharsets.UTF_8);
			byte[] media = parts.get("media[]");
			mediaSize = media == null ? 0 : media.length;
		} else {
			text = readForm(ex).get("status");
		}
		if (text == null) {
			send(ex, 400, "application/json; charset=utf-8",
					"{\"errors\":[{\"message\":\"Missing required parameter: status.\",\"code\":38}]}");
			return;
		}
		tweets.add(new Tweet(text, mediaSize));
		send(ex, 200, "application/json; charset=utf-8", statusJson(nextId.incrementAndGet(), text));
	}

	private static String statusJson(long id, String text) {
		String now = twitterDate(new Date());
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\""
				+ ",\"text\":\"" + json(htmlEscape(text)) + "\""
				+ ",\"created_at\":\"" + now + "\""
				+ ",\"source\":\"web\",\"truncated\":false,\"favorited\":false,\"retweeted\":false"
				+ ",\"retweet_count\":0,\"favorite_count\":0"
				+ ",\"in_reply_to_status_id\":null,\"in_reply_to_user_id\":null"
				+ ",\"in_reply_to_screen_name\":null,\"geo\":null,\"coordinates\":null,\"place\":null"
				+ ",\"contributors\":null"
				+ ",\"entities\":{\"hashtags\":[],\"symbols\":[],\"urls\":[],\"user_mentions\":[]}"
				+ ",\"user\":{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\""
				+ ",\"name\":\"Stub User\",\"screen_name\":\"" + SCREEN_NAME + "\""
				+ ",\"created_at\":\"" + now + "\""
				+ ",\"location\":\"\",\"description\":\"\",\"url\":null,\"protected\":false"
				+ ",\"followers_count\":0,\"friends_count\":0,\"listed_count\":0"
				+ ",\"favourites_count\":0,\"statuses_count\":0,\"utc_offset\":0"
				+ ",\"time_zone\":null,\"geo_enabled\":false,\"verified\":false}}";
	}

	/** Twitter's date format, for example "Wed Aug 27 13:08:45 +0000 2008". */
	static String twitterDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** Twitter sends &, < and > in tweet text as entities, and twitter4j turns them back. */
	static String htmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Escapes s for use between the quotes of a JSON string. */
	static String json(String s) {
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		return b.toString();
	}

	/**
	 * The parameters of an OAuth 1.0a Authorization header (OAuth k1="v1", k2="v2"), percent-decoded,
	 * laid over the given form parameters.
	 */
	private static Map<String, String> oauthParams(HttpExchange ex, Map<String, String> form) {
		Map<String, String> params = new HashMap<>(form);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "OAuth ", 0, 6)) {
			return params;
		}
		for (String pair : header.substring(6).split(",")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			// Percent-decoding only: a plain + stays a +.
			params.put(percentDecode(key), percentDecode(value));
		}
		return params;
	}

	private static String percentDecode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		return parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Parses a=1&b=2 (application/x-www-form-urlencoded, so + is a space). */
	private static Map<String, String> parseForm(String s) {
		Map<String, String> params = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return params;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Each part of a multipart/form-data body by its name, as raw bytes. */
	private static Map<String, byte[]> readMultipart(HttpExchange ex, String contentType) throws IOException {
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			throw new IllegalArgumentException("multipart without boundary");
		}
		String boundary = contentType.substring(at + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		Map<String, byte[]> parts = new HashMap<>();
		int pos = body.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (body.startsWith("--", start)) {
				break;
			}
			int next = body.indexOf("\r\n" + delimiter, start);
			if (next < 0) {
				break;
			}
			String part = body.substring(start, next);
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0) {
				String name = partName(part.substring(0, headersEnd));
				if (name != null) {
					parts.put(name, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			pos = next + 2;
		}
		return parts;
	}

	private static String partName(String headers) {
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
				int at = line.indexOf("name=\"");
				// Skip the name inside filename="...".
				while (at > 0 && line.charAt(at - 1) != ' ' && line.charAt(at - 1) != ';') {
					at = line.indexOf("name=\"", at + 1);
				}
				if (at >= 0) {
					int end = line.indexOf('"', at + 6);
					return new String(line.substring(at + 6, end).getBytes(StandardCharsets.ISO_8859_1),
							StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private String randomString() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder b = new StringBuilder(32);
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
