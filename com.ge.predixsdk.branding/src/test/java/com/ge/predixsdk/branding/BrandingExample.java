/*
 * Order matters here: the host is started and the runtime folder written before LoadRuntimeAction
 * reads it. Each panel gets the image model before it builds its widgets. The results are printed
 * only after the shell has had time to lay out and paint. Everything runs on one SWT display,
 * which is disposed before the process exits.
 */
package com.ge.predixsdk.branding;

import com.ge.predixsdk.branding.actions.LoadRuntimeAction;
import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Plays the IDE's part for the plug-in (see EmbeddedHost): starts it, runs its load-runtime action as the host's
 * menu would, opens both panels in a shell for an image that holds the generic bundles, chooses the first item of
 * each, prints what they would add and saves a screenshot to the path given as argument. Needs an X display
 * (xvfb-run -a).
 */
public final class BrandingExample {

    public static void main(String[] args) throws Exception {
        EmbeddedHost.start();
        // the runtime that ships in the plug-in's folder: here a few bundles that the property files name
        EmbeddedHost.writeBundles(Activator.getDefault().getPluginFolder().resolve("runtime").toFile(),
                "com.ge.dspmicro", "com.ge.dspmicro.validateroute.api", "com.ge.dspmicro.modelregistry",
                "com.ge.dspmicro.machineadapter.modbus", "com.ge.dspmicro.machineadapter.mqtt", "com.ge.dspmicro.wsclient.impl.jsr356", "sample.modbus.adapter");
        Display display = Display.getDefault();
        Shell shell = new Shell(display);
        shell.setText("SDK branding panels");
        // Two equal-width columns, one group per panel.
        shell.setLayout(new GridLayout(2, true));

        LoadRuntimeAction action = new LoadRuntimeAction();
        action.init(EmbeddedHost.window(shell));
        action.run(null);
        System.out.println("Runtime location: " + BuilderCore.getCurrentRuntimeLocation());
        // Reads the version from the plug-in's instance preferences under the runtime node; it
        // prints null if none was stored.
        System.out.println("Stored version: "
                + InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).node("runtime").get("version", null));

        // The image starts with two of the written bundles, and each panel is initialized from
        // this model.
        ImageDescriptionModel image = new ImageDescriptionModel();
        image.addComponent(new BundleModel("com.ge.dspmicro", "1.0.0"));
        image.addComponent(new BundleModel("com.ge.dspmicro.validateroute.api", "1.0.0"));
        ComponentSelectionPanel[] panels = { new FeatureBundlesPanel(), new SampleBundlesPanel() };
        SelectionPanel[] lists = new SelectionPanel[panels.length];
        for (int i = 0; i < panels.length; i++) {
            ComponentSelectionPanel panel = panels[i];
            Group group = new Group(shell, SWT.NONE);
            group.setText(panel.getComponentType());
            group.setLayout(new GridLayout());
            group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // The panel receives the image before createContents builds its widgets.
            panel.initialize(image, null, null);
            // The cast relies on createContents returning a SelectionPanel for these panels.
            lists[i] = (SelectionPanel) panel.createContents(group, true);
            // Chooses the first offered item; SWT ignores an out-of-range index, so an empty list
            // stays unselected.
            lists[i].getList().select(0);
        }
        shell.setSize(640, 300);
        shell.open();
        // Pumps events for about 1.5 s so the shell is laid out and painted before it is read,
        // sleeping when the queue is empty to avoid spinning.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
        for (int i = 0; i < panels.length; i++) {
            System.out.println(panels[i].getComponentType() + " offered " + Arrays.toString(lists[i].getList().getItems())
                    + ", chosen " + Arrays.toString(lists[i].getSelected()) + ", adds "
                    + Arrays.toString(names(panels[i].getSelected())));
        }
        if (args.length > 0) {
            // The shell's bounds are in display coordinates, so copying that area of the display
            // captures the shell as drawn.
            Rectangle bounds = shell.getBounds();
            Image shot = new Image(display, bounds.width, bounds.height);
            GC gc = new GC(display);
            gc.copyArea(shot, bounds.x, bounds.y);
            // GC is a native resource and is released once the copy is made.
            gc.dispose();
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { shot.getImageData() };
            // Saved as PNG to the first argument; with no argument no screenshot is taken.
            loader.save(args[0], SWT.IMAGE_PNG);
            System.out.println("Screenshot: " + args[0]);
        }
        display.dispose();
        System.exit(0);
    }

    private static String[] names(ComponentModel[] models) {
        // Maps the selected models to their names for printing; an empty selection gives an empty
        // array.
        return Arrays.stream(models).map(ComponentModel::getName).toArray(String[]::new);
    }
}
