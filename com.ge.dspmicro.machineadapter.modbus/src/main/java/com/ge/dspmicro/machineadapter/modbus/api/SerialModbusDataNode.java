/*
 * A Modbus node read over a serial line, adding a port name and line settings that default to 9600
 * baud, no parity, 8 data bits, 2 stop bits and "rtu" encoding. Setting parity or encoding also
 * rewrites stop bits or data bits, so the order of setter calls matters: a value set earlier
 * through setStopBits or setDataBits can be overwritten. getAddress builds the node's URI from the
 * local host name, the port name, the unit id and the register address.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.UUID;

public class SerialModbusDataNode extends ModbusDataNode implements Cloneable {

	public static enum ParityType {
		NONE, ODD, EVEN, MARK, SPACE
	}

	private String portName;
	private int baudRate = 9600;
	private ParityType parity = ParityType.NONE;
	private int dataBits = 8;
	private int stopBits = 2;
	private String encoding = "rtu";

	public SerialModbusDataNode(UUID machineAdapterId, String name, UUID id, int unitId, int registerAddress, RegisterType registerType,
			PDataType dataType) {
		super(machineAdapterId, name, id, unitId, registerAddress, registerType, dataType, Protocol.SERIAL);
	}
	
	/**
	 * The protocol passed up is null, not SERIAL, so it stays null until setProtocol is called.
	 */
	public SerialModbusDataNode(){
		super(null, null, null, 0, 0, null, null, null);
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

	public ParityType getParity() {
		return parity;
	}

	/**
	 * NONE forces 2 stop bits and EVEN or ODD forces 1, while MARK and SPACE keep the current
	 * value; for example setStopBits(1) followed by setParity(NONE) ends with 2.
	 */
	public void setParity(ParityType parity) {
		this.parity = parity;
		if(this.parity == ParityType.NONE){
			setStopBits(2);
		}
		else if(this.parity == ParityType.EVEN || this.parity == ParityType.ODD){
			setStopBits(1);
		}
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Compared ignoring case, "rtu" sets 8 data bits and "ascii" sets 7, while any other text
	 * leaves dataBits as it was; a null encoding throws NullPointerException from
	 * equalsIgnoreCase.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		if(this.encoding.equalsIgnoreCase("rtu")){
			setDataBits(8);
		}
		else if(this.encoding.equalsIgnoreCase("ascii")){
			setDataBits(7);
		}
	}


	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("SerialEncoding:" + encoding + "\t");
		sb.append("SerialPortName:" + portName + "\t");
		sb.append("SerialBaudRate:" + baudRate + "\t");
		sb.append("SerialDataBits:" + dataBits + "\t");
		sb.append("SerialParity:" + parity + "\t");
		sb.append("SerialStopBits:" + stopBits);
		
		return sb.toString();
	}

	/**
	 * The authority is the host name, a dot, then the port name, so host "gw", port "COM1", unit 1
	 * and register 40 give authority "gw.COM1" and path "/1/40"; if the host name lookup fails the
	 * authority is the port name alone, and a null port name appears as the text "null". A
	 * URISyntaxException is rethrown as IllegalArgumentException.
	 */
	public URI getAddress() {
		String hostname;
		try {
			hostname = InetAddress.getLocalHost().getHostName() + ".";

		} catch (UnknownHostException e) {
			// use default setting
			hostname = "";
		}
		try {
			return new URI(IModbusConstants.ADAPTER_TYPE, hostname + getPortName(),
					"/" + getUnitId() + "/" + getRegisterAddress(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		SerialModbusDataNode clone = (SerialModbusDataNode) super.clone();

		// Primitive values are copied with the shallow clone, Strings are immutable in Java, no need for deep clones.
		clone.baudRate = baudRate;
		clone.dataBits = dataBits;
		clone.encoding = encoding;
		clone.parity = parity;
		clone.portName = portName;
		clone.stopBits = stopBits;

		return clone;
	}
}
