/*
 * STREAM has ordinal 0 and SOUNDBOARD ordinal 1.
 */
package com.zennerel.oreoandroid8.sounds;

/**
 * How the audio service plays; the ordinal is the PLAYER_TYPE extra (the screens send 1).
 */
enum PlayerType {
    STREAM,
    SOUNDBOARD
}
