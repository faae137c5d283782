/*
 * Gives the AsyncTask-based track-info lookups a shared helper that copies the artist, album and
 * year tags from a prepared MediaMetadataRetriever into a TrackMetadata.
 */
package com.mivorio.dev442089.app485343;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** The base of the track-info lookups; a screen keeps the running one so it can cancel it. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The retriever's artist, album and year, or null when it has none of them. */
	static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with only some of the tags still yields an object, with its missing fields null.
		if (metadata.artist == null && metadata.album == null && metadata.year == null)
			return null;
		return metadata;
	}
}
