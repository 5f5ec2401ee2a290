package com.fenvenix.lbrfcse.app035;

/**
 * Holds the task that makes the time label blink. The screens create one and never start it.
 */
public class Blinker {

    private final Runnable task;

    public Blinker(Runnable task) {
        this.task = task;
    }
}
