/*
 * Turns the tags read for one AudioItem into the owner Audio67442 screen's track-info dialog. It
 * fills the owner's trackInfo fields, refreshes their views and opens dialog 2. The item is fixed
 * at construction, so the dialog describes the track that was asked about.
 */
package com.mivorio.dev442089.app485343;

final class Audio67442MetadataListener
    implements MetadataListener
{

    Audio67442MetadataListener(Audio67442 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    final Audio67442 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 opens. Null metadata blanks artist, album and year
        // so nothing is left over from an earlier track.
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        // Title and description come from the playlist item, not the tags, so they are filled even
        // when metadata is null.
        owner.trackInfoTitle = item.title;
        if(metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here. showingTrackInfo is set before
        // showDialog(2).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is set, so the views never mix the new title with the
        // previous track's tags.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopTrackInfoLoading();
        owner.showDialog(2);
    }
}
