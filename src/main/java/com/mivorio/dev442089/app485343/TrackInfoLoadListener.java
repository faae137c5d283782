package com.mivorio.dev442089.app485343;

/** Upon notification of track info ready, calls activity state method to show it  */
final class TrackInfoLoadListener implements StreamInfoTask.TrackListener {

	final Audio67446 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio67446 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Any other error code is ignored: lastBadStreamUrl keeps its old value and nothing is shown.
	 */
	@Override
	public final void onTrackError(String streamUrl, int errorCode) {
		// Keep the URL only for these two error codes
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadStreamUrl = streamUrl;
	}

	
}
