package com.ge.dspmicro.machineadapter.mqtt.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data subscription of the MQTT machine adapter's XML file: its name and the names of its nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttSubscriptionConfig {

	@XmlAttribute(name = "name")
	private String name;

	@XmlElement(name = "nodeName")
	private List<String> nodeNames = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the names of the subscription's nodes, never null
	 */
	public List<String> getNodeNames() {
		if (nodeNames == null) {
			nodeNames = new ArrayList<String>();
		}
		return nodeNames;
	}

	public void setNodeNames(List<String> nodeNames) {
		this.nodeNames = nodeNames;
	}
}
