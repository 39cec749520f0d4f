/*
 * Serves a test copy of the app's backend over HTTP. `start()` loads the data file once, binds a
 * free local port and sends every path to `handle()`. `handle()` merges the URL query with a
 * form-encoded body, with body values winning on a repeated name. Then, under the class lock, it
 * asks `json()` and then `xml()` for an answer, falling back to a file, a placeholder page or a
 * 404; an exception becomes a bare 500. The parsed data and the counting and lookup maps are
 * shared by the request threads and the static helpers, which take the same lock so callers can
 * read or change state between requests. `start()` must run before any helper, since they read
 * `data`, which is null until then.
 */
package com.melvovia.stub;

import com.melvovia.app.Global;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the app's backend and for the sign-in service behind Global.WEB_LR_*: a small HTTP
 * server on 127.0.0.1 that answers each request DataManager sends, working on the data file
 * stubs/backend/data.json (another path through the system property "melvovia.data"). Strings in
 * the data may hold "${base}", replaced by the server's base URL. Images and the PDF beside the
 * data file are served under /files/. Any other path under /web/ or /lr/ answers a small HTML page
 * naming the path.
 *
 * The login web page is played by GET /lr/api/login?card=..&password=..: it answers
 * {"access_token","refresh_token","expires_in","callback"}, callback being the js-call link the page
 * would open (js-call::signTap::success::TOKEN); access_token is "" when the card or password is
 * wrong. Access tokens live for the data's token_life seconds, or until expireToken.
 *
 * State (passwords, first_login, devices, tokens, counts) is kept in memory for the life of the JVM.
 */
public class BackendServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static HttpServer server;
	private static String base;
	private static File dir;
	private static JSONObject data;

	private static final Map<String, Integer> statistics = new HashMap<String, Integer>();
	private static final Map<String, Integer> pushes = new HashMap<String, Integer>();
	private static final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	private static final Map<String, String> loginCardOfDevice = new HashMap<String, String>();
	private static final Map<String, String> lastDeviceOfCard = new HashMap<String, String>();
	private static final Map<String, Token> accessTokens = new HashMap<String, Token>();
	private static final Map<String, String> refreshTokens = new HashMap<String, String>();
	private static final Set<String> seenCoupons = new HashSet<String>();

	private static class Token {
		String card;
		String refresh;
		long expiry;
	}

	/**
	 * Starts the server once per JVM, sets the system property "melvovia.server" and returns the
	 * base URL, e.g. "http://127.0.0.1:PORT".
	 */
	public static synchronized String start() {
		if (server != null) return base;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			File file = new File(System.getProperty("melvovia.data", "stubs/backend/data.json"));
			dir = file.getAbsoluteFile().getParentFile();
			String text = new String(Files.readAllBytes(file.toPath()), UTF8);
			data = new JSONObject(text.replace("${base}", base));
			server.createContext("/", BackendServer::handle);
			// Started from a daemon thread, so the server's own thread is a daemon too and does not
			// keep the JVM alive.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException | JSONException | InterruptedException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("melvovia.server", base);
		return base;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		new CountDownLatch(1).await();
	}

	/** Number of setstatistic calls of this type. */
	public static synchronized int statisticCount(String type) {
		Integer n = statistics.get(type);
		return n == null ? 0 : n;
	}

	/** Number of setpush calls with this ftype. */
	public static synchronized int pushCount(String ftype) {
		Integer n = pushes.get(ftype);
		return n == null ? 0 : n;
	}

	/** The notification status ("active" or "unreg") kept for a device; null if never registered. */
	public static synchronized String deviceStatus(String udid) {
		JSONObject d = devices.get(udid);
		return d == null ? null : d.optString("status");
	}

	/** The language code a device last registered with; null if never registered. */
	public static synchronized String deviceLang(String udid) {
		JSONObject d = devices.get(udid);
		return d == null ? null : d.optString("lang");
	}

	/** Sets one value of the default links (e.g. maintenance_msg_en, layout_home_btn). */
	public static synchronized void setDefaultLink(String key, String value) {
		try {
			data.getJSONObject("defaultlink").put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets one field (e.g. url_en, popup, priority) of the banner with this bid. */
	public static synchronized void setBanner(int bid, String key, Object value) {
		try {
			JSONArray banners = data.getJSONArray("banners");
			for (int i = 0; i < banners.length(); i++) {
				if (banners.getJSONObject(i).getInt("bid") == bid) banners.getJSONObject(i).put(key, value);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The member's current (plain) password; null for an unknown card. */
	public static synchronized String password(String cardId) {
		JSONObject m = member(cardId);
		return m == null ? null : m.optString("password");
	}

	/** The card last recorded as signed in on a device (setlogindevice); null if none. */
	public static synchronized String loginCard(String udid) {
		return loginCardOfDevice.get(udid);
	}

	/** Whether the e-coupon was marked seen through ecouponstat. */
	public static synchronized boolean couponSeen(String barcode) {
		return seenCoupons.contains(barcode);
	}

	/** Makes an access token expired now. */
	public static synchronized void expireToken(String accessToken) {
		Token t = accessTokens.get(accessToken);
		if (t != null) t.expiry = System.currentTimeMillis() - 1000;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream post = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) post.write(buf, 0, n);
			q.putAll(parseQuery(new String(post.toByteArray(), UTF8)));

			String type;
			byte[] body;
			int code = 200;
			synchronized (BackendServer.class) {
				String json = json(path, q);
				String xml = json == null ? xml(path, q) : null;
				if (json != null) {
					type = "application/json; charset=utf-8";
					body = ascii(json).getBytes(UTF8);
				} else if (xml != null) {
					// No charset: the app reads XML as ISO-8859-1 and re-decodes it as UTF-8.
					type = "text/xml";
					body = xml.getBytes(UTF8);
				} else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && !path.endsWith(".json")
						&& new File(dir, path.substring(7)).isFile()) {
					type = path.endsWith(".pdf") ? "application/pdf" : "image/png";
					body = Files.readAllBytes(new File(dir, path.substring(7)).toPath());
				} else if (path.startsWith("/web/") || path.startsWith("/lr/")) {
					type = "text/html; charset=utf-8";
					String p = escape(path);
					body = ("<html><head><meta charset=\"utf-8\"><title>" + p + "</title></head><body><p>"
							+ p + "</p></body></html>").getBytes(UTF8);
				} else {
					code = 404;
					type = "text/plain";
					body = ("not found: " + path).getBytes(UTF8);
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	////////////////////////////// JSON //////////////////////////////

	private static String json(String path, Map<String, String> q) throws JSONException {
		if (path.equals("/json/defaultlink")) {
			JSONObject item = new JSONObject(data.getJSONObject("defaultlink").toString());
			item.put("domain", base);
			item.put("url_store", base + "/json/store");
			return item(item);
		} else if (path.equals("/json/config")) {
			JSONObject config = data.getJSONObject("config");
			// A version with no digits (versionName unset) is not taken as older.
			String version = opt(q, "version");
			boolean older = version.matches(".*[0-9].*") && compareVersion(version, config.getString("android_version")) < 0;
			JSONObject item = new JSONObject();
			item.put("update", older ? "1" : "0");
			item.put("config", new JSONObject().put("1", config));
			item.put("store_ph", keyed(data.getJSONArray("store_ph")));
			return item(item);
		} else if (path.equals("/json/notice")) {
			return item(data.getJSONObject("notice"));
		} else if (path.equals("/json/banner")) {
			return item(keyed(data.getJSONArray("banners")));
		} else if (path.equals("/json/bonuspoints")) {
			return item(keyed(data.getJSONArray("bonuspoints")));
		} else if (path.equals("/json/store")) {
			JSONObject item = new JSONObject();
			for (String k : new String[] { "store_service_cat", "store_service", "store_district_cat", "store_district", "store" }) {
				item.put(k, keyed(data.getJSONArray(k)));
			}
			return item(item);
		} else if (path.equals("/json/setstatistic")) {
			count(statistics, q.get("type"));
			return result("success");
		} else if (path.equals("/json/setpush")) {
			count(pushes, q.get("ftype"));
			return result("success");
		} else if (path.equals("/json/device")) {
			String udid = q.get("udid");
			if (udid == null || udid.equals("")) {
				return item(new JSONObject().put("result", "fail").put("status", ""));
			}
			JSONObject d = devices.get(udid);
			if (d == null) d = new JSONObject().put("status", "active");
			d.put("deviceid", opt(q, "deviceid"));
			d.put("card_id", opt(q, "card_id"));
			d.put("lang", opt(q, "lang"));
			String status = opt(q, "status");
			if (status.equals("active") || status.equals("unreg")) d.put("status", status);
			devices.put(udid, d);
			return item(new JSONObject().put("result", "success").put("status", d.getString("status")));
		} else if (path.equals("/json/setlogindevice")) {
			String udid = opt(q, "udid");
			String card = opt(q, "card_id");
			loginCardOfDevice.put(udid, card);
			lastDeviceOfCard.put(card, udid);
			return result("success");
		} else if (path.equals("/json/logindevice")) {
			// "no" once, when another device signed in to this device's card after it.
			String udid = opt(q, "udid");
			String card = loginCardOfDevice.get(udid);
			if (card != null && !udid.equals(lastDeviceOfCard.get(card))) {
				loginCardOfDevice.remove(udid);
				int lang = Global.LANG_EN;
				try {
					lang = Integer.parseInt(opt(q, "lang"));
				} catch (NumberFormatException e) {
				}
				String key = lang == Global.LANG_EN ? "en" : lang == Global.LANG_ZHS ? "zhs" : "zht";
				String msg = data.getJSONObject("login_device_msg").getString(key);
				return item(new JSONObject().put("result", "no").put("msg", msg));
			}
			return item(new JSONObject().put("result", "yes").put("msg", ""));
		} else if (path.equals("/lr/api/login")) {
			JSONObject m = member(q.get("card"));
			if (m == null || !checkPassword(m, q.get("password"))) {
				return new JSONObject().put("access_token", "").put("error", "invalid card or password").toString();
			}
			String refresh = newToken();
			refreshTokens.put(refresh, m.getString("card_id"));
			String access = issue(m.getString("card_id"), refresh);
			return tokenJson(access).put("callback", "js-call::signTap::success::" + access).toString();
		} else if (path.equals("/lr/token/refresh")) {
			Token t = accessTokens.get(opt(q, "access_token"));
			if (!opt(q, "secret").equals(Global.WEB_LR_SECRET) || t == null || t.expiry < System.currentTimeMillis()) {
				return emptyToken();
			}
			return tokenJson(opt(q, "access_token")).toString();
		} else if (path.equals("/lr/token/access")) {
			String card = refreshTokens.get(opt(q, "refresh_token"));
			if (!opt(q, "apikey").equals(Global.WEB_LR_APIKEY) || !opt(q, "apisecret").equals(Global.WEB_LR_SECRET) || card == null) {
				return emptyToken();
			}
			return tokenJson(issue(card, opt(q, "refresh_token"))).toString();
		}
		return null;
	}

	private static String item(Object o) throws JSONException {
		return new JSONObject().put("item", o).toString();
	}

	private static String result(String r) throws JSONException {
		return item(new JSONObject().put("result", r));
	}

	/** A list as the app reads it: an object with arbitrary keys. */
	private static JSONObject keyed(JSONArray a) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < a.length(); i++) o.put(String.valueOf(i + 1), a.get(i));
		return o;
	}

	private static void count(Map<String, Integer> map, String key) {
		Integer n = map.get(key);
		map.put(key, n == null ? 1 : n + 1);
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("[^0-9]+");
		String[] y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length && !x[i].equals("") ? Integer.parseInt(x[i]) : 0;
			int v = i < y.length && !y[i].equals("") ? Integer.parseInt(y[i]) : 0;
			if (u != v) return u < v ? -1 : 1;
		}
		return 0;
	}

	/** JSON text with every non-ASCII character written as \\uXXXX. */
	private static String ascii(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	////////////////////////////// tokens //////////////////////////////

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String issue(String card, String refresh) throws JSONException {
		Token t = new Token();
		t.card = card;
		t.refresh = refresh;
		t.expiry = System.currentTimeMillis() + data.optInt("token_life", 3600) * 1000L;
		String access = newToken();
		accessTokens.put(access, t);
		return access;
	}

	private static JSONObject tokenJson(String access) throws JSONException {
		Token t = accessTokens.get(access);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("access_token", access).put("refresh_token", t.refresh)
				.put("expires_in", f.format(new Date(t.expiry)));
	}

	private static String emptyToken() throws JSONException {
		return new JSONObject().put("access_token", "").put("refresh_token", "").put("expires_in", "").toString();
	}

	////////////////////////////// XML //////////////////////////////

	private static String xml(String path, Map<String, String> q) throws JSONException {
		String lang = opt(q, "lang_type");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (path.equals("/xml/redemption")) {
			// With a card id, that member's offers; else the catalogue.
			JSONArray items = data.getJSONArray("redemption");
			if (q.containsKey("user")) {
				JSONObject m = member(q.get("user"));
				items = m == null ? new JSONArray() : m.getJSONArray("offers");
			}
			sb.append("<redemption>\n");
			for (int i = 0; i < items.length(); i++) {
				element(sb, "redemption_item", items.getJSONObject(i), lang, "redemption_item_code", "title",
						"item_details1", "item_details2", "item_details3", "redeem_method", "pic");
			}
			return sb.append("</redemption>\n").toString();
		} else if (path.equals("/xml/profile")) {
			JSONObject m = member(q.get("user"));
			if (m == null || !checkPassword(m, q.get("password"))) return error(sb, "invalid card or password");
			return profile(sb, m, "", lang);
		} else if (path.equals("/xml/profilebytoken")) {
			String token = opt(q, "accesstoken");
			Token t = accessTokens.get(token);
			if (t == null || t.expiry < System.currentTimeMillis()) return error(sb, "invalid token");
			return profile(sb, member(t.card), token, lang);
		} else if (path.equals("/xml/changepwd")) {
			JSONObject m = member(q.get("user"));
			String changed = "0";
			String newPassword = decodePassword(q.get("newpassword"));
			if (m != null && checkPassword(m, q.get("password")) && newPassword != null && !newPassword.equals("")) {
				m.put("password", newPassword);
				m.put("first_login", "1");
				changed = "1";
			}
			sb.append("<card");
			attr(sb, "card_id", m == null ? "" : m.getString("card_id"));
			attr(sb, "change_pwd", changed);
			return sb.append("/>\n").toString();
		} else if (path.equals("/xml/subclubpoints")) {
			JSONObject sub = null;
			JSONObject m = member(q.get("user"));
			if (m != null) {
				JSONArray subs = m.getJSONArray("subclubs");
				for (int i = 0; i < subs.length(); i++) {
					if (subs.getJSONObject(i).getString("code").equals(q.get("subclub"))) sub = subs.getJSONObject(i);
				}
			}
			if (sub == null) return error(sb, "unknown card or sub-club");
			sb.append("<subclub_points>\n<card");
			attr(sb, "card_id", m.getString("card_id"));
			attr(sb, "subclub_point_balance", sub.getString("point"));
			sb.append("/>\n<points>\n");
			JSONArray points = sub.getJSONArray("points");
			for (int i = 0; i < points.length(); i++) {
				element(sb, "point", points.getJSONObject(i), lang, "txndate", "txnshop", "txntype", "subclub_point");
			}
			return sb.append("</points>\n</subclub_points>\n").toString();
		} else if (path.equals("/xml/ecoupon")) {
			JSONObject m = member(q.get("card_id"));
			JSONArray coupons = m == null ? new JSONArray() : m.getJSONArray("coupons");
			sb.append("<coupons>\n");
			for (int i = 0; i < coupons.length(); i++) {
				element(sb, "coupon", coupons.getJSONObject(i), lang, "coupon_barcode", "coupon_image", "coupon_status", "coupon_tnc");
			}
			return sb.append("</coupons>\n").toString();
		} else if (path.equals("/xml/ecouponstat")) {
			JSONObject m = member(q.get("card_id"));
			String barcode = opt(q, "coupon_barcode");
			String result = "0";
			if (m != null) {
				JSONArray coupons = m.getJSONArray("coupons");
				for (int i = 0; i < coupons.length(); i++) {
					if (coupons.getJSONObject(i).getString("coupon_barcode").equals(barcode)) {
						seenCoupons.add(barcode);
						result = "1";
					}
				}
			}
			sb.append("<coupon");
			attr(sb, "coupon_barcode", barcode);
			attr(sb, "result", result);
			return sb.append("/>\n").toString();
		}
		return null;
	}

	private static String profile(StringBuilder sb, JSONObject m, String token, String lang) throws JSONException {
		sb.append("<member>\n<card");
		attr(sb, "AccessToken", token);
		for (String a : new String[] { "first_login", "card_id", "bonus_point_balance", "current_year_point",
				"current_year_expiry_date", "next_year_point", "next_year_expiry_date", "pointvalue" }) {
			attr(sb, a, m.getString(a));
		}
		sb.append("/>\n<points>\n");
		JSONArray points = m.getJSONArray("points");
		for (int i = 0; i < points.length(); i++) {
			element(sb, "point", points.getJSONObject(i), lang, "txndate", "txnshop", "txntype", "basic_point", "bonus_point", "total_point");
		}
		sb.append("</points>\n<subclubs>\n");
		JSONArray subs = m.getJSONArray("subclubs");
		for (int i = 0; i < subs.length(); i++) {
			element(sb, "subclub", subs.getJSONObject(i), lang, "code", "logopic", "txntype", "point");
		}
		return sb.append("</subclubs>\n</member>\n").toString();
	}

	private static String error(StringBuilder sb, String msg) {
		sb.append("<error");
		attr(sb, "msg", msg);
		return sb.append("/>\n").toString();
	}

	/** An element with the named attributes; a name_en or name_ct value is taken by lang_type (E or C). */
	private static void element(StringBuilder sb, String name, JSONObject o, String lang, String... attrs) {
		sb.append('<').append(name);
		for (String a : attrs) {
			String localized = a + (lang.equals("E") ? "_en" : "_ct");
			attr(sb, a, o.has(localized) ? o.optString(localized) : o.optString(a));
		}
		sb.append("/>\n");
	}

	/** Line breaks are left as they are: the app turns them into spaces before parsing. */
	private static void attr(StringBuilder sb, String name, String value) {
		sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	////////////////////////////// members //////////////////////////////

	private static JSONObject member(String card) {
		JSONArray members = data.optJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.optJSONObject(i);
			if (m.optString("card_id").equals(card)) return m;
		}
		return null;
	}

	/** The plain password, or the password as DataManager.rc4Key encodes it (sent after a change). */
	private static boolean checkPassword(JSONObject m, String given) {
		if (given == null) return false;
		String password = m.optString("password");
		return given.equals(password) || password.equals(decodePassword(given));
	}

	/** Undoes DataManager.rc4Key after the URL decoding: Base64, then RC4 keyed with MD5(Global.KEY). */
	private static String decodePassword(String value) {
		if (value == null) return null;
		try {
			byte[] input = Base64.getDecoder().decode(value);
			byte[] key = MessageDigest.getInstance("MD5").digest(Global.KEY.getBytes(UTF8));
			int[] s = new int[256];
			for (int i = 0; i < 256; i++) s[i] = i;
			for (int i = 0, j = 0; i < 256; i++) {
				j = (j + s[i] + (key[i % key.length] & 0xFF)) % 256;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
			}
			byte[] output = new byte[input.length];
			for (int y = 0, i = 0, j = 0; y < input.length; y++) {
				i = (i + 1) % 256;
				j = (j + s[i]) % 256;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
				output[y] = (byte) (input[y] ^ s[(s[i] + s[j]) % 256]);
			}
			return new String(output, UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	////////////////////////////// queries //////////////////////////////

	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null || raw.equals("")) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static String opt(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}
}
