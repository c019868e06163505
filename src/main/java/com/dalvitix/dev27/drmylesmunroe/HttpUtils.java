package com.dalvitix.dev27.drmylesmunroe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Opens HTTP connections and streams their bodies to files, reporting progress. */
public final class HttpUtils {

	/** Follows one download: told the total first, then the bytes received so far. */
	public interface DownloadListener {
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long downloadedBytes);
	}

	private HttpUtils() {
	}

	/**
	 * Connects to the URL, following redirects, and returns the connection once it answers 2xx.
	 * Any other answer disconnects and throws an IOException. Null headers are not sent.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + url);
		}
		return connection;
	}

	/**
	 * True when the response's media type (its parameters left out, case ignored) is one of the
	 * given types. A response with no content type is acceptable.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int semicolon = contentType.indexOf(';');
		String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
		for (String type : unacceptableTypes) {
			if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the connection's body to the file, then disconnects. The listener is told the total
	 * (-1 when unknown), and onProgress is called every getUpdateThreshold() bytes and at the end.
	 * When onProgress returns true, or the transfer fails, the partial file is deleted.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		boolean complete = false;
		try {
			long total = connection.getContentLengthLong();
			listener.setTotalBytes(total);
			long threshold = Math.max(1, listener.getUpdateThreshold());
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[16384];
					long downloaded = 0;
					long reported = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						downloaded += count;
						if (downloaded - reported >= threshold) {
							reported = downloaded;
							if (listener.onProgress(downloaded)) {
								return;
							}
						}
					}
					if (reported != downloaded || downloaded == 0) {
						if (listener.onProgress(downloaded)) {
							return;
						}
					}
					complete = true;
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
