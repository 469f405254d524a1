/*
 * Fallback run on outer that builds the track info from the AudioItem alone and replaces
 * DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are cleared before dialog 2 opens.
 */
final class Audio182418_AssetFailureRunnable
    implements Runnable
{

    Audio182418_AssetFailureRunnable(Audio182418 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio182418.DIALOG_GETTING_TRACK_INFO);
        outer.showAlbumView();
        // Here configOptionsMenu runs before showingTrackInfo becomes true, which is the reverse
        // of the local listener's order.
        outer.configOptionsMenu();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showAlbumArtwork();
        // The flag is set before showDialog, so it already holds when the track-info dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio182418.DIALOG_TRACK_INFO);
    }

    final Audio182418 outer;
    final AudioItem item;
}
