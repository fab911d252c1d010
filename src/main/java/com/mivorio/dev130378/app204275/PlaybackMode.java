package com.mivorio.dev130378.app204275;

/**
 * How tracks at a URL are played: STREAM plays them from the network, DOWNLOAD plays them once
 * the audio cache holds them.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
