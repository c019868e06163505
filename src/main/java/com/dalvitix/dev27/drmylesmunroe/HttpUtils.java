package com.dalvitix.dev27.drmylesmunroe;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

/** SKELETON: to be written for real. */
public final class HttpUtils {

	public interface DownloadListener {
		int getUpdateThreshold();

		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long downloadedBytes);
	}

	private HttpUtils() {
	}

	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		return null;
	}

	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		return false;
	}

	public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
	}
}
