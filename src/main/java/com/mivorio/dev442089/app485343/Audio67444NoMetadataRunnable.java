/*
 * Shows the track info dialog for an item with no metadata. The loading dialog and indicator are
 * cleared, artist, album, year and shoutcast info are blanked, and only the title and description
 * come from the item.
 */
package com.mivorio.dev442089.app485343;

final class Audio67444NoMetadataRunnable implements Runnable {
	final AudioItem item;
	final Audio67444 owner;
	Audio67444NoMetadataRunnable(Audio67444 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(Audio67444.DialogId.GETTING_TRACK_INFO);
		owner.hideTrackInfoLoading();
		owner.stopTrackInfoLoading();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio67444.DialogId.TRACK_INFO);
	}
}
