package com.melvovia.app.session;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Fetches server replies over HTTP GET and parses XML ones into a DOM.
 */
public class XMLParser {

	private static final int TIMEOUT = 15000;

	public XMLParser() {
	}

	/**
	 * GET of url. The body is decoded with the charset of the reply's Content-Type; when none is
	 * given, JSON (which is always UTF-8) as UTF-8 and anything else as ISO-8859-1, which is why
	 * XML replies go through strISO2UNICODE. params is unused; callers pass null. "" on failure.
	 */
	public String getXmlFromUrl(String url, List<String> params) {
		return get(url, "ISO-8859-1");
	}

	/**
	 * GET of a full URL, decoded as the reply's charset, UTF-8 when none is given. "" on failure.
	 */
	public String getweb(String url) {
		return get(url, "UTF-8");
	}

	private String get(String url, String defaultCharset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			is.close();
			return new String(baos.toByteArray(), charsetOf(conn.getContentType(), defaultCharset));
		} catch (Exception e) {
			Log.d("Melvovia", "get failed: " + url + " " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static Charset charsetOf(String contentType, String defaultCharset) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		if (contentType != null && contentType.toLowerCase().contains("json")) return Charset.forName("UTF-8");
		return Charset.forName(defaultCharset);
	}

	/**
	 * Turns text read as ISO-8859-1 back into its bytes and decodes them as UTF-8. Text holding a
	 * character outside ISO-8859-1 was not read that way and is returned as it is.
	 */
	public String strISO2UNICODE(String str) {
		if (str == null) return "";
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) > 0xFF) return str;
		}
		return new String(str.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
	}

	/**
	 * Parses xml into a DOM; null when it is not well formed.
	 */
	public Document getDomElement(String xml, boolean namespaceAware) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(namespaceAware);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			return db.parse(is);
		} catch (Exception e) {
			Log.d("Melvovia", "xml parse error: " + e);
			return null;
		}
	}

	/**
	 * The attribute's value with entities decoded; "" when the attribute or the element is missing.
	 */
	public String getAttributeValue(Element e, String name) {
		if (e == null) return "";
		return e.getAttribute(name);
	}

	/**
	 * Escapes each '&' that does not start an XML entity or character reference, so text such as
	 * HTML in coupon terms parses.
	 */
	public String convertSpecialChars(String xml) {
		return xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#[xX][0-9a-fA-F]+);)", "&amp;");
	}
}
