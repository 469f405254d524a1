package com.zennerel.oreoandroid8.sounds;

/**
 * Shows track info with only title and description; unlike the metadata path, access$4800 runs
 * before the fields are filled.
 */
final class Audio182178$17 implements Runnable {

	final Audio182178 owner;
	final AudioItem item;

	Audio182178$17(Audio182178 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audio182178.access$4600(owner);
		Audio182178.access$4800(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio182178.access$4400(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
