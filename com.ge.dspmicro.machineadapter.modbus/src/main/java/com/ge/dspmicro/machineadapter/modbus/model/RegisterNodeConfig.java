/*
 * Binds a register XML element through JAXB, using its field values directly. Each attribute
 * names one setting of a data node: its name, description, address, register type (INPUT,
 * HOLDING, DISCRETE or COIL), data type (a PDataType name), count and bit index. Field
 * initializers act as defaults when an attribute is absent.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "register")
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisterNodeConfig {

	/**
	 * The node name, unique in the file: subscriptions name their nodes by it.
	 */
	@XmlAttribute(required = true)
	private String name;
	@XmlAttribute
	private String description;

	/**
	 * The address as the device documents it; the channel's base address is taken off it.
	 */
	@XmlAttribute(required = true)
	private int address;
	@XmlAttribute
	private String registerType = "HOLDING";
	@XmlAttribute
	private String dataType = "SHORT";

	/**
	 * How many values of the data type follow each other from the address (more than one gives
	 * an array); for STRING, how many registers hold the text, two characters each.
	 */
	@XmlAttribute
	private int count = 1;

	/**
	 * A bit of a 16-bit register (0 to 15) read as a boolean; -1 reads the whole register.
	 */
	@XmlAttribute
	private int bitIndex = -1;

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

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public String getRegisterType() {
		return registerType;
	}

	public void setRegisterType(String registerType) {
		this.registerType = registerType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getBitIndex() {
		return bitIndex;
	}

	public void setBitIndex(int bitIndex) {
		this.bitIndex = bitIndex;
	}

}
