package com.ge.dspmicro.modelregistry.api;

import com.ge.dspmicro.modelregistry.api.types.DataSource;
import com.ge.dspmicro.modelregistry.api.types.Machine;
import com.ge.dspmicro.modelregistry.api.types.Node;

import java.util.List;

/**
 * Interface definition for the DSP Micro Model Registry OSGi service.
 *
 */
public interface IModelRegistry {

    /**
     * Adds a node to the registry.
     * 
     * @param node the node to be added
     */
    public void putNode(Node node);

    /**
     * Gets a node from the registry.
     * 
     * @param nodeId the id of the node to fetch
     * @return the Node if it exists, or null if not found
     */
    public Node getNode(String nodeId);

    /**
     * Gets all the nodes in the model registry.
     * 
     * @return List of Nodes
     */
    public List<Node> getAllNodes();

    /**
     * Removes a node from the registry.
     * 
     * @param nodeId the id of the node to be removed
     * @return the Node that was removed, or null if not found
     */
    public Node removeNode(String nodeId);

    /**
     * Adds a machine to the model registry.
     * 
     * @param machine the machine to be added
     */
    public void putMachine(Machine machine);

    /**
     * Gets an array list of all machines in the model registry.
     * 
     * @return the list of Machines, or null if the registry is not available
     */
    public List<Machine> getAllMachines();

    /**
     * Gets a machine from the registry.
     * 
     * @param machineId the id of the machine to fetch
     * @return the Machine if it exists, or null if not found
     */
    public Machine getMachine(String machineId);

    /**
     * Gets a list of all the Sources associated with this machine.
     * 
     * @param machineId the id of the machine to fetch the data sources for.
     *          
     * @return the list of data sources, or null if machine is not found.
     */
    public List<DataSource> getAllDataSources(String machineId);

    /**
     * Gets a data source from the registry.
     * 
     * @param machineId the id of the machine that owns the DataSource
     * @param dataSourceId the id of the DataSource to fetch
     * @return the DataSource if it exists for the machine, or null.
     */
    public DataSource getDataSource(String machineId, String dataSourceId);

}
