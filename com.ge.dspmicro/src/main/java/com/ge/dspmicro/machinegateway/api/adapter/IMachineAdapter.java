package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

/**
 * A machine adapter: reads and writes the data nodes of a machine.
 */
public interface IMachineAdapter {

    /** @return the adapter's id */
    UUID getId();

    /** @return what the adapter says of itself */
    MachineAdapterInfo getInfo();

    /** @return the adapter's state */
    MachineAdapterState getState();

    /** @return the adapter's data nodes */
    List<PDataNode> getNodes();

    /**
     * @param nodeId a node of this adapter
     * @return the node's current value
     * @throws MachineAdapterException when the node is unknown or can't be read
     */
    PDataValue readData(UUID nodeId) throws MachineAdapterException;

    /**
     * @param nodeId a node of this adapter
     * @param value the value to write
     * @throws MachineAdapterException when the node is unknown or can't be written
     */
    void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;
}
