/*
 * Stand-in for the IDE builder tool's PDEUtils (com.zalnoren.tools.common), which no registry serves. The real one
 * asks the running PDE for the target platform's active plug-ins; here the target platform is the default builder's
 * runtime folder, and each bundle jar in it is given as a plug-in model that answers its id, version and
 * enablement (the only members the tool reads).
 */
package com.zalnoren.tools.common;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class PDEUtils {

    private PDEUtils() {
    }

    public static IPluginModelBase[] getActiveBundles() {
        ImageBuilder builder = BuilderCore.getDefaultBuilder();
        if (builder == null) {
            return new IPluginModelBase[0];
        }
        List<Manifest> manifests = builder.getBundleManifests();
        IPluginModelBase[] models = new IPluginModelBase[manifests.size()];
        for (int i = 0; i < models.length; i++) {
            Attributes main = manifests.get(i).getMainAttributes();
            String id = main.getValue("Bundle-SymbolicName").split(";")[0].trim();
            String version = main.getValue("Bundle-Version");
            models[i] = model(id, version == null ? "0.0.0" : version.trim());
        }
        return models;
    }

    private static IPluginModelBase model(String id, String version) {
        ClassLoader loader = PDEUtils.class.getClassLoader();
        IPluginBase base = (IPluginBase) Proxy.newProxyInstance(loader, new Class<?>[] { IPluginBase.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getId": return id;
                    case "getVersion": return version;
                    case "toString": return id + " " + version;
                    default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        return (IPluginModelBase) Proxy.newProxyInstance(loader, new Class<?>[] { IPluginModelBase.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getPluginBase": return base;
                    case "isEnabled": return Boolean.TRUE;
                    case "toString": return base.toString();
                    default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
