/*
 * Holds one subscription's settings: a name, an update interval, a start point offset and unit,
 * the nodes to read and a lifecycle state, plus the listeners to notify. Code that owns the
 * subscription pushes fresh readings through notifyListeners, which hands them, together with the
 * adapter given at construction, to each listener in the order they were added. Nothing here
 * schedules reads or changes state by itself; state moves only through setState. Listeners are
 * kept in an ArrayList with no locking.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ModbusSubscription implements IDataSubscription {
	private ISubscriptionMachineAdapter adapter;
	/**
	 * A random UUID fixed at construction, so two subscriptions with identical settings still have
	 * different ids.
	 */
	private UUID uuid = UUID.randomUUID();
	private String name;
	private int updateInterval;
	/**
	 * Defaults to MINUTES; toString calls name() on it, so setting it to null makes toString throw
	 * NullPointerException.
	 */
	private TimeUnit startPointUnit = TimeUnit.MINUTES;
	private int startPointOffset;
	/**
	 * Stays null until setNodes runs; getNodes and getSubscriptionNodes both return this same list
	 * object, not a copy.
	 */
	private List<PDataNode> nodes;
	private DataSubscriptionState state = DataSubscriptionState.NotStarted;
	private List<IDataSubscriptionListener> listeners = new ArrayList<IDataSubscriptionListener>();

	public ModbusSubscription(ISubscriptionMachineAdapter adapter){
		this.adapter = adapter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public TimeUnit getStartPointUnit() {
		return startPointUnit;
	}

	public void setStartPointUnit(TimeUnit startPointUnit) {
		this.startPointUnit = startPointUnit;
	}


	public int getStartPointOffset() {
		return startPointOffset;
	}

	public void setStartPointOffset(int startPointOffset) {
		this.startPointOffset = startPointOffset;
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
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Name: "+getName()+"\t");
		sb.append("Interval: "+updateInterval+"\t");
		sb.append("State: "+state+"\t");
		
		sb.append("StartPointOffset:"+startPointOffset+"\t");
		sb.append("StartPointUnit:"+startPointUnit.name()+"\t");
		sb.append("Nodes:");
		if(nodes!=null){
			for(PDataNode node:nodes){
				sb.append(node.getName());
				sb.append("\t");
			}
		}
		return sb.toString();
	}

	public UUID getId() {
		return uuid;
	}

	public List<PDataNode> getSubscriptionNodes() {
		return nodes;
	}

	/**
	 * Every listener receives the same values list; if one listener throws, the loop stops and the
	 * listeners after it get nothing.
	 */
	public void notifyListeners(List<PDataValue> values){
		for(IDataSubscriptionListener listener:listeners){
			listener.onDataUpdate(adapter, values);
		}
	}

	/**
	 * A listener already present by equals is ignored, so registering the same one twice still
	 * yields a single notification.
	 */
	public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}

	public void removeDataSubscriptionListener(
			IDataSubscriptionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Returns the live list, so a caller that changes it changes who notifyListeners reaches.
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners(){
		return listeners;
	}
}
