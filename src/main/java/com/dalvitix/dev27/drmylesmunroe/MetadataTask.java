package com.dalvitix.dev27.drmylesmunroe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page /7.html on a stream's host and port and delivers it on the main
 * thread as ShoutcastMetadata, or ShoutcastMetadata.empty() when it can't (a LoadListener hears
 * the error first: see the codes of onLoadError). A cancelled task delivers nothing.
 */
public class MetadataTask extends TrackInfoLoader<String> {

	/** The load error of a page that could not be read (html is null). */
	static final int NETWORK_ERROR = -2;

	public interface Listener {
		void onMetadataLoaded(ShoutcastMetadata metadata);
	}

	public interface LoadListener {
		void onShoutcastMetadataLoaded(ShoutcastMetadata metadata);

		/**
		 * @param responseCode ShoutcastMetadata.MALFORMED (-1: no parsable body) or SHORT (-3: too
		 *            few fields), both with the page; NETWORK_ERROR (-2, html null); or an HTTP
		 *            status other than 200 (html null)
		 */
		void onLoadError(String html, int responseCode);
	}

	private final Listener listener;
	private final LoadListener loadListener;
	private ShoutcastMetadata metadata = ShoutcastMetadata.empty();
	private String errorHtml;
	private int errorCode;

	public MetadataTask(Listener listener) {
		this.listener = listener;
		this.loadListener = null;
	}

	public MetadataTask(LoadListener loadListener) {
		this.listener = null;
		this.loadListener = loadListener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		String html = null;
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(),
				stream.getPort(), "/7.html").openConnection();
			// A Shoutcast server answers /7.html to browsers only; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					errorCode = code;
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; ) {
					page.append(line).append('\n');
				}
				reader.close();
				html = page.toString();
			} finally {
				connection.disconnect();
			}
			metadata = ShoutcastMetadata.parse(html);
		} catch (IOException e) {
			errorCode = NETWORK_ERROR;
		} catch (ShoutcastMetadata.BadPageException e) {
			errorHtml = html;
			errorCode = e.code;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (loadListener != null) {
			if (errorCode != 0) {
				loadListener.onLoadError(errorHtml, errorCode);
			}
			loadListener.onShoutcastMetadataLoaded(metadata);
		} else {
			listener.onMetadataLoaded(metadata);
		}
	}
}
