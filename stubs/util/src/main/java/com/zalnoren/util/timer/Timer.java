/*
 * Stand-in for the host's timer service (outside code, no registry serves it): calls a listener
 * once its delay has passed, until removed.
 */
package com.zalnoren.util.timer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

/**
 * Timer service: one pending notification for each listener and event.
 */
@Component(provide = Timer.class)
public class Timer {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, ScheduledFuture<?>> pending = new HashMap<>();

    /**
     * Calls {@code listener.timer(event)} after {@code delay} milliseconds.
     *
     * @param listener the listener to call
     * @param priority not used by this stand-in
     * @param type not used by this stand-in
     * @param delay the delay in milliseconds
     * @param event the event number handed back to the listener
     */
    public synchronized void addNotifyListener(final TimerListener listener, int priority, int type, long delay,
            final int event) {
        final String key = key(listener, event);
        removeListener(listener, event);
        this.pending.put(key, this.scheduler.schedule(() -> {
            synchronized (Timer.this) {
                Timer.this.pending.remove(key);
            }
            listener.timer(event);
        }, delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Cancels the pending notification of this listener for this event, if any.
     *
     * @param listener the listener
     * @param event the event number
     */
    public synchronized void removeListener(TimerListener listener, int event) {
        ScheduledFuture<?> future = this.pending.remove(key(listener, event));
        if (future != null) {
            future.cancel(false);
        }
    }

    @Deactivate
    void deactivate() {
        this.scheduler.shutdownNow();
    }

    private static String key(TimerListener listener, int event) {
        return System.identityHashCode(listener) + ":" + event;
    }
}
