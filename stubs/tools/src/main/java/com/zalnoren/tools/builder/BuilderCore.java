/*
 * Stand-in for the IDE builder tool's BuilderCore (com.zalnoren.tools.builder), which no registry serves: it holds
 * the default image builder, whose runtime folder is the current runtime location, and tells its listeners to
 * refresh the certificate info of that runtime.
 */
package com.zalnoren.tools.builder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BuilderCore {

    private static volatile ImageBuilder defaultBuilder;
    private static final List<Runnable> certificateInfoListeners = new CopyOnWriteArrayList<>();

    private BuilderCore() {
    }

    /** The runtime folder of the default builder, or null when none is set. */
    public static String getCurrentRuntimeLocation() {
        ImageBuilder builder = defaultBuilder;
        return builder == null ? null : builder.getLocation();
    }

    public static ImageBuilder getDefaultBuilder() {
        return defaultBuilder;
    }

    public static void setDefaultBuilder(ImageBuilder builder) {
        defaultBuilder = builder;
    }

    public static void addCertificateInfoListener(Runnable listener) {
        certificateInfoListeners.add(listener);
    }

    public static void removeCertificateInfoListener(Runnable listener) {
        certificateInfoListeners.remove(listener);
    }

    /** Tells every listener that the certificate info of the default runtime must be read again. */
    public static void fireRefreshCertificateInfo() {
        for (Runnable listener : certificateInfoListeners) {
            listener.run();
        }
    }
}
