/*
 * Shared constants: the service PID, which is also reused as the adapter type.
 */
package com.ge.dspmicro.machineadapter.mqtt.api;

public interface IMqttConstants {
    final String SERVICE_PID = "com.ge.dspmicro.machineadapter.mqtt";
    final String ADAPTER_TYPE = SERVICE_PID;
}
