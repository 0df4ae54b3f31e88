/*
 * Modbus-specific subtype of the gateway's MachineAdapterException, so callers can catch this
 * module's adapter faults separately; each constructor passes its message and cause unchanged to
 * the parent.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

public class ModbusMachineAdapterException extends MachineAdapterException {
	private static final long serialVersionUID = 1L;

	public ModbusMachineAdapterException(){
		super();
	}
	
	public ModbusMachineAdapterException(String message){
		super(message);
	}
	
	public ModbusMachineAdapterException(String message,Throwable cause){
		super(message,cause);
	}
	
	public ModbusMachineAdapterException(Throwable cause){
		super(cause);
	}
}
