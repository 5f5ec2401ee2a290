package com.fenvenix.lbrfcse.app035;

/**
 * How the user prefers podcast episodes to be played; stored by name in PodcastPreferences.
 */
public enum PlayerType {
    /** Play the episode from its URL while it loads. */
    STREAM
}
