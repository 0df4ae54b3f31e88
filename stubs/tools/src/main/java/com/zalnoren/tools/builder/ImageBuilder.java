/*
 * Stand-in for the IDE builder tool's ImageBuilder (com.zalnoren.tools.builder), which no registry serves: a builder
 * of runtime images for one runtime folder, whose bundles are the bundle jars found in that folder.
 */
package com.zalnoren.tools.builder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ImageBuilder {

    private final File runtimeFolder;

    public ImageBuilder(File runtimeFolder) {
        this.runtimeFolder = runtimeFolder.getAbsoluteFile();
    }

    public String getLocation() {
        return runtimeFolder.getPath();
    }

    /** The manifests of the bundle jars in the runtime folder and its sub-folders. */
    public List<Manifest> getBundleManifests() {
        List<Manifest> manifests = new ArrayList<>();
        collect(runtimeFolder, manifests);
        return manifests;
    }

    private static void collect(File folder, List<Manifest> manifests) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, manifests);
            } else if (file.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(file)) {
                    Manifest manifest = jar.getManifest();
                    if (manifest != null && manifest.getMainAttributes().getValue("Bundle-SymbolicName") != null) {
                        manifests.add(manifest);
                    }
                } catch (IOException e) {
                    // not a readable jar: not a bundle of this runtime
                }
            }
        }
    }
}
