/*
 * Forwards a StreamInfoTask's outcome for one AudioItem to the owner Audio67440 screen. Track info
 * goes to showTrackInfo together with the item fixed at construction, and some errors store the
 * stream URL.
 */
package com.mivorio.dev442089.app485343;

final class Audio67440TrackListener
    implements StreamInfoTask.TrackListener
{

    Audio67440TrackListener(Audio67440 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    final Audio67440 owner;
    final AudioItem item;

    @Override
    public final void onTrackError(String streamUrl, int errorCode)
    {
        // Only codes -3 and -1 keep the stream URL in lastBadStreamUrl. Every other error code is
        // ignored here.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadStreamUrl = streamUrl;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The item passes along, so the owner knows which track the info belongs to.
        owner.showTrackInfo(item, trackInfo);
    }
}
