/*
 * Fetches a remote audio file's tags on AsyncTask's worker thread and hands them to the listener
 * on the main thread; the inherited readMetadata builds the TrackMetadata from the prepared
 * retriever.
 */
package com.mivorio.dev442089.app485343;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
final class RemoteInfoTask extends MetadataTask<String, TrackMetadata> {

	private final MetadataListener listener;

	RemoteInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		// Only urls[0] is read; further URLs are ignored.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The headers form takes an http URL on every version; older ones read only local paths with the plain one.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// the file can't be reached or read
			e.printStackTrace();
			// A null result still reaches onMetadata, so the listener must accept null.
			return null;
		} finally {
			try {
				// Runs on success and failure alike, so the retriever is always released.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
