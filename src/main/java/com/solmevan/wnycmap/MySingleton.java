package com.solmevan.wnycmap;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app, created from the application context. When the
 * system property serviceUrl is set (for example http://127.0.0.1:8080/), the scheme and host of
 * every request are replaced by it before sending.
 */
public class MySingleton {

	private static MySingleton instance;

	private final RequestQueue requestQueue;

	private MySingleton(Context context) {
		final String serviceUrl = System.getProperty("serviceUrl");
		HurlStack stack = new HurlStack(serviceUrl == null ? null : new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				// "https://host.example/tables/x" keeps "/tables/x" behind the service address.
				int pathStart = originalUrl.indexOf('/', originalUrl.indexOf("://") + 3);
				return serviceUrl.replaceAll("/+$", "") + originalUrl.substring(pathStart);
			}
		});
		requestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
	}

	public static synchronized MySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new MySingleton(context);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
