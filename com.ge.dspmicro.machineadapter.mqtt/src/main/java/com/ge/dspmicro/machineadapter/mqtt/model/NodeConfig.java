package com.ge.dspmicro.machineadapter.mqtt.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data node of the MQTT machine adapter's XML file: the topic its values arrive on and are published to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeConfig {

	@XmlElement(name = "nodeName")
	private String name;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "topic")
	private String topic;

	/**
	 * The QoS of subscribing and publishing; 2 when the element is missing.
	 */
	@XmlElement(name = "qos")
	private int qos = 2;

	/**
	 * True when the payload is a JSON array of values rather than one plain value.
	 */
	@XmlElement(name = "serializedData")
	private boolean serializedData = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public boolean isSerializedData() {
		return serializedData;
	}

	public void setSerializedData(boolean serializedData) {
		this.serializedData = serializedData;
	}
}
