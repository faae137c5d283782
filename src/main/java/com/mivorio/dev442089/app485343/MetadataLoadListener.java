/*
 * When a track's metadata arrives, fills the activity's track info fields from the metadata and
 * the item, refreshes the views, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev442089.app485343;

/** Upon notification of metadata ready, calls activity state method to show track info  */
final class MetadataLoadListener implements MetadataListener {

	final Audio67446 audio;
	final AudioItem item;
	
	MetadataLoadListener(Audio67446 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		
		// Hide the Loading dialog
		audio.removeDialog(3);		
		audio.hideTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// A null metadata sets artist, album and year to empty strings, so values left over from
		// an earlier track are overwritten.
		if (metadata != null) {
	        audio.trackInfoArtist = metadata.artist;
	        audio.trackInfoAlbum = metadata.album;
	        audio.trackInfoYear = metadata.year;
		}
		else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
		}
        // The shoutcast field is always cleared, because metadata does not supply it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;			
		audio.stopTrackInfoLoading();
        audio.showDialog(2);
	}
	
}
