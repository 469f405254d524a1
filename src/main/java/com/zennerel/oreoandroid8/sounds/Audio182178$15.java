package com.zennerel.oreoandroid8.sounds;

/**
 * Forwards the fetched info for item to owner.
 */
final class Audio182178$15 implements StreamLoadTask.TrackListener {
	
	final Audio182178 owner;
	final AudioItem item;
	
	Audio182178$15(Audio182178 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	/**
	 * Called when the track info has been fetched.
	 */
	@Override
	public final void onTrackLoaded(StreamMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadFailed(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML; other errors are dropped here.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
