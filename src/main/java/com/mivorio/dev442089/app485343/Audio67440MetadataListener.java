/*
 * Turns the tags read for one AudioItem into the owner screen's track-info dialog. It fills the
 * owner's trackInfo fields, refreshes their views and opens DIALOG_TRACK_INFO. The item is fixed
 * at construction, so the dialog describes the track that was asked about.
 */
package com.mivorio.dev442089.app485343;

final class Audio67440MetadataListener
    implements MetadataListener
{

    Audio67440MetadataListener(Audio67440 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    final Audio67440 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // DIALOG_GET_TRACK_INFO is removed before DIALOG_TRACK_INFO opens. Null metadata blanks
        // artist, album and year so nothing is left over from an earlier track.
        owner.removeDialog(Audio67440.DIALOG_GET_TRACK_INFO);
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
        // showDialog(DIALOG_TRACK_INFO).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is set, so the views never mix the new title with the
        // previous track's tags.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopTrackInfoLoading();
        owner.showDialog(Audio67440.DIALOG_TRACK_INFO);
    }
}
