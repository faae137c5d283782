/*
 * Declares one constant, STREAM, so every stored or sent player type has ordinal 0.
 */
package com.mivorio.dev442089.app485343;

/**
 * How the audio is played. The screens read it from PodcastPreferences; the only player is the
 * streaming MediaPlayer of AudioService, whose PLAYER_TYPE extra is this constant's ordinal.
 */
public enum PlayerType {
    STREAM
}
