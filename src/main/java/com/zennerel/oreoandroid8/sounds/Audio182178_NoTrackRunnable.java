/*
 * Fallback run on owner when no track info can be had. The track fields and showingTrackInfo are
 * left as they were.
 */
package com.zennerel.oreoandroid8.sounds;

import android.widget.Toast;

final class Audio182178_NoTrackRunnable implements Runnable {

	final Audio182178 owner;

	Audio182178_NoTrackRunnable(Audio182178 audio) {
		owner = audio;
	}

	/**
	 * Closes dialog 3, then tells the user the track info could not be fetched.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
