package com.zennerel.oreoandroid8.sounds;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio182511$18
    implements Runnable
{

    Audio182511$18(Audio182511 audio182511)
    {
        outer = audio182511;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio182511 outer;
}
