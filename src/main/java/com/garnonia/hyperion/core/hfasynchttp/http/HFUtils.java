/*
 * Builds a request URL with query parameters. The base URL is first normalised by decoding it and
 * rebuilding it through URL and URI, then each map entry is percent-encoded as key=value and
 * joined with '&'. The encoding helpers work on the UTF-8 bytes of each string.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;

@Deprecated
public class HFUtils {

	public static String getFullUrl(String baseUrl, Map<String, String> paramsMap) {
		if (paramsMap != null) {
			StringBuffer urlWithParams = new StringBuffer();
			try {
				/*
				 * 对URL先decode再encode
				 */
				String decodedUrl = URLDecoder.decode(baseUrl, "UTF-8");
				URL url = new URL(decodedUrl);
				URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
						url.getRef());
				// toASCIIString percent-encodes any non-ASCII characters, so the base URL that is
				// kept is pure ASCII.
				baseUrl = uri.toASCIIString();
			} catch (Exception e) {
				// If decoding, URL parsing or URI building throws, the error is only logged and
				// the original baseUrl is used unchanged.
				HFLogger.e("HFUtils", "getUrlWithQueryString encoding URL" + e);
			}
			urlWithParams.append(baseUrl);
			if (urlWithParams.indexOf("?", 0) < 0 && paramsMap.size() > 0) {
				urlWithParams.append("?");
			} else if (paramsMap.size() > 0 && urlWithParams.charAt(urlWithParams.length() - 1) != '?'
					&& urlWithParams.charAt(urlWithParams.length() - 1) != '&') {
				urlWithParams.append("&");
			}
			Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> parem = iterator.next();
				/*
				 * 对key-value 分别转义
				 */
				String key = urlEncode(parem.getKey(), "UTF-8");
				String value = urlEncode(parem.getValue(), "UTF-8");
				urlWithParams.append(key).append("=").append(value);

				if (iterator.hasNext()) {
					urlWithParams.append("&");
				}
			}
			return urlWithParams.toString();
		}
		return baseUrl;
	}

	/**
	 * 对URL后缀的 key 或 value 转义
	 */
	private static String urlEncode(String content, String charset) {
		if (content == null) {
			return null;
		}
		// The BitSet is empty, so no byte counts as safe: every byte is percent-encoded except a
		// space, which becomes '+'. For example, "a b" encodes to %61+%62.
		return percentEncode(content, Charset.forName(charset), new BitSet(256), true);
	}

	private static String percentEncode(String content, Charset encoding, BitSet safechars, boolean blankAsPlus) {
		if (content == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		ByteBuffer bb = encoding.encode(content);
		while (bb.hasRemaining()) {
			// Masking with 0xFF turns the signed byte into the range 0..255, so it can index the
			// BitSet and split into two hex digits.
			int b = bb.get() & 0xFF;
			if (safechars.get(b)) {
				buf.append((char) b);
			} else if (blankAsPlus && b == ' ') {
				buf.append('+');
			} else {
				buf.append("%");
				// The high and low nibbles become uppercase hex digits, so the byte 0xC3 is
				// written as %C3.
				char hex1 = Character.toUpperCase(Character.forDigit(((b >> 4) & 0xF), 16));
				char hex2 = Character.toUpperCase(Character.forDigit((b & 0xF), 16));
				buf.append(hex1);
				buf.append(hex2);
			}
		}
		return buf.toString();
	}
}
