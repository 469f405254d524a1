/*
 * Receives the tag-reading result for one AudioItem and fills outer's trackInfo fields for the
 * track-info dialog. The item gives the title and description; the result gives artist, album and
 * year.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Fills the track fields from the metadata result. A null result leaves artist, album and year
 * empty, and the shoutcast field is always cleared.
 */
final class Audio182511_LocalTrackListener
    implements ResultCallback
{

    Audio182511_LocalTrackListener(Audio182511 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field and
        // showingTrackInfo are set.
        outer.removeDialog(Audio182511.DIALOG_GETTING_TRACK_INFO);
        outer.showAlbumView();
        // The title comes from the item even when the tags were read.
        outer.trackInfoTitle = item.title;
        // Both branches assign every tag field, so nothing from the previous track survives,
        // whether or not reading succeeded.
        if (trackMetadata != null)
        {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showAlbumArtwork();
        outer.showingTrackInfo = true;
        // The menu is configured after showingTrackInfo is true. The asset fallback calls it
        // before setting any field.
        outer.configOptionsMenu();
        outer.showDialog(Audio182511.DIALOG_TRACK_INFO);
    }

    final Audio182511 outer;
    final AudioItem item;
}
