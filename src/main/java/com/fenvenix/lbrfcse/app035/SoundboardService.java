package com.fenvenix.lbrfcse.app035;

/**
 * The audio service the soundboard screens bind and drive; it answers the soundboard's own
 * action strings.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        return "com.fenvenix.lbrfcse.app035.soundboard.action.";
    }
}
