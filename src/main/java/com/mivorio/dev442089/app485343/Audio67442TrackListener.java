package com.mivorio.dev442089.app485343;

final class Audio67442$16
    implements StreamInfoTask.TrackListener
{

    Audio67442$16(Audio67442 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }
    final Audio67442 outer;
    final AudioItem item;

    @Override
    public final void onTrackError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error code is
        // ignored here.
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }
}
