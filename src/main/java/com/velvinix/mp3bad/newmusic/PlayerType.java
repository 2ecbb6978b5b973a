package com.velvinix.mp3bad.newmusic;

/** How the screens' player plays the tracks. */
public enum PlayerType {
    /** Tracks are played as streams from their assets or addresses. */
    STREAM
}
