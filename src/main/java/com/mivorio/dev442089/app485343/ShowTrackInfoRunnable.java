package com.mivorio.dev442089.app485343;

/** Shows the Track Info dialog without metadata, only with the track title and description. */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio67446 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio67446 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
        
	@Override
	public final void run() {
		
		// Hide the Loading dialog and clear the current track state
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		audio.stopTrackInfoLoading();
		audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // Every metadata field is blanked so no value from an earlier track remains in the view.
        audio.trackInfoShoutcast = "";
				
		// Only the title and description are shown
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set before showDialog, the same order MetadataLoadListener uses.
        audio.showingTrackInfo = true;		
        audio.showDialog(2);
	}
	
}
