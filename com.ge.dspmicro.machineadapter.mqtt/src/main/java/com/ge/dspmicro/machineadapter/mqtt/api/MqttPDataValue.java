/*
 * Builds a data value from a node and a payload envelope, copying the node's name, id and address
 * and always marking quality GOOD.
 */
package com.ge.dspmicro.machineadapter.mqtt.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality;

public class MqttPDataValue extends PDataValue{

	public MqttPDataValue(MqttDataNode node, PEnvelope value) {
		super(node.getName(), node.getNodeId(), value, PQuality.QualityEnum.GOOD);
		this.setAddress(node.getAddress());
	}
}
