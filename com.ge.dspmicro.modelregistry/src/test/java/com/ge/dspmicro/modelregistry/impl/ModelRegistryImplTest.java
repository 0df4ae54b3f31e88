/*
 * Tests the model registry on one activated instance. A machine with two data sources and a plain
 * node are stored, looked up by id string and removed, and the machine is also marshalled to XML
 * with JAXB.
 */
package com.ge.dspmicro.modelregistry.impl;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.modelregistry.api.types.*;

import java.io.StringWriter;

import javax.xml.bind.JAXB;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class ModelRegistryImplTest {

    @Test
    public void machinesDataSourcesAndNodesArePutFoundListedAndRemoved() {
        ModelRegistryImpl registry = new ModelRegistryImpl();
        registry.activate(mock(ComponentContext.class));
        Machine pump = new Machine(new NodeId("plant", "pump-1"), "Pump", "Cooling pump", "P100", "SN-7");
        DataSource modbus = new DataSource(new NodeId("plant", "ds-modbus"), "Modbus", "Registers", "modbus");
        pump.addDataSource(modbus);
        pump.addDataSource(new DataSource(new NodeId("plant", "ds-mqtt"), "MQTT", "Topics", "mqtt"));
        registry.putMachine(pump);
        Node sensor = new Node(new NodeId("plant", "temp-1"), "Temperature", "Inlet temperature");
        registry.putNode(sensor);

        // Lookups use the id part of the NodeId, "pump-1", not the namespace "plant".
        assertSame(pump, registry.getMachine("pump-1"));
        assertEquals(1, registry.getAllMachines().size());
        assertEquals(2, registry.getAllDataSources("pump-1").size());
        assertSame(modbus, registry.getDataSource("pump-1", "ds-modbus"));
        // A machine is also a node, so getNode finds it, and getAllNodes counts pump plus sensor
        // as 2.
        assertSame(pump, registry.getNode("pump-1"));
        assertEquals("Inlet temperature", registry.getNode("temp-1").getDescription());
        assertEquals(2, registry.getAllNodes().size());
        assertNull(registry.getMachine("nope"));
        assertNull(registry.getNode("nope"));
        // An unknown machine gives null rather than an empty list.
        assertNull(registry.getAllDataSources("nope"));
        assertNull(registry.getDataSource("pump-1", "nope"));

        // The data source is removed from the machine object itself, and the registry lookup
        // reflects it because the registry holds that same object.
        assertTrue(pump.removeDataSource(modbus));
        assertNull(registry.getDataSource("pump-1", "ds-modbus"));
        assertSame(sensor, registry.removeNode("temp-1"));
        // A second removal of the same id returns null.
        assertNull(registry.removeNode("temp-1"));
        assertEquals(1, registry.getAllNodes().size());

        // a machine marshals to XML before any UUID is set, and removed as a node it is no machine either
        StringWriter xml = new StringWriter();
        JAXB.marshal(pump, xml);
        assertTrue(xml.toString(), xml.toString().contains("<id>pump-1</id>"));
        // Removing the machine through removeNode also drops it from every machine lookup.
        assertSame(pump, registry.removeNode("pump-1"));
        assertNull(registry.getMachine("pump-1"));
        assertTrue(registry.getAllMachines().isEmpty());
        assertNull(registry.getAllDataSources("pump-1"));
    }
}
