/*
 * doInBackground fetches the status page, extracts the text between the body tags and parses its
 * seven comma-separated fields into a TrackInfo. On any failure it leaves a code in errorCode and
 * returns null. onPostExecute then runs on the main thread and reports either the parsed info or
 * the code plus the shared empty info, so the listener always receives onTrackInfo.
 */
package com.mivorio.dev442089.app485343;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the page that a Shoutcast server serves at /7.html of the
 * stream's host and port. Its body is one line,
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle, and the
 * song title may itself contain commas.
 */
final class StreamInfoTask extends MetadataTask<String, TrackInfo> {

	interface TrackListener {
		void onTrackInfo(TrackInfo info);

		/**
		 * streamUrl is the stream URL whose /7.html could not be read: the screens keep it for -1 and -3
		 * so the page is not fetched again for that stream. The codes:
		 * -1: the page has no body, so it is not a status page;
		 * -2: no page, the connection or the read failed (worth trying again later);
		 * -3: the body is not the status line (fewer than seven fields, or a count not a number).
		 */
		void onTrackError(String streamUrl, int errorCode);
	}

	/**
	 * Non-greedy and DOTALL, so it takes the first body element even when its text spans lines, in
	 * any letter case.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackListener listener;
	/**
	 * Both are written on the worker thread and read in onPostExecute; AsyncTask orders the two
	 * calls, so no other synchronisation is used.
	 */
	private String url;
	private int errorCode;

	StreamInfoTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Kept so that a failure can be reported with the stream URL it concerns.
		url = urls[0];
		String page;
		try {
			page = readPage(url);
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -2;
			return null;
		}
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			errorCode = -1;
			return null;
		}
		// The limit of 7 keeps later commas in the title: "4,1,9,100,3,128,Band - Song, Live"
		// gives fields[6] "Band - Song, Live".
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 7) {
			errorCode = -3;
			return null;
		}
		TrackInfo info = new TrackInfo(fields[6]);
		try {
			// Each count is trimmed, so "4, 1" still parses; one bad count discards the whole
			// info.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		}
		return info;
	}

	/** An error is reported first, then the empty info, which shows the dialog without status. */
	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			listener.onTrackError(url, errorCode);
			info = TrackInfo.empty();
		}
		listener.onTrackInfo(info);
	}

	private static String readPage(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		// A Shoutcast server sends the audio instead of the page to a client that is not a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// getInputStream throws for a failed connection or an HTTP error status, which
			// doInBackground turns into code -2.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			// Lines are rejoined with newlines, which the DOTALL pattern spans.
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
			reader.close();
			return text.toString();
		} finally {
			// Runs after a failed read too, so the connection is dropped either way.
			connection.disconnect();
		}
	}
}
