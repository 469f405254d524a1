/*
 * Fallback run on outer that builds the track info from the AudioItem alone and replaces
 * DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are cleared before dialog 2 opens.
 */
final class Audio182511_AssetFailureRunnable
    implements Runnable
{

    Audio182511_AssetFailureRunnable(Audio182511 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio182511.DIALOG_GETTING_TRACK_INFO);
        outer.showAlbumView();
        // configOptionsMenu runs here before showingTrackInfo is set, which is the opposite of the
        // order in the local listener.
        outer.configOptionsMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showAlbumArtwork();
        // The flag is set before showDialog, so it already holds when the track-info dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio182511.DIALOG_TRACK_INFO);
    }

    final Audio182511 outer;
    final AudioItem item;
}
