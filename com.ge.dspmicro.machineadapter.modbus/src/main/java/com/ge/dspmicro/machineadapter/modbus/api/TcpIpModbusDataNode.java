/*
 * A Modbus node reached over TCP/IP, adding a host string and a port to the base node. getAddress
 * places host and port in the URI authority and the unit id and register address in the path, so
 * host "plc1", port 502, unit 1 and register 40 give path "/1/40" under the adapter's scheme.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class TcpIpModbusDataNode extends ModbusDataNode implements Cloneable {

	private String tcpIpAddress;
	private int tcpIpPort;
	
	/**
	 * Passes null as the protocol rather than TCP_IP, so the protocol stays null until setProtocol
	 * is called.
	 */
	public TcpIpModbusDataNode(){
		super(null, null, null, 0, 0, null, null, null);
	}

	public TcpIpModbusDataNode(UUID machineAdapterId, String name,UUID id, int unitId, int registerAddress, RegisterType registerType,
			PDataType dataType) {
		super(machineAdapterId, name, id, unitId, registerAddress, registerType, dataType, Protocol.TCP_IP);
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


	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("TCPIP Host:" + tcpIpAddress + "\t");
		sb.append("TCPIP Port:" + tcpIpPort);

		return sb.toString();
	}

	/**
	 * The port field defaults to 0, which java.net.URI keeps as an explicit port because only -1
	 * means none; a host string the URI rejects raises URISyntaxException, rethrown as
	 * IllegalArgumentException.
	 */
	public URI getAddress() {
		try {
			return new URI(IModbusConstants.ADAPTER_TYPE, null, this.getTcpIpAddress(), this.getTcpIpPort(),
					"/" + this.getUnitId() + "/" + this.getRegisterAddress(), null, null);

		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		TcpIpModbusDataNode clone = (TcpIpModbusDataNode) super.clone();

		// Primitive values are copied with the shallow clone, Strings are immutable in Java, no need for deep clones.
		clone.tcpIpAddress = tcpIpAddress;
		clone.tcpIpPort = tcpIpPort;

		return clone;
	}
}
