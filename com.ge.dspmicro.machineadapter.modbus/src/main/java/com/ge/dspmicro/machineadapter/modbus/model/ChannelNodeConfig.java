/*
 * Binds a channel XML element through JAXB and reads and writes fields directly, not through the
 * accessors. Attributes carry the protocol, base addresses, byte and word order flags, TCP
 * endpoint and serial-line settings. Each nested unit element becomes a UnitNodeConfig. Field
 * initializers act as defaults when an attribute is absent, because unmarshalling starts from a
 * newly constructed object.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "channel")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelNodeConfig {

	/**
	 * Protocol has no initializer, so it is null whenever the XML omits the attribute.
	 */
	@XmlAttribute(required = true)
	private String protocol;

	@XmlAttribute
	private int regBaseAddress = 0;
	@XmlAttribute
	private int bitBaseAddress = 0;

	/**
	 * With no name given, each attribute's XML name is the field name, for example
	 * defaultModbusByteOrder or first16BitLow.
	 */
	@XmlAttribute
	private boolean defaultModbusByteOrder = true;
	@XmlAttribute
	private boolean first16BitLow = true;
	@XmlAttribute
	private boolean first32BitLow = true;
	@XmlAttribute
	private boolean mostSigBit = false;

	/**
	 * The address has no default and stays null when the attribute is absent, while tcpIpPort
	 * falls back to the int default 0.
	 */
	@XmlAttribute
	private String tcpIpAddress;
	@XmlAttribute
	private int tcpIpPort;

	/**
	 * Serial settings default to encoding "RTU", baud rate 9600 and parity "NONE" when the
	 * attributes are absent.
	 */
	@XmlAttribute
	private String encoding = "RTU";
	@XmlAttribute
	private String portName;
	@XmlAttribute
	private int baudRate = 9600;
	@XmlAttribute
	private String parity = "NONE";

	/**
	 * There is no wrapper element, so each unit element directly under channel becomes one list
	 * entry. The list stays null when there are none.
	 */
	@XmlElement(name = "unit")
	private List<UnitNodeConfig> units;

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getRegBaseAddress() {
		return regBaseAddress;
	}

	public void setRegBaseAddress(int regBaseAddress) {
		this.regBaseAddress = regBaseAddress;
	}

	public int getBitBaseAddress() {
		return bitBaseAddress;
	}

	public void setBitBaseAddress(int bitBaseAddress) {
		this.bitBaseAddress = bitBaseAddress;
	}

	public boolean isDefaultModbusByteOrder() {
		return defaultModbusByteOrder;
	}

	public void setDefaultModbusByteOrder(boolean defaultModbusByteOrder) {
		this.defaultModbusByteOrder = defaultModbusByteOrder;
	}

	public boolean isFirst16BitLow() {
		return first16BitLow;
	}

	public void setFirst16BitLow(boolean first16BitLow) {
		this.first16BitLow = first16BitLow;
	}

	public boolean isFirst32BitLow() {
		return first32BitLow;
	}

	public void setFirst32BitLow(boolean first32BitLow) {
		this.first32BitLow = first32BitLow;
	}

	public boolean isMostSigBit() {
		return mostSigBit;
	}

	public void setMostSigBit(boolean mostSigBit) {
		this.mostSigBit = mostSigBit;
	}

	public String getTcpIpAddress() {
		return tcpIpAddress;
	}

	public void setTcpIpAddress(String tcpIpAddress) {
		this.tcpIpAddress = tcpIpAddress;
	}

	public int getTcpIpPort() {
		return tcpIpPort;
	}

	public void setTcpIpPort(int tcpIpPort) {
		this.tcpIpPort = tcpIpPort;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public String getParity() {
		return parity;
	}

	public void setParity(String parity) {
		this.parity = parity;
	}

	public List<UnitNodeConfig> getUnits() {
		return units;
	}

	public void setUnits(List<UnitNodeConfig> units) {
		this.units = units;
	}

}
