/*
 * Listener handed to a StreamLoadTask for one stream item. It routes a success to
 * outer.showTrackInfo together with the item it was built for.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * Receives the load result for one AudioItem. Only failures NOT_A_STATUS_PAGE and REFUSED store the
 * url in lastBadHtml; UNREACHABLE and others change nothing.
 */
final class Audio182511_StreamTrackListener
    implements StreamLoadTask.TrackListener
{

    Audio182511_StreamTrackListener(Audio182511 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadFailed(String url, int code)
    {
        // UNREACHABLE shares the default's return, so only the two listed codes fall out of the
        // switch to the store below. For example, a NOT_A_STATUS_PAGE failure with url u sets
        // lastBadHtml to u.
        switch (code)
        {
        case StreamLoadTask.UNREACHABLE: 
        default:
            return;

        case StreamLoadTask.REFUSED: 
        case StreamLoadTask.NOT_A_STATUS_PAGE: 
            break;
        }
        // This overwrites any earlier value, so only the latest qualifying failure is kept.
        outer.lastBadHtml = url;
    }

    final Audio182511 outer;
    final AudioItem item;
}
