/*
 * Keeps the model registry in memory as an OSGi component started immediately, using two
 * synchronized hash maps keyed by the id string of each node's NodeId. Every machine is stored in
 * both maps, so getNode and getAllNodes also return machines, while machine and data source
 * lookups use only the machine map. Data sources have no map of their own; they are found by
 * scanning the owning machine's list. deactivate drops both maps, so calls belong between activate
 * and deactivate, and only getAllMachines checks for that, returning null.
 */
package com.ge.dspmicro.modelregistry.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.modelregistry.api.IModelRegistry;
import com.ge.dspmicro.modelregistry.api.types.DataSource;
import com.ge.dspmicro.modelregistry.api.types.Machine;
import com.ge.dspmicro.modelregistry.api.types.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = ModelRegistryImpl.SERVICE_PID, immediate = true)
public class ModelRegistryImpl implements IModelRegistry {

  // CONSTANTS
  protected static final String SERVICE_PID = "com.ge.dspmicro.modelregistry";

  private static final Logger _logger = LoggerFactory.getLogger(ModelRegistryImpl.class);

  /**
   * The key is the id alone, without namespace; putting a node whose id already exists replaces
   * the earlier entry.
   */
  private Map<String, Node> nodeMap = Collections.synchronizedMap(new HashMap<String, Node>());

  /**
   * Holds only machines, each also present in nodeMap under the same key.
   */
  private Map<String, Machine> machineMap =
      Collections.synchronizedMap(new HashMap<String, Machine>());

  /**
   * Called when the component is activated. All component references are guaranteed to be
   * resolved.
   *
   * @param ctx The OSGi component context.
   */
  @Activate
  public void activate(ComponentContext ctx) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Model Registry Started");
    }
  }

  /**
   * Called when the component is deactivated.
   *
   * @param ctx The OSGi component context.
   */
  @Deactivate
  public void deactivate(ComponentContext ctx) {
    // release all data structures
    nodeMap = null;
    machineMap = null;
  }


  @Override
  public void putNode(Node node) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Adding Node to map: " + node.getNodeId().getId());
    }
    // The key is read through getNodeId, so node and its NodeId must be non-null.
    nodeMap.put(node.getNodeId().getId(), node);
  }

  @Override
  public Node getNode(String id) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Fetching Node from map: " + id);
    }
    return nodeMap.get(id);
  }

  @Override
  public Node removeNode(String id) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Removing Node from map: " + id);
    }
    // Clearing machineMap as well keeps a machine removed here from lingering in machine lookups;
    // for a plain node id this remove finds nothing.
    machineMap.remove(id);
    return nodeMap.remove(id);
  }

  @Override
  public List<Node> getAllNodes() {
    // Copying into a new list lets callers iterate without the map's lock; the copy reads values
    // through toArray, which the synchronized wrapper locks.
    return new ArrayList<Node>(nodeMap.values());
  }

  @Override
  public void putMachine(Machine machine) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Adding Machine to map: " + machine.getNodeId().getId());
    }
    // Both puts use the same key so getNode finds machines and removeNode clears both maps.
    machineMap.put(machine.getNodeId().getId(), machine);
    nodeMap.put(machine.getNodeId().getId(), machine);
  }

  @Override
  public List<Machine> getAllMachines() {
    if (machineMap == null) {
      return null;
    }
    return new ArrayList<Machine>(machineMap.values());
  }

  @Override
  public Machine getMachine(String machineId) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Fetching Machine from map: " + machineId);
    }
    return machineMap.get(machineId);
  }

  @Override
  public List<DataSource> getAllDataSources(String machineId) {
    Machine m = machineMap.get(machineId);
    if (m != null) {
      // Hands out the machine's live list, so caller changes alter the registered machine.
      return m.getDataSource();
    }
    return null;
  }

  @Override
  public DataSource getDataSource(String machineId, String dataSourceId) {
    DataSource ds = null;
    Machine m = machineMap.get(machineId);
    if (m != null) {
      // Linear scan matching the NodeId id only; the first match wins, and null results when
      // either the machine or the source is absent.
      for (DataSource source : m.getDataSource()) {
        if (source.getNodeId().getId().equals(dataSourceId)) {
          // found the DataSource
          ds = source;
          break;
        }
      }
    }
    return ds;
  }
}
