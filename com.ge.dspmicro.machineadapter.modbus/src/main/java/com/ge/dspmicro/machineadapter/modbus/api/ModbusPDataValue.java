/*
 * Wraps a value read for a node as a gateway data value, copying the node's name and id, setting
 * the quality to GOOD and using the node's derived URI as the value's address.
 */
package com.ge.dspmicro.machineadapter.modbus.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

public class ModbusPDataValue extends PDataValue {

	public ModbusPDataValue(ModbusDataNode node, PEnvelope value){
		super(node.getName(), node.getNodeId(), value, PQuality.QualityEnum.GOOD);
		setAddress(node.getAddress());
	}
}
