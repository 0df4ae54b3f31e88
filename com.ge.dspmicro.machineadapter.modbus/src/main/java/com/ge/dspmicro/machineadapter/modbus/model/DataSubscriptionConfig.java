/*
 * Binds a dataSubscription XML element through JAXB: the subscription's name, its update interval
 * in seconds, its start point (a unit, MINUTES or HOURS, and an offset in seconds into it; a
 * negative offset starts at once) and the names of its nodes, one nodeName element each.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dataSubscription")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSubscriptionConfig {

	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private int updateInterval = 1;
	@XmlAttribute
	private String startPointUnit = "MINUTES";
	@XmlAttribute
	private int startPointOffset = -1;

	@XmlElement(name = "nodeName")
	private List<String> nodeNames;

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

	public String getStartPointUnit() {
		return startPointUnit;
	}

	public void setStartPointUnit(String startPointUnit) {
		this.startPointUnit = startPointUnit;
	}

	public int getStartPointOffset() {
		return startPointOffset;
	}

	public void setStartPointOffset(int startPointOffset) {
		this.startPointOffset = startPointOffset;
	}

	public List<String> getNodeNames() {
		return nodeNames;
	}

	public void setNodeNames(List<String> nodeNames) {
		this.nodeNames = nodeNames;
	}

}
