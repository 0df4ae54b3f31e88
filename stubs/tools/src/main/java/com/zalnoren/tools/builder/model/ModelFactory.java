/*
 * Stand-in for the IDE builder tool's ModelFactory (com.zalnoren.tools.builder.model), which no registry serves:
 * makes image components from the target platform's plug-in models.
 */
package com.zalnoren.tools.builder.model;

import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class ModelFactory {

    private ModelFactory() {
    }

    public static BundleModel createBundle(IPluginModelBase model) {
        IPluginBase base = model.getPluginBase();
        return new BundleModel(base.getId(), base.getVersion());
    }
}
