package com.zennerel.oreoandroid8.sounds;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are cleared before dialog 2 opens.
 */
final class Audio182511$17
    implements Runnable
{

    Audio182511$17(Audio182511 audio182511, AudioItem audioitem)
    {
        outer = audio182511;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.showAlbumView();
        outer.configOptionsMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showAlbumArtwork();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio182511 outer;
    final AudioItem item;
}
