/*
 * Binds the root of the adapter's XML file through JAXB field access: node configurations sit
 * under a dataNodeConfigs wrapper and subscription configurations under a dataSubscriptionConfigs
 * wrapper. The getters and setters give callers access to both lists.
 */
package com.ge.dspmicro.machineadapter.mqtt.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element of the MQTT machine adapter's XML file: its data nodes and its data subscriptions.
 */
@XmlRootElement(name = "mqttMachineAdapterConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttMachineAdapterConfig {

	@XmlElementWrapper(name = "dataNodeConfigs")
	@XmlElement(name = "nodeConfig")
	private List<NodeConfig> dataNodeConfigs = new ArrayList<NodeConfig>();

	@XmlElementWrapper(name = "dataSubscriptionConfigs")
	@XmlElement(name = "dataSubscriptionConfig")
	private List<MqttSubscriptionConfig> dataSubscriptionConfigs = new ArrayList<MqttSubscriptionConfig>();

	/**
	 * @return the data nodes, never null
	 */
	public List<NodeConfig> getDataNodeConfigs() {
		// A null passed to the setter leaves the field null. The getter then stores a new empty
		// list in its place, so callers can iterate and add without a null check.
		if (dataNodeConfigs == null) {
			dataNodeConfigs = new ArrayList<NodeConfig>();
		}
		return dataNodeConfigs;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show through
	 * the getter.
	 */
	public void setDataNodeConfigs(List<NodeConfig> dataNodeConfigs) {
		this.dataNodeConfigs = dataNodeConfigs;
	}

	/**
	 * @return the data subscriptions, never null
	 */
	public List<MqttSubscriptionConfig> getDataSubscriptionConfigs() {
		// Same null-to-empty rule as for the node list.
		if (dataSubscriptionConfigs == null) {
			dataSubscriptionConfigs = new ArrayList<MqttSubscriptionConfig>();
		}
		return dataSubscriptionConfigs;
	}

	public void setDataSubscriptionConfigs(List<MqttSubscriptionConfig> dataSubscriptionConfigs) {
		this.dataSubscriptionConfigs = dataSubscriptionConfigs;
	}
}
