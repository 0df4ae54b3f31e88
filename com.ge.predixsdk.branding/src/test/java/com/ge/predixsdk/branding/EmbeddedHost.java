package com.ge.predixsdk.branding;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Plays the IDE's part as far as it goes without the workbench: one embedded Equinox (through Atomos) whose bundles
 * are the jars of the class path, with the runtime bundles the plug-in uses started, and the plug-in installed from
 * a copy of its folder and started. One framework per JVM.
 */
public final class EmbeddedHost {

    private static final String[] STARTED = { "org.apache.felix.scr", "org.eclipse.equinox.common",
            "org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
            "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime" };

    private static Bundle plugin;

    private EmbeddedHost() {
    }

    /** Starts the framework and the plug-in once; gives the plug-in's bundle. */
    public static synchronized Bundle start() throws Exception {
        if (plugin != null) {
            return plugin;
        }
        // the IDE's own bundles resolve there among many others; here all classes come from the one class path,
        // so they may resolve without their requirements. The plug-in comes from its folder, not the class path.
        Atomos atomos = Atomos.newAtomos((location, headers) -> {
            String name = headers.get("Bundle-SymbolicName");
            if (name == null || !name.startsWith("org.eclipse.") && !name.startsWith(Activator.PLUGIN_ID)
                    || name.startsWith("org.eclipse.osgi")) {
                return Optional.empty();
            }
            Map<String, String> loose = new HashMap<>(headers);
            loose.keySet().removeAll(name.startsWith(Activator.PLUGIN_ID) ? List.of("Bundle-SymbolicName")
                    : List.of("Import-Package", "Require-Bundle", "Require-Capability"));
            return Optional.of(loose);
        });
        Map<String, String> config = new HashMap<>();
        config.put("osgi.instance.area", Files.createTempDirectory("instance").toUri().toString());
        config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
        // the plug-in's classes are those of the class path too, so that callers here share its state
        config.put("org.osgi.framework.bootdelegation", "com.ge.predixsdk.*");
        config.put("osgi.parentClassloader", "app");
        Framework framework = atomos.newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (String name : STARTED) {
            for (Bundle b : context.getBundles()) {
                if (name.equals(b.getSymbolicName())) {
                    b.start();
                }
            }
        }
        Path classes = Path.of(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path folder = Files.createTempDirectory("plugin").resolve(Activator.PLUGIN_ID + "_1.0.0");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, folder.resolve(classes.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        plugin = context.installBundle("reference:" + folder.toUri());
        plugin.start();
        return plugin;
    }

    /** Writes a manifest-only bundle jar into the folder for each symbolic name. */
    public static void writeBundles(File folder, String... names) throws Exception {
        folder.mkdirs();
        for (String name : names) {
            Manifest manifest = new Manifest();
            Attributes main = manifest.getMainAttributes();
            main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            main.putValue("Bundle-ManifestVersion", "2");
            main.putValue("Bundle-SymbolicName", name);
            main.putValue("Bundle-Version", "1.0.0");
            try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(folder, name + ".jar")), manifest)) {
                jar.flush();
            }
        }
    }

    /** The workbench window that the load-runtime action is given: only its shell is real. */
    public static IWorkbenchWindow window(Shell shell) {
        return (IWorkbenchWindow) Proxy.newProxyInstance(EmbeddedHost.class.getClassLoader(),
                new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getShell")) {
                        return shell;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
