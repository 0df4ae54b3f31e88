/*
 * Describes one Modbus point to be read: the device unit, the register address and kind, the value
 * type, an item count, a bit index, base offsets and byte or word order flags. The two concrete
 * subclasses supply the transport and derive the point's URI in getAddress, which is why
 * setAddress is refused here. All fields are plain mutable state with no checks, set by the
 * constructor or by setters in any order. clone copies the whole node so a copy can be changed on
 * its own, and toString prints every field tab-separated for logging.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.net.URI;
import java.util.UUID;

public abstract class ModbusDataNode extends PDataNode implements Cloneable {

	private int unitId;
	private Protocol protocol;
	private int registerAddress;
	private RegisterType registerType;
	private PDataType dataType;
	private int count;
	private int bitIndex;

	/**
	 * The base offsets start at 0 and the order flags start at true, true, true and false; this
	 * class only stores and prints them and does not apply them to registerAddress or bitIndex.
	 */
	private int regBaseAddress = 0;
	private int bitBaseAddress = 0;
	private boolean defaultModbusByteOrder = true;
	private boolean first16BitLow = true;
	private boolean first32BitLow = true;
	private boolean mostSigBit = false;
	
	@Deprecated
	public static enum DataType {
		INTEGER, DECIMAL
	}

	public static enum Protocol {
		TCP_IP, SERIAL
	}

	public static enum RegisterType {
		INPUT, HOLDING, DISCRETE, COIL
	}
	
	/**
	 * count and bitIndex are not taken here and stay 0 until their setters run; the subclasses'
	 * no-argument constructors pass null for the name, ids, register type, data type and protocol.
	 */
	public ModbusDataNode(UUID machineAdapterId, String name, UUID id,
			int unitId, int registerAddress, RegisterType registerType, PDataType dataType, 
			Protocol protocol) {
		super(machineAdapterId, name, id);
		this.unitId = unitId;
		this.registerAddress = registerAddress;
		this.registerType = registerType;
		this.dataType = dataType;
		this.protocol = protocol;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public int getRegisterAddress() {
		return registerAddress;
	}

	public void setRegisterAddress(int register) {
		this.registerAddress = register;
	}

	public PDataType getDataType() {
		return dataType;
	}

	public void setDataType(PDataType dataType) {
		this.dataType = dataType;
	}

	public RegisterType getRegisterType() {
		return registerType;
	}

	public void setRegisterType(RegisterType registerType) {
		this.registerType = registerType;
	}

	/**
	 * Always throws UnsupportedOperationException because each subclass derives the address from
	 * its other fields in getAddress; to change the address, change the host, port, unit id or
	 * register address instead.
	 */
	public void setAddress(URI address){
		throw new UnsupportedOperationException();
	}

	public abstract URI getAddress();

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

	/**
	 * Returns the base register address of this node.
	 */
	public int getRegBaseAddress() {
		return regBaseAddress;
	}

	/**
	 * Sets the base register address of this node.
	 * 
	 * @param regBaseAddr
	 * @see #getRegBaseAddress()
	 */
	public void setRegBaseAddress(int regBaseAddr) {
		this.regBaseAddress = regBaseAddr;
	}

	/**
	 * Returns this node's base bit address.
	 * 
	 * @return the base bit address value of this node.
	 */
	public int getBitBaseAddress() {
		return bitBaseAddress;
	}

	/**
	 * Sets this node's base bit address.
	 * 
	 * @param bitBaseAddr
	 */
	public void setBitBaseAddress(int bitBaseAddr) {
		this.bitBaseAddress = bitBaseAddr;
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

	/**
	 * Works only because the class implements Cloneable; the copy shares the same PDataType object
	 * and enum constants with the source rather than new instances.
	 */
	public Object clone() throws CloneNotSupportedException {
		ModbusDataNode clone = (ModbusDataNode) super.clone();

		// Primitive values are copied with the shallow clone, Strings are immutable in Java, no need for deep clones.
		clone.bitBaseAddress = bitBaseAddress;
		clone.bitIndex = bitIndex;
		clone.count = count;
		clone.dataType = dataType;
		clone.defaultModbusByteOrder = defaultModbusByteOrder;
		clone.first16BitLow = first16BitLow;
		clone.first32BitLow = first32BitLow;
		clone.mostSigBit = mostSigBit;
		clone.protocol = protocol;
		clone.regBaseAddress = regBaseAddress;
		clone.registerAddress = registerAddress;
		clone.registerType = registerType;
		clone.unitId = unitId;

		return clone;
	}

	/**
	 * Every label, including the last, ends in a tab, so subclasses can append their own fields
	 * straight after super.toString().
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name: " + getName() + "\t");
		sb.append("Protocol: " + protocol + "\t");
		sb.append("UnitId:" + unitId + "\t");
		sb.append("Register:" + registerAddress + "\t");
		sb.append("RegisterType:" + registerType + "\t");
		sb.append("DataType:" + dataType + "\t");
		sb.append("Count:" + count + "\t");
		sb.append("BitIndex:" + bitIndex + "\t");
		sb.append("RegisterBaseAddress:" + regBaseAddress + "\t");
		sb.append("BitBaseAddress:" + bitBaseAddress + "\t");
		sb.append("DefaultModbusByteOrder:" + isDefaultModbusByteOrder() + "\t");
		sb.append("First16BitLow:" + isFirst16BitLow() + "\t");
		sb.append("First32BitLow:" + isFirst32BitLow() + "\t");
		sb.append("MSB:" + isMostSigBit() + "\t");
		return sb.toString();
	}
}
