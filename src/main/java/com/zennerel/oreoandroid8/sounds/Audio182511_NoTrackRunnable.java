/*
 * Fallback run on outer when track info cannot be fetched. The track fields and showingTrackInfo
 * are left untouched.
 */
package com.zennerel.oreoandroid8.sounds;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio182511_NoTrackRunnable
    implements Runnable
{

    Audio182511_NoTrackRunnable(Audio182511 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio182511.DIALOG_GETTING_TRACK_INFO);
        // outer serves as the Context for the toast, and the message comes from a string resource.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio182511 outer;
}
