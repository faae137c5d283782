package com.mivorio.dev442089.app485343;

/**
 * Passes track info for one item to its owner; errors only record the stream URL.
 */
final class Audio67444TrackListener implements StreamInfoTask.TrackListener {
	final AudioItem item;
	final Audio67444 owner;
	Audio67444TrackListener(Audio67444 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackError(String streamUrl, int errorCode) {
		// only these two error codes keep the stream URL
		if (errorCode == -3
				|| errorCode == -1) 
		{ 
			// Any other error code is dropped without a visible effect.
			owner.lastBadStreamUrl = streamUrl; 
		}
	}
}
