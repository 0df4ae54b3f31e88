/*
 * Describes one source of device data owned by a machine adapter: its name, its node id, the
 * owning adapter's id, an optional address, a description and an engineering unit. Constructors
 * that take no id create a random UUID, so two nodes built from the same adapter id and name still
 * get different ids. Every field except the id has a setter. clone yields a copy that shares the
 * same field references.
 */
package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

/**
 * A Data Node (PDataNode) is an abstracted source (variable) of device data.Each data node
 * will have an id, engineering unit , name and description Each data node is associated with a MachineAdapter instance
 * uniquely identified by its ID.
 *
 *
 */
public class PDataNode implements Cloneable {

  /**
   * The node name
   */
  private String name;

  /**
   * The instance id of this node
   */
  private UUID id;

  /**
   * The node description without physical units
   */
  private String description;

  /**
   * The engineering units (optional)
   */
  private String engineeringUnit;

  /**
   * The UUID of the instance of {@link IMachineAdapterDriver} this node is associated with.
   */
  private UUID machineAdapterId;


  /**
   * The nodes mapping in the remote system.
   */
  private URI address;

  /**
   * Constructor
   * @param machineAdapterId This is the Machine Adapter the data node belongs to.
   * @param name This is the name of the data node
   */
  public PDataNode(UUID machineAdapterId, String name) {
    // UUID.randomUUID gives a type 4 random id. Description, engineering unit and address stay
    // null until set.
    this(machineAdapterId, name, UUID.randomUUID());
  }

  /**
   * Constructor
   * @param machineAdapterId This is the Machine Adapter the data node belongs to.
   * @param name This is the name of the data node
   * @param id This is usually not set by the client. The framework will set it once its created.
   */
  public PDataNode(UUID machineAdapterId, String name, UUID id) {
    // The id is stored exactly as given, including null. No check ties it to the adapter or the
    // name.
    this.machineAdapterId = machineAdapterId;
    this.name = name;
    this.id = id;
  }

  /**
   * Constructor
   * @param machineAdapterId This is the Machine Adapter the data node belongs to.
   * @param name This is the name of the data node
   * @param address This is the address where data of this node can be found.
   */
  public PDataNode(UUID machineAdapterId, String name, URI address) {
    // Delegates so that a random id is created, then adds the address. Description and engineering
    // unit stay null.
    this(machineAdapterId, name, UUID.randomUUID());
    this.address = address;
  }

  /**
   * Constructor
   * @param machineAdapterId This is the Machine Adapter the data node belongs to.
   * @param name This is the name of the data node
   * @param address This is the address where data of this node can be found.
   * @param nodeId This is usually not set by the client. The framework will set it once its created.
   */
  public PDataNode(UUID machineAdapterId, String name, URI address, UUID nodeId) {
    // Assigns all four fields directly and creates no id, so a null nodeId remains null.
    this.machineAdapterId = machineAdapterId;
    this.name = name;
    this.id = nodeId;
    this.address = address;
  }

  /**
   * Gets the instance id of this node
   * @return
   */
  public UUID getNodeId() {
    // There is no setter for the id, so after construction it changes only in a clone's copy.
    return id;
  }

  /**
   * Gets the name.
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the node's description
   * @return The description of this node
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the node's description
   * @param description The string value.
   */
  public void setDescription(String description) {
    this.description = description;
  }


  /**
   * Gets the engineering unit
   * @return
   */
  public String getEngineeringUnit() {
    return engineeringUnit;
  }

  /**
   * Sets the engineering unit
   */
  public void setEngineeringUnit(String engUnit) {
    this.engineeringUnit = engUnit;
  }

  /**
   * The {@link IMachineAdapterDriver} instance id
   * @return
   */
  public UUID getMachineAdapterId() {
    return machineAdapterId;
  }

  /**
   * Sets the {@link IMachineAdapterDriver} instance id
   */
  public void setMachineAdapterId(UUID machineAdapterId) {
    this.machineAdapterId = machineAdapterId;
  }

  /**
   * Gets the address for this node.
   * @return
   */
  public URI getAddress() {
    return address;
  }

  /**
   * Sets the address for this node.
   * @param address
   */
  public void setAddress(URI address) {
    this.address = address;
  }
  
  /**
   * Format the node as a String.
   */
  @Override
  public String toString() {
    // Returns Object's class-name-and-hash form, not the field values, so two nodes with equal
    // fields still print differently.
    return super.toString();
  }


  /**
   * Implementation of {@link #clone()}
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone already copies every field. The assignments below repeat that shallow copy.
    // Because String, UUID and URI are immutable, later setter calls on the clone leave the
    // original unchanged.
    PDataNode clone = (PDataNode)super.clone();
    clone.address = this.address;
    clone.description = this.description;
    clone.engineeringUnit = this.engineeringUnit;
    clone.id = this.id;
    clone.machineAdapterId = this.machineAdapterId;
    clone.name = this.name;
    return clone;
    
  }
}
