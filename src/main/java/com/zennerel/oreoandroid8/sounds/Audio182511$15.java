package com.zennerel.oreoandroid8.sounds;

/**
 * Receives the load result for one AudioItem. Only failure codes -1 and -3 store the text in
 * lastBad7Html; -2 and others change nothing.
 */
final class Audio182511$15
    implements StreamLoadTask.TrackListener
{

    Audio182511$15(Audio182511 audio182511, AudioItem audioitem)
    {
        outer = audio182511;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streaminfo)
    {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        outer.lastBad7Html = s;
    }

    final Audio182511 outer;
    final AudioItem item;
}
