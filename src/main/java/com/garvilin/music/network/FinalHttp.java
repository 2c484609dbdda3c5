package com.garvilin.music.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 表单POST: 在后台线程请求, 回调在主线程
 */
public class FinalHttp {
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "FinalHttp");
		t.setDaemon(true);
		return t;
	});
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static String getUrlWithQueryString(String url, AjaxParams params) {
		return url + "?" + params.getParamString();
	}

	public void post(final String url, final AjaxParams params, final AjaxCallBack<String> callBack) {
		handler.post(() -> callBack.onStart());
		executor.execute(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				writeBody(conn, params);
				final int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					final String msg = conn.getResponseMessage();
					conn.disconnect();
					handler.post(() -> callBack.onFailure(new IOException("HTTP " + code), code, msg));
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				copy(in, bos);
				in.close();
				conn.disconnect();
				final String body = bos.toString("UTF-8");
				handler.post(() -> callBack.onSuccess(body));
			} catch (final Exception e) {
				handler.post(() -> callBack.onFailure(e, -1, e.getMessage()));
			}
		});
	}

	private static void writeBody(HttpURLConnection conn, AjaxParams params) throws IOException {
		if (params.fileParams.isEmpty()) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.getParamString().getBytes("UTF-8"));
			out.close();
			return;
		}
		// 含文件时用 multipart/form-data
		String boundary = "----FinalHttp" + System.currentTimeMillis();
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> e : params.urlParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> e : params.fileParams.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(e.getValue());
			copy(in, out);
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
