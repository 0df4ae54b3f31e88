/*
 * Holds one named subscription: the data nodes it covers, its lifecycle state and the listeners
 * that incoming values go to. Each instance gets a random UUID when it is created. notifyListeners
 * passes the adapter given to the constructor to every registered listener. toString iterates the
 * node list, so setNodes has to be called before it.
 */
package com.ge.dspmicro.machineadapter.mqtt.api;

import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A data subscription to MQTT data nodes.
 *
 */
public class MqttSubscription implements IDataSubscription {
	private ISubscriptionMachineAdapter adapter;
	private UUID uuid = UUID.randomUUID();
	private String name;
	private DataSubscriptionState state = DataSubscriptionState.NotStarted;
	/**
	 * A plain ArrayList; MqttCommunication's notification task locks on this same list while it
	 * walks it.
	 */
	private List<IDataSubscriptionListener> listeners = new ArrayList<IDataSubscriptionListener>();
	private List<PDataNode> nodes;


	public MqttSubscription(ISubscriptionMachineAdapter adapter) {
		this.adapter = adapter;
	}


	@Override
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public List<PDataNode> getNodes() {
		return nodes;
	}


	public void setNodes(List<PDataNode> nodes) {
		this.nodes = nodes;
	}


	public DataSubscriptionState getState() {
		return state;
	}


	public void setState(DataSubscriptionState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + this.getName() + "\t");
		sb.append("State: " + this.state + "\t");
		sb.append("Nodes:");
		for (PDataNode node : nodes) {
			sb.append(node.getName() + "\t");
		}
		return sb.toString();
	}


	@Override
	public UUID getId() {
		return this.uuid;
	}
	
	/**
	 * Always 0, because values arrive pushed from the broker and are never polled.
	 */
	public int getUpdateInterval() {
		return 0;
	}


	@Override
	public List<PDataNode> getSubscriptionNodes() {
		return this.nodes;
	}

	public void notifyListeners(List<PDataValue> values) {
		for (IDataSubscriptionListener listener : this.listeners) {
			listener.onDataUpdate(this.adapter, values);
		}
	}
	
	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		// The contains check keeps duplicates out, so each listener is called once per update.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}


	public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
		this.listeners.remove(listener);
	}


	/**
	 * Returns the live list, not a copy, so changes made through it affect later notifications.
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
		return this.listeners;
	}
}
