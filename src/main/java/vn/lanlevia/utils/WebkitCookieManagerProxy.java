/*
 * Overrides both cookie hooks of java.net.CookieManager so they read and write the WebView cookie
 * jar instead of the store passed to the constructor.
 */
package vn.lanlevia.utils;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebView's CookieManager, so
 * HttpURLConnection (and Volley over it) and the WebViews share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {

	private final android.webkit.CookieManager mWebkitCookieManager;

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
		super(store, cookiePolicy);
		mWebkitCookieManager = android.webkit.CookieManager.getInstance();
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) {
		if (uri == null || responseHeaders == null) {
			return;
		}
		String url = uri.toString();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			String name = header.getKey();
			// Only Set-Cookie and Set-Cookie2 headers are copied, matched case-insensitively, and
			// each value is stored separately under the request URL.
			if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
				for (String value : header.getValue()) {
					mWebkitCookieManager.setCookie(url, value);
				}
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		// The WebView returns all cookies for the URL as one string, which is sent back as a
		// single Cookie header; with no cookies, or a null URI, the map is empty.
		String cookie = uri == null ? null : mWebkitCookieManager.getCookie(uri.toString());
		if (cookie != null) {
			cookies.put("Cookie", Collections.singletonList(cookie));
		}
		return cookies;
	}
}
