package com.zennerel.oreoandroid8.sounds;

/**
 * Fills the track fields from the metadata result. A null result leaves artist, album and year
 * empty, and the shoutcast field is always cleared.
 */
final class Audio182511$16
    implements ResultCallback
{

    Audio182511$16(Audio182511 audio182511, AudioItem audioitem)
    {
        outer = audio182511;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, after every track field and
        // showingTrackInfo are set.
        outer.removeDialog(3);
        outer.showAlbumView();
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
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
        outer.configOptionsMenu();
        outer.showDialog(2);
    }

    final Audio182511 outer;
    final AudioItem item;
}
