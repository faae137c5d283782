/*
 * Reads the tags of one asset track on a worker task and hands the result to a MetadataListener.
 * doInBackground opens only the first descriptor it is given in a MediaMetadataRetriever and reads
 * it with readMetadata. It returns null when the data can't be read. onPostExecute passes the
 * result, null included, to the listener.
 */
package com.mivorio.dev442089.app485343;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataListener listener;

	AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor may point into a larger file, so the start offset and length
			// mark where this track's bytes lie.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// the file can't be read
			e.printStackTrace();
			// A null result still reaches onPostExecute, so the listener must handle a missing
			// TrackMetadata.
			return null;
		} finally {
			try {
				// Runs in finally, so the retriever is released after both a read and a failure.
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
