/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the HTTP methods HttpUtils.send takes. */
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	private HttpRequest() {
	}
}
