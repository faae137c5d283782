package com.mivorio.dev442089.app485343;

final class Audio67440$18
    implements Runnable
{

    Audio67440$18(Audio67440 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
    final Audio67440 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as the null-metadata path, except stopTrackInfoLoading runs before the fields are
        // filled rather than after.
        outer.removeDialog(3);
        outer.hideTrackInfoLoading();
        outer.stopTrackInfoLoading();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
