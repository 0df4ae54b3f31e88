/*
 * Tests the branding plug-in inside one embedded framework: the host is started once per class,
 * only when an X display is set, and a temporary target platform of manifest-only bundle jars is
 * written for every test to use. Before each test the default builder is pointed back at that
 * platform and the captured log is emptied, because later tests replace or clear the builder. The
 * panel tests call open() and then choose() on the same panel, since choose() works on the list
 * that open() created. The other tests drive the load-runtime action and the early-startup hook
 * against the plug-in's "runtime" preference node.
 */
package com.ge.predixsdk.branding;

import static org.junit.Assert.*;

import com.ge.predixsdk.branding.actions.LoadRuntimeAction;
import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

/** The plug-in in the embedded host (EmbeddedHost), under Xvfb: one framework, so one test class. */
public class BrandingPluginTest {

    /**
     * Every status the platform logs lands here; a copy-on-write list lets statuses be added while
     * logged() streams over it without a ConcurrentModificationException.
     */
    private static final List<IStatus> LOG = new CopyOnWriteArrayList<>();
    private static Display display;
    private static Shell shell;
    private static File platform;
    /**
     * The panel that the last open() created; choose() selects in its list, so choose() only gives
     * sensible results after open() on the same panel.
     */
    private static SelectionPanel shown;

    @BeforeClass
    public static void host() throws Exception {
        Assume.assumeTrue("SWT needs an X display: run under xvfb-run -a", System.getenv("DISPLAY") != null);
        EmbeddedHost.start();
        Platform.addLogListener((status, plugin) -> LOG.add(status));
        display = Display.getDefault();
        shell = new Shell(display);
        // the target platform: every bundle of the property files but the MQTT river's and its sample's
        platform = Files.createTempDirectory("platform").toFile();
        // The MQTT river bundle and its sample's bundle are left out, so choosing them later fails
        // and logs "Could not find bundle".
        EmbeddedHost.writeBundles(platform, "com.ge.dspmicro", "com.ge.dspmicro.validateroute.api",
                "com.ge.dspmicro.modelregistry", "com.ge.dspmicro.machineadapter.modbus", "com.ge.dspmicro.machineadapter.mqtt",
                "com.ge.dspmicro.wsclient.impl.jsr356", "sample.modbus.adapter");
    }

    @Before
    public void reset() {
        // loadRuntime and startup set the builder to null or to a missing folder, and test order
        // is not fixed, so every test starts again from an ImageBuilder on the shared platform.
        BuilderCore.setDefaultBuilder(new ImageBuilder(platform));
        LOG.clear();
    }

    private static String[] open(ComponentSelectionPanel panel, String... inImage) {
        // The image holds each given name as a version 1.0.0 bundle, and the panel decides what to
        // offer from it.
        ImageDescriptionModel image = new ImageDescriptionModel();
        for (String name : inImage) {
            image.addComponent(new BundleModel(name, "1.0.0"));
        }
        panel.initialize(image, null, null);
        shown = (SelectionPanel) panel.createContents(shell, true);
        // The list items are the names offered to the user, for example "Modbus Machine Adapter",
        // not symbolic names.
        return shown.getList().getItems();
    }

    private static List<String> choose(ComponentSelectionPanel panel, String... items) {
        // Selecting nothing is allowed; the tests expect an empty result for it.
        shown.getList().setSelection(items);
        List<String> names = new ArrayList<>();
        for (ComponentModel model : panel.getSelected()) {
            names.add(((BundleModel) model).getSymbolicName());
        }
        return names;
    }

    private static boolean logged(String message) {
        // Matches the whole message text, not a prefix.
        return LOG.stream().anyMatch(s -> s.getMessage().equals(message));
    }

    @Test
    public void featurePanel() {
        FeatureBundlesPanel panel = new FeatureBundlesPanel();
        // not all generic bundles in the image yet: every feature is offered
        assertEquals(5, open(panel, "com.ge.dspmicro", "com.ge.dspmicro.wsclient.impl.jsr356").length);
        // Selecting one feature gives its own bundle together with its two dependency bundles, in
        // this order.
        assertEquals(Arrays.asList("com.ge.dspmicro.validateroute.api", "com.ge.dspmicro.modelregistry", "com.ge.dspmicro.machineadapter.modbus"),
                choose(panel, "Modbus Machine Adapter"));

        panel = new FeatureBundlesPanel();
        String[] left = open(panel, "com.ge.dspmicro", "com.ge.dspmicro.validateroute.api", "com.ge.dspmicro.modelregistry",
                "com.ge.dspmicro.wsclient.impl.jsr356");
        // With validateroute.api and modelregistry already in the image, only these three features
        // are left.
        assertArrayEquals(new String[] { "Modbus Machine Adapter", "MQTT Machine Adapter", "MQTT River" }, left);
        assertTrue(choose(panel).isEmpty());
        // MQTT River's bundle is missing from the platform, so nothing is chosen and the lookup
        // failure is logged.
        assertTrue(choose(panel, "MQTT River").isEmpty());
        assertTrue(logged("Could not find bundle: com.ge.dspmicro.mqttriver.send"));
    }

    @Test
    public void samplePanel() throws Exception {
        SampleBundlesPanel panel = new SampleBundlesPanel();
        // Two samples are offered for an image that holds only the base bundle.
        assertEquals(2, open(panel, "com.ge.dspmicro").length);
        assertTrue(choose(panel).isEmpty());
        // the sample's feature, that feature's own dependency, then the sample
        assertEquals(Arrays.asList("com.ge.dspmicro.validateroute.api", "com.ge.dspmicro.machineadapter.modbus", "com.ge.dspmicro.modelregistry",
                "sample.modbus.adapter"), choose(panel, "Modbus Sample"));

        panel = new SampleBundlesPanel();
        // sample.modbus.adapter is already in the image, so only the river sample is left.
        assertArrayEquals(new String[] { "MQTT River Sample" },
                open(panel, "com.ge.dspmicro", "com.ge.dspmicro.validateroute.api", "sample.modbus.adapter"));
        assertTrue(choose(panel, "MQTT River Sample").isEmpty());
        assertTrue(logged("Could not find bundle: sample.river.send"));

        // a feature's dependency list with a space after its comma
        panel = new SampleBundlesPanel();
        open(panel, "com.ge.dspmicro");
        // The panel's feature properties are private, so reflection swaps the modbus dependency
        // list after open() has loaded it.
        Field features = SampleBundlesPanel.class.getDeclaredField("featureProps");
        features.setAccessible(true);
        ((Properties) features.get(panel)).setProperty("modbus.dependency", "modelregistry, mqtt");
        // The expected list shows that "mqtt" still resolves to machineadapter.mqtt despite the
        // leading space, and that it comes after modelregistry and before the sample.
        assertEquals(Arrays.asList("com.ge.dspmicro.validateroute.api", "com.ge.dspmicro.machineadapter.modbus", "com.ge.dspmicro.modelregistry",
                "com.ge.dspmicro.machineadapter.mqtt", "sample.modbus.adapter"), choose(panel, "Modbus Sample"));
    }

    @Test
    public void loadRuntime() throws Exception {
        // The plug-in's own runtime folder; writing the base bundle there makes it usable as a
        // runtime.
        File own = Activator.getDefault().getPluginFolder().resolve("runtime").toFile();
        EmbeddedHost.writeBundles(own, "com.ge.dspmicro");
        AtomicInteger refreshed = new AtomicInteger();
        // Counts each refresh the builder reports, so the test can tell successful loads from
        // failed ones.
        BuilderCore.addCertificateInfoListener(refreshed::incrementAndGet);
        Preferences runtime = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).node("runtime");
        // With no stored version, the later assertion that the version reads "1.0.0" shows that
        // run() wrote it.
        runtime.remove("version");

        // a location is set and nothing forces a reset: it is kept
        run(false);
        assertEquals(platform.getPath(), BuilderCore.getCurrentRuntimeLocation());
        // forced, or no location: the plug-in's own runtime
        run(true);
        assertEquals(own.getPath(), BuilderCore.getCurrentRuntimeLocation());
        BuilderCore.setDefaultBuilder(null);
        run(false);
        assertEquals(own.getPath(), BuilderCore.getCurrentRuntimeLocation());
        // Each of the three successful runs refreshed once; the failed run below leaves the count
        // at 3.
        assertEquals(3, refreshed.get());
        assertEquals("1.0.0", runtime.get("version", null));

        // a runtime that is gone: the failure is shown and logged
        BuilderCore.setDefaultBuilder(new ImageBuilder(new File(platform, "gone")));
        List<String> shown = new ArrayList<>();
        // After 500 ms on the UI thread, the error dialog titled "OSGi Runtime" is expected to be
        // open; its label texts are recorded and it is closed, so that run(false) can return if it
        // waits on the dialog.
        display.timerExec(500, () -> {
            for (Shell dialog : display.getShells()) {
                if ("OSGi Runtime".equals(dialog.getText())) {
                    for (org.eclipse.swt.widgets.Control c : dialog.getChildren()) {
                        if (c instanceof Label) {
                            shown.add(((Label) c).getText());
                        }
                    }
                    dialog.close();
                }
            }
        });
        run(false);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Failed to set the OSGi runtime location. Error=Not a runtime folder")));
        assertTrue(logged("Failed to set the OSGi runtime location."));
        assertEquals(3, refreshed.get());
    }

    private static void run(boolean force) {
        // A new action for every call, so the force flag from one run never carries over into the
        // next.
        LoadRuntimeAction action = new LoadRuntimeAction();
        action.setForceReset(force);
        // The window proxy answers only getShell; any other call on it throws
        // UnsupportedOperationException.
        action.init(EmbeddedHost.window(shell));
        action.run(null);
    }

    @Test
    public void startup() throws Exception {
        Preferences runtime = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).node("runtime");
        // The same version as the runtime bundles written with version 1.0.0, with a location
        // already set by reset().
        runtime.put("version", "1.0.0");
        // same version and a runtime location: the workbench is left alone
        new Startup().earlyStartup();
        assertTrue(LOG.isEmpty());
        // another version: it turns to the workbench, which this host has not got
        runtime.put("version", "0.9.0");
        new Startup().earlyStartup();
        assertTrue(logged("Failed to set the OSGi runtime location."));
        // LOG was emptied before this test, so entry 0 is the first status logged here, and its
        // cause is the missing workbench.
        assertTrue(LOG.get(0).getException() instanceof IllegalStateException);
        // no runtime location: the same
        LOG.clear();
        runtime.put("version", "1.0.0");
        // Without a builder there is no runtime location, which leads to the same path even though
        // the version matches.
        BuilderCore.setDefaultBuilder(null);
        new Startup().earlyStartup();
        assertTrue(logged("Failed to set the OSGi runtime location."));
    }
}
