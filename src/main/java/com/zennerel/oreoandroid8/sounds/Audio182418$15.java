package com.zennerel.oreoandroid8.sounds;

/**
 * Receives the load result for one AudioItem. Only failure codes -1 and -3 store the text in
 * lastBadHtml; -2 and others change nothing.
 */
final class Audio182418$15
    implements StreamLoadTask.TrackListener
{

    Audio182418$15(Audio182418 audio182418, AudioItem audioitem)
    {
        outer = audio182418;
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
        outer.lastBadHtml = s;
    }

    final Audio182418 outer;
    final AudioItem item;
}
