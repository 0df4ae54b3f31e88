/*
 * Stand-in for the IDE builder tool's UIHelper (com.zalnoren.tools.builder.ui), which no registry serves: creates the
 * image builder for a runtime folder while the shell shows a busy cursor.
 */
package com.zalnoren.tools.builder.ui;

import com.zalnoren.tools.builder.ImageBuilder;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public final class UIHelper {

    private UIHelper() {
    }

    /**
     * @param validate when true the location must be an existing runtime folder
     * @throws CoreException when the location is not a folder
     */
    public static ImageBuilder createBuilder(Shell shell, String location, boolean validate) throws CoreException {
        File folder = new File(location);
        if (validate && !folder.isDirectory()) {
            throw new CoreException(new Status(IStatus.ERROR, "com.zalnoren.tools.builder",
                    "Not a runtime folder: " + location));
        }
        ImageBuilder[] builder = new ImageBuilder[1];
        Runnable create = () -> builder[0] = new ImageBuilder(folder);
        if (shell != null && !shell.isDisposed()) {
            BusyIndicator.showWhile(shell.getDisplay(), create);
        } else {
            create.run();
        }
        return builder[0];
    }
}
