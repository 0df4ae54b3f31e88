package com.ge.dspmicro.machineadapter.modbus.api;

/**
 * The Interface IModbusConstants.
 */
public interface IModbusConstants {

	/** The Constant SERVICE_PID. */
	public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.modbus";
	
	/** The Constant ADAPTER_TYPE. */
	public static final String ADAPTER_TYPE = SERVICE_PID;
}
