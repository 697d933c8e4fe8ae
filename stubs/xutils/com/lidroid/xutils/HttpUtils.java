/* Stand-in for xUtils 2 (com.lidroid.xutils.HttpUtils), written from the app's calls: GET / POST with query-string
 * fields, a form of text fields or multipart text fields and file / stream parts, and file downloads, on
 * HttpURLConnection in a background thread; the RequestCallBack methods run on the main thread (onStart right away
 * on the calling thread). */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpUtils {

	private static final int BUFFER = 32 * 1024;

	private final int timeout;

	public HttpUtils() {
		this(15 * 1000);
	}

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing here, so a request cannot be cancelled; xUtils returns an HttpHandler for
	 * that.
	 */
	public <T> void send(final HttpMethod method, final String url, final RequestParams params,
			RequestCallBack<T> callBack) {
		new Task<T>(callBack) {
			@Override
			Object work() throws Exception {
				return request(method, url, params, this);
			}
		}.start();
	}

	/**
	 * Like send, returns nothing here, where xUtils returns an HttpHandler that can cancel the
	 * download.
	 */
	public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
			RequestCallBack<File> callBack) {
		new Task<File>(callBack) {
			@Override
			Object work() throws Exception {
				return fetch(url, target, autoResume, autoRename, this);
			}
		}.start();
	}

	/** runs work() on a thread and hands its outcome to the callback on the main thread */
	private abstract static class Task<T> extends Thread {
		final RequestCallBack<T> callBack;
		final Handler handler = new Handler(Looper.getMainLooper());
		int status = 200;

		Task(RequestCallBack<T> callBack) {
			this.callBack = callBack;
		}

		abstract Object work() throws Exception;

		@Override
		public synchronized void start() {
			callBack.onStart();
			super.start();
		}

		void loading(final long total, final long current, final boolean isUploading) {
			if (total > 0) {
				handler.post(new Runnable() {
					public void run() {
						callBack.onLoading(total, current, isUploading);
					}
				});
			}
		}

		@Override
		public void run() {
			try {
				@SuppressWarnings("unchecked")
				final T result = (T) work();
				handler.post(new Runnable() {
					public void run() {
						callBack.onSuccess(new ResponseInfo<T>(result, status));
					}
				});
			} catch (Exception e) {
				final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
				final String msg = e.getMessage();
				handler.post(new Runnable() {
					public void run() {
						callBack.onFailure(error, msg);
					}
				});
			}
		}
	}

	private String request(HttpMethod method, String url, RequestParams params, Task<?> task) throws Exception {
		StringBuilder sb = new StringBuilder(url);
		if (params != null && !params.getQueryStringParams().isEmpty()) {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(form(params.getQueryStringParams()));
		}
		HttpURLConnection conn = open(sb.toString());
		conn.setRequestMethod(method.name());
		if (method == HttpMethod.POST) {
			String boundary = "----xUtilsBoundary" + System.currentTimeMillis();
			byte[] body = multipart(params, boundary);
			if (body.length > 0) {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			} else if (params != null && !params.getBodyParams().isEmpty()) {
				body = form(params.getBodyParams()).getBytes("UTF-8");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			for (int off = 0; off < body.length; off += BUFFER) {
				int n = Math.min(BUFFER, body.length - off);
				out.write(body, off, n);
				task.loading(body.length, off + n, true);
			}
			out.close();
		}
		task.status = check(conn);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes, -1, 0, null);
		in.close();
		conn.disconnect();
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null && type.toLowerCase().contains("charset=")) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
		}
		return new String(bytes.toByteArray(), charset);
	}

	/** name=value fields, URL-encoded and joined with '&' */
	private static String form(List<String[]> fields) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : fields) {
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(p[0], "UTF-8")).append('=');
			if (p[1] != null) {
				sb.append(URLEncoder.encode(p[1], "UTF-8"));
			}
		}
		return sb.toString();
	}

	/** the text fields, file and stream parts as multipart/form-data (an empty body when there are no parts) */
	private static byte[] multipart(RequestParams params, String boundary) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (params == null || params.getBodyParts().isEmpty()) {
			return body.toByteArray();
		}
		for (String[] p : params.getBodyParams()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n")
					.getBytes("UTF-8"));
		}
		for (RequestParams.Part part : params.getBodyParts()) {
			String fileName = part.file != null ? part.file.getName() : part.name;
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name
					+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			InputStream in = part.file != null ? new FileInputStream(part.file) : part.stream;
			copy(in, body, -1, 0, null);
			in.close();
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	private File fetch(String url, String target, boolean autoResume, boolean autoRename, Task<?> task)
			throws Exception {
		File file = new File(target);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		long have = autoResume && file.exists() ? file.length() : 0;
		HttpURLConnection conn = open(url);
		if (have > 0) {
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		}
		if (have > 0 && conn.getResponseCode() == 416) {
			conn.disconnect();
			return file; // nothing left to fetch
		}
		task.status = check(conn);
		if (task.status != 206) {
			have = 0;
		}
		long length = conn.getContentLength();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file, have > 0);
		copy(in, out, length < 0 ? -1 : have + length, have, task);
		out.close();
		in.close();
		String disposition = conn.getHeaderField("Content-Disposition");
		conn.disconnect();
		int at = disposition == null ? -1 : disposition.toLowerCase().indexOf("filename=");
		if (autoRename && at >= 0) {
			String name = disposition.substring(at + 9).split(";")[0].trim().replace("\"", "");
			File renamed = new File(file.getAbsoluteFile().getParentFile(), name);
			if (name.length() > 0 && !renamed.equals(file) && file.renameTo(renamed)) {
				file = renamed;
			}
		}
		return file;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		return conn;
	}

	/** the status code; a status >= 300 throws HttpException */
	private static int check(HttpURLConnection conn) throws IOException, HttpException {
		int code = conn.getResponseCode();
		if (code >= 300) {
			String message = conn.getResponseMessage();
			conn.disconnect();
			throw new HttpException(code, message);
		}
		return code;
	}

	/** percent-encodes the characters a URL may not hold as they are (spaces, non-ASCII, ...) */
	private static String escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length();) {
			int cp = url.codePointAt(i);
			int n = Character.charCount(cp);
			if (cp > 0x20 && cp < 0x7f && "\"<>\\^`{|}".indexOf(cp) < 0) {
				sb.appendCodePoint(cp);
			} else {
				for (byte b : url.substring(i, i + n).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			}
			i += n;
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream out, long total, long current, Task<?> task)
			throws IOException {
		byte[] buf = new byte[BUFFER];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			current += n;
			if (task != null) {
				task.loading(total, current, false);
			}
		}
	}
}
