/*
 * Registers three mocked listeners with an XmlConfigMonitorImpl: one naming modbus.xml, one naming
 * other.xml and one naming no file. It then feeds the monitor install, update and uninstall calls
 * and checks that only the listener naming a file is told about it, by bare file name. Activation
 * must bind the monitor's configuration to its bundle's location. A removed listener must no
 * longer hear of events, and adding a listener during a delivery must not stop that delivery.
 */
package com.ge.dspmicro.device.impl.xmlmonitor;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class XmlConfigMonitorImplTest {

    @Test
    public void filesReachOnlyTheListenersThatNameThem() throws Exception {
        ISecurityUtils securityUtils = mock(ISecurityUtils.class);
        ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(ctx.getBundleContext().getBundle().getLocation()).thenReturn("file:bundle/com.ge.dspmicro.jar");
        // none's getXmlFilesList is left unstubbed, so it names no file.
        IXmlListener modbus = mock(IXmlListener.class), other = mock(IXmlListener.class), none = mock(IXmlListener.class);
        when(modbus.getXmlFilesList()).thenReturn(new String[] { "modbus.xml" });
        when(other.getXmlFilesList()).thenReturn(new String[] { "other.xml" });
        XmlConfigMonitorImpl monitor = new XmlConfigMonitorImpl();
        monitor.setSecurityUtils(securityUtils);
        monitor.addXmlConfigListener(modbus);
        monitor.addXmlConfigListener(other);
        monitor.addXmlConfigListener(none);
        monitor.activate(ctx);
        verify(securityUtils).bindConfigurationToBundle("com.ge.dspmicro.device.xmlconfigmonitor", "file:bundle/com.ge.dspmicro.jar");

        File file = new File("configuration/machine/modbus.xml");
        // Accepts the .xml file and rejects both a .cfg file and null.
        assertTrue(monitor.canHandle(file));
        assertFalse(monitor.canHandle(new File("configuration/machine/modbus.cfg")));
        assertFalse(monitor.canHandle(null));
        monitor.install(file);
        monitor.update(file);
        monitor.uninstall(file);
        verify(modbus).xmlFileAdded("modbus.xml");
        verify(modbus).xmlFileUpdated("modbus.xml");
        verify(modbus).xmlFileDeleted("modbus.xml");
        // other is only asked for its list and never told about modbus.xml.
        verify(other, atLeastOnce()).getXmlFilesList();
        verifyNoMoreInteractions(other);
        // Three events so far, one list query each.
        verify(none, times(3)).getXmlFilesList();
        verifyNoMoreInteractions(none);

        monitor.removeXmlConfigListener(modbus);
        monitor.install(file);
        // Still the single call from before; after removal the install no longer reaches modbus.
        verify(modbus, times(1)).xmlFileAdded("modbus.xml");

        // a listener bound while an event is delivered: the delivery goes on to the other listeners
        doAnswer(i -> {
            monitor.addXmlConfigListener(mock(IXmlListener.class));
            return null;
        }).when(other).xmlFileAdded("other.xml");
        monitor.install(new File("configuration/machine/other.xml"));
        verify(other).xmlFileAdded("other.xml");
        // One install after the removal and one of other.xml raise none's count from three to
        // five, so it was still asked during the delivery that added a listener.
        verify(none, times(5)).getXmlFilesList();
    }
}
