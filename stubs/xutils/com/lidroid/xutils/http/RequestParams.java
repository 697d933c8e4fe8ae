/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: query-string fields (appended to the
 * URL), text body fields and file / stream body parts (sent by HttpUtils as a form, or as multipart/form-data when
 * there are parts). */
package com.lidroid.xutils.http;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	/** a body part: a file, or a stream with its length */
	public static final class Part {
		public final String name;
		public final File file;
		public final InputStream stream;
		public final long length;

		Part(String name, File file, InputStream stream, long length) {
			this.name = name;
			this.file = file;
			this.stream = stream;
			this.length = length;
		}
	}

	private final List<String[]> queryParams = new ArrayList<String[]>();
	private final List<Part> bodyParts = new ArrayList<Part>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		bodyParts.add(new Part(name, file, null, file.length()));
	}

	public void addBodyParameter(String name, InputStream stream, long length) {
		bodyParts.add(new Part(name, null, stream, length));
	}

	/**
	 * This stub gives name/value string pairs, where xUtils gives Apache NameValuePair objects.
	 */
	public List<String[]> getQueryStringParams() {
		return queryParams;
	}

	public List<String[]> getBodyParams() {
		return bodyParams;
	}

	public List<Part> getBodyParts() {
		return bodyParts;
	}
}
