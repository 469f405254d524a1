/*
 * Runs on owner to swap dialog 3 for dialog 2 and fill the track info from the AudioItem alone,
 * with every tag field blank.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Shows track info with only title and description; unlike the metadata path, configOptionsMenu runs
 * before the fields are filled.
 */
final class Audio182178_AssetFailureRunnable implements Runnable {

	final Audio182178 owner;
	final AudioItem item;

	Audio182178_AssetFailureRunnable(Audio182178 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it is gone before any field changes and before dialog 2
		// opens.
		owner.removeDialog(3);
		
		owner.showAlbumView();
		owner.configOptionsMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showAlbumArtwork();
		// The flag is set before showDialog(2), so it already holds when that dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
