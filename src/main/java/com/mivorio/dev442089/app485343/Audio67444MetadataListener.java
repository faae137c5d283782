/*
 * Fills the owner's track-info fields from the item and its fetched metadata, then shows the track
 * info dialog in place of the getting-track-info one.
 */
package com.mivorio.dev442089.app485343;

final class Audio67444MetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio67444 owner;
	Audio67444MetadataListener(Audio67444 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) 
	{
		// The getting-track-info dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio67444.DialogId.GETTING_TRACK_INFO);
		owner.hideTrackInfoLoading();

		owner.trackInfoTitle = item.title;
		// When the metadata is null, artist, album and year are blanked so that values from a
		// previous track do not show.
		if (metadata != null) 
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else 
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoLoading();
		owner.showDialog(Audio67444.DialogId.TRACK_INFO); 
	}
}
