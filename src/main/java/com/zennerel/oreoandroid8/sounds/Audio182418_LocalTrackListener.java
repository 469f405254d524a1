/*
 * Receives the tag-reading result for one AudioItem and shows it in outer's track-info dialog. The
 * item gives the title and description; the result gives artist, album and year.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Fills the track fields from the metadata result. A null result leaves artist, album and year
 * empty, and the shoutcast field is always cleared.
 */
final class Audio182418_LocalTrackListener
    implements ResultCallback
{

    Audio182418_LocalTrackListener(Audio182418 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field and
        // showingTrackInfo are set.
        outer.removeDialog(Audio182418.DIALOG_GETTING_TRACK_INFO);
        outer.showAlbumView();
        // The title comes from the item even when the tags were read.
        outer.trackTitle = item.title;
        // Every field is assigned in both branches rather than skipped, so values left from an
        // earlier track are always overwritten.
        if (trackMetadata != null)
        {
            outer.trackArtist = trackMetadata.artist;
            outer.trackAlbum = trackMetadata.album;
            outer.trackYear = trackMetadata.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showAlbumArtwork();
        outer.showingTrackInfo = true;
        // The menu is configured after showingTrackInfo is true. The asset fallback calls it
        // before setting any field.
        outer.configOptionsMenu();
        outer.showDialog(Audio182418.DIALOG_TRACK_INFO);
    }

    final Audio182418 outer;
    final AudioItem item;
}
