/*
 * Binds a unit XML element through JAXB, using its field values directly. The required id
 * attribute becomes unitId, and each register child becomes one RegisterNodeConfig in nodes.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "unit")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitNodeConfig {

	@XmlAttribute(name = "id", required = true)
	private int unitId;
	/**
	 * There is no wrapper element. The list stays null when the unit has no register children.
	 */
	@XmlElement(name = "register")
	private List<RegisterNodeConfig> nodes;

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public List<RegisterNodeConfig> getNodes() {
		return nodes;
	}

	public void setNodes(List<RegisterNodeConfig> nodes) {
		this.nodes = nodes;
	}

}
