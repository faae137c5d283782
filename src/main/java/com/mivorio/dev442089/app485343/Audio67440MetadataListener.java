package com.mivorio.dev442089.app485343;

final class Audio67440$17
    implements MetadataListener
{

    Audio67440$17(Audio67440 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
    final Audio67440 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 opens. Null metadata blanks artist, album and year
        // so nothing is left over from an earlier track.
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        if(metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here. showingTrackInfo is set before
        // showDialog(2).
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.stopTrackInfoLoading();
        outer.showDialog(2);
    }
}
