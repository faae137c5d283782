/*
 * Holds the song title and six status counts that StreamInfoTask parses; the counts are
 * package-visible so the task can fill them after construction.
 */
package com.mivorio.dev442089.app485343;

/** A live stream's status, as a Shoutcast server reports it on its /7.html page. */
final class TrackInfo {

	/**
	 * Shared by all callers, so its title stays "" and its counts must stay 0.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	private final String streamTitle;
	/** 0 means offline: the server has no source for the stream. */
	int status;
	int currentListeners;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;

	TrackInfo(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	String getStreamTitle() {
		return streamTitle;
	}

	/** The one instance that stands for "no info"; the screens compare against it with ==. */
	static TrackInfo empty() {
		return EMPTY;
	}
}
