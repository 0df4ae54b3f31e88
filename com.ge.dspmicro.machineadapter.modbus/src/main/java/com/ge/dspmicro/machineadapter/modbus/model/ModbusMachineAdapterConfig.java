/*
 * The root element of the Modbus adapter's XML file: its channel elements (ChannelNodeConfig)
 * and its dataSubscription elements (DataSubscriptionConfig), neither with a wrapper element.
 * The lists stay null when there are none.
 */
package com.ge.dspmicro.machineadapter.modbus.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "modbusMachineAdapterConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusMachineAdapterConfig {

	@XmlElement(name = "channel")
	private List<ChannelNodeConfig> channels;

	@XmlElement(name = "dataSubscription")
	private List<DataSubscriptionConfig> subscriptions;

	public List<ChannelNodeConfig> getChannels() {
		return channels;
	}

	public void setChannels(List<ChannelNodeConfig> channels) {
		this.channels = channels;
	}

	public List<DataSubscriptionConfig> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(List<DataSubscriptionConfig> subscriptions) {
		this.subscriptions = subscriptions;
	}

}
