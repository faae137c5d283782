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
        // Same result as the null-metadata path, except access$5500 runs before the fields are
        // filled rather than after.
        outer.removeDialog(3);
        Audio67440.access$5300(outer);
        Audio67440.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio67440.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
