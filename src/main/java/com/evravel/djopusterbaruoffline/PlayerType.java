/*
 * Lists the ways a podcast screen can play tracks; STREAM is the only one.
 */
package com.evravel.djopusterbaruoffline;

/**
 * How the audio screens play a podcast's tracks.
 */
public enum PlayerType {
    STREAM
}
