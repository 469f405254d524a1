/*
 * Callback given to the tag reader for one AudioItem. The item supplies the title and description,
 * and the result supplies artist, album and year.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Fills the track-info fields from the metadata result, closes dialog 3 and opens dialog 2.
 */
final class Audio182178_LocalTrackListener implements ResultCallback {

	final Audio182178 owner;
	final AudioItem item;

	Audio182178_LocalTrackListener(Audio182178 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.showAlbumView();
		// The title always comes from the item, even when tags were read.
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previous track are not
		// shown.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showAlbumArtwork();
		owner.showingTrackInfo = true;
		// The menu is configured only after every field and showingTrackInfo are set. The asset
		// fallback does this the other way round.
		owner.configOptionsMenu();
		owner.showDialog(2);
	}
	
}
