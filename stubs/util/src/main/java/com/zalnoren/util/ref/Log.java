/*
 * Stand-in for the host's log helper (outside code, no registry serves it): sends messages up to the log
 * level to the OSGi LogService when one is present and prints messages up to the print level.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A bundle's log.
 */
public class Log {

    /** Messages up to this level are printed unless told otherwise. */
    public static final int DEFAULT_PRINT_LEVEL = LogService.LOG_WARNING;
    /** Messages up to this level go to the LogService unless told otherwise. */
    public static final int DEFAULT_LOG_LEVEL = LogService.LOG_INFO;

    private static final String[] NAMES = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

    private final ServiceTracker logTracker;
    private final String name;
    private volatile int printLevel = DEFAULT_PRINT_LEVEL;
    private volatile int logLevel = DEFAULT_LOG_LEVEL;

    /**
     * @param context the context of the bundle that logs
     */
    public Log(BundleContext context) {
        name = context.getBundle().getSymbolicName();
        logTracker = new ServiceTracker(context, LogService.class.getName(), null);
        logTracker.open();
    }

    public void setPrintLevel(int level) {
        printLevel = level;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void error(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }

    public void warning(String message, Throwable t) {
        log(LogService.LOG_WARNING, message, t);
    }

    public void debug(String message, Throwable t) {
        log(LogService.LOG_DEBUG, message, t);
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    /** Stops using the LogService. */
    public void close() {
        logTracker.close();
    }

    private void log(int level, String message, Throwable t) {
        if (level <= logLevel) {
            LogService ls = (LogService) logTracker.getService();
            if (ls != null) {
                ls.log(level, message, t);
            }
        }
        if (level <= printLevel) {
            System.out.println("[" + name + "] " + NAMES[level] + ": " + message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
    }
}
