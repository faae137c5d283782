/*
 * Runnable that shows dialog 2 for an item whose tags are not read. It fills the owner's fields
 * from the item's title and description alone and blanks artist, album, year and shoutcast before
 * refreshing the views.
 */
package com.mivorio.dev442089.app485343;

final class Audio67442NoMetadataRunnable
    implements Runnable
{

    Audio67442NoMetadataRunnable(Audio67442 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    final Audio67442 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as the null-metadata path, except stopTrackInfoLoading runs before the fields are
        // filled rather than after.
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.stopTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // Set before showDialog, as in Audio67442MetadataListener.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
