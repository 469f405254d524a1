package com.zennerel.oreoandroid8.sounds;

/**
 * Fills the track fields from the metadata result. A null result leaves artist, album and year
 * empty, and the shoutcast field is always cleared.
 */
final class Audio182418$16
    implements ResultCallback
{

    Audio182418$16(Audio182418 audio182418, AudioItem audioitem)
    {
        outer = audio182418;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field and
        // showingTrackInfo are set.
        outer.removeDialog(3);
        outer.showAlbumView();
        outer.trackTitle = item.title;
        if (trackmetadata != null)
        {
            outer.trackArtist = trackmetadata.artist;
            outer.trackAlbum = trackmetadata.album;
            outer.trackYear = trackmetadata.year;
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
        outer.configOptionsMenu();
        outer.showDialog(2);
    }

    final Audio182418 outer;
    final AudioItem item;
}
