package com.ge.dspmicro.machineadapter.mqtt.api;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.UUID;

/**
 * Defines a class to represent an MQTT data node.
 *
 */
public class MqttDataNode extends PDataNode implements Cloneable {
	
	private int qos = 2;
	private String topic;
	private boolean serializedData = false;

	/**
	 * Constructor for MqttDataNode
	 * 
	 * @param machineAdapterId
	 *            the UUID of the machine adapter.
	 * @param name
	 *            the name of the node.
	 * @param id
	 *            the id of the node.
	 * @param topic
	 *            the mqtt message topic.
	 * @param qos
	 *            the qos of the message.
	 */
	public MqttDataNode(UUID machineAdapterId, String name, UUID id, String topic, int qos) {
		super(machineAdapterId, name, id);
		this.topic = topic;
		this.qos = qos;
	}

	/**
	 * Constructor for MqttDataNode
	 * 
	 * @param machineAdapterId
	 *            the UUID of the machine adapter.
	 * @param name
	 *            the name of the node.
	 * @param id
	 *            the id of the node.
	 * @param topic
	 *            the mqtt message topic.
	 * @param qos
	 *            the qos of the message.
	 * @param serializedData
	 *            true if the mqtt data payload is serialized.
	 */
	public MqttDataNode(UUID machineAdapterId, String name, UUID id, String topic, int qos, boolean serializedData) {
		super(machineAdapterId, name, id);
		this.topic = topic;
		this.qos = qos;
		this.serializedData = serializedData;
	}
	
	/**
	 * Get the qos of the message
	 * 
	 * @return qos
	 */
	public int getQos() {
		return qos;
	}

	/**
	 * Get the mqtt message topic
	 * 
	 * @return topic
	 */
	public String getTopic() {
		return this.topic;
	}

	/**
	 * 
	 * @return true if the mqtt data format is serialized.
	 */
	public boolean isSerializedData() {
		return serializedData;
	}

	/**
	 * 
	 * @param serializedData
	 *            the mqtt data payload format, true if data should be serialized
	 */
	public void setSerializedData(boolean serializedData) {
		this.serializedData = serializedData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.dspmicro.machinegateway.types.PDataNode#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		MqttDataNode clone = (MqttDataNode) super.clone();
		clone.topic = this.topic;
		clone.qos = this.qos;
		clone.serializedData = this.serializedData;
		return clone;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + this.getName() + "\t");
		sb.append("Topic: " + this.topic + "\t");
		sb.append("Qos:" + this.qos + "\t");
		sb.append("SerializedData:" + this.serializedData + "\t");
		return sb.toString();
	}
}
