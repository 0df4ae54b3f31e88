/*
 * Stand-in for the host's timer listener type (outside code, no registry serves it).
 */
package com.zalnoren.util.timer;

/**
 * Told by the {@link Timer} when a delay it was given has passed.
 */
public interface TimerListener {

    /**
     * @param event the event number given to {@link Timer#addNotifyListener}
     */
    void timer(int event);
}
