/*
 * Listener passed to StreamLoadTask for one stream item. Success hands the item and the fetched
 * info to owner.showTrackInfo; a failure may record the string it was given.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Forwards the fetched info for item to owner.
 */
final class Audio182178_StreamTrackListener implements StreamLoadTask.TrackListener {
	
	final Audio182178 owner;
	final AudioItem item;
	
	Audio182178_StreamTrackListener(Audio182178 audio, AudioItem audioItem) {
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
		// Only REFUSED and NOT_A_STATUS_PAGE keep the stream url; other errors are dropped here.
		if (code == StreamLoadTask.REFUSED || code == StreamLoadTask.NOT_A_STATUS_PAGE) {
			// The latest such string overwrites any earlier one. UNREACHABLE and every other code
			// leave lastBadHtml unchanged.
			owner.lastBadHtml = html;
		}
	}
	
}
