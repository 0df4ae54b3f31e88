/*
 * Stand-in for the IDE builder tool's ComponentSelectionPanel (com.zalnoren.tools.builder.ui.spi), which no registry
 * serves: a tab of the image builder's wizard that offers components to add to an image description.
 */
package com.zalnoren.tools.builder.ui.spi;

import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface ComponentSelectionPanel {

    void initialize(ImageDescriptionModel imageDescriptionModel, IRunnableContext runnableContext,
            IStatusHandler statusHandler);

    Control createContents(Composite parent, boolean multiSelectable);

    String getComponentType();

    /** The components to add for the user's choice; none when nothing is chosen. */
    ComponentModel[] getSelected();

    IStatus getStatus();
}
