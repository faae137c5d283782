/*
 * Runnable that shows the track-info dialog for an item whose tags are not read. It fills the
 * owner's fields from the item's title and description alone, blanks artist, album, year and
 * shoutcast, refreshes the views and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev442089.app485343;

final class Audio67440NoMetadataRunnable
    implements Runnable
{

    Audio67440NoMetadataRunnable(Audio67440 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    final Audio67440 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as the null-metadata path, except stopTrackInfoLoading runs before the fields are
        // filled rather than after.
        owner.removeDialog(Audio67440.DIALOG_GET_TRACK_INFO);
        owner.hideTrackInfoLoading();
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // Set before showDialog, as in Audio67440MetadataListener.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio67440.DIALOG_TRACK_INFO);
    }
}
