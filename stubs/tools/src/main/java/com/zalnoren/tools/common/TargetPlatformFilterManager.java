/*
 * Stand-in for the IDE builder tool's TargetPlatformFilterManager (com.zalnoren.tools.common), which no registry
 * serves: filters the target platform's plug-ins down to those that are enabled.
 */
package com.zalnoren.tools.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class TargetPlatformFilterManager {

    private static final TargetPlatformFilterManager INSTANCE = new TargetPlatformFilterManager();

    private TargetPlatformFilterManager() {
    }

    public static TargetPlatformFilterManager getInstance() {
        return INSTANCE;
    }

    public IPluginModelBase[] filter(IPluginModelBase[] models) {
        List<IPluginModelBase> kept = new ArrayList<>();
        for (IPluginModelBase model : models) {
            if (model.isEnabled()) {
                kept.add(model);
            }
        }
        return kept.toArray(new IPluginModelBase[kept.size()]);
    }
}
