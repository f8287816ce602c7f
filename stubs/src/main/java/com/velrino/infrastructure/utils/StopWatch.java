/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.utils;

/** Measures the time between start and stop; prints as the elapsed milliseconds. */
public class StopWatch {

    private long startNanos;
    private long elapsedNanos;
    private boolean running;

    public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop() {
        if (running) {
            elapsedNanos = System.nanoTime() - startNanos;
            running = false;
        }
    }

    public long getTime() {
        return (running ? System.nanoTime() - startNanos : elapsedNanos) / 1000000L;
    }

    @Override
    public String toString() {
        return getTime() + " ms";
    }
}
