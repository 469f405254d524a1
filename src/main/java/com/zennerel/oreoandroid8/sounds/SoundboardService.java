/*
 * Changes AudioService only by giving its intent actions their own name prefix.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * The audio service the screens bind; it takes its own actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.zennerel.oreoandroid8.sounds.soundboard.action.";
    }
}
