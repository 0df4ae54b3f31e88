package com.ge.dspmicro.machineadapter.mqtt.api;

import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;

/**
 * An exception associated with MQTT machine adapter errors.
 * 
 */
public class MqttMachineAdapterException extends MachineAdapterException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an instance of <code>MqttMachineAdapterException</code>
	 */
	public MqttMachineAdapterException() {
		super();
	}

	/**
	 * Creates an instance of <code>MqttMachineAdapterException</code>
	 * @param message The exception's message
	 */
	public MqttMachineAdapterException(String message) {
		super(message);
	}

	/**
	 * Creates an instance of <code>MqttMachineAdapterException</code>
	 * @param message The exception's message
	 * @param cause The exception's cause
	 */
	public MqttMachineAdapterException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an instance of <code>MqttMachineAdapterException</code>
	 * @param cause The exception's cause
	 */
	public MqttMachineAdapterException(Throwable cause) {
		super(cause);
	}
}
