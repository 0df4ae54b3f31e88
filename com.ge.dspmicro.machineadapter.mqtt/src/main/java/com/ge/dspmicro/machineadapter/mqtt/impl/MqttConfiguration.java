package com.ge.dspmicro.machineadapter.mqtt.impl;

import com.ge.dspmicro.machineadapter.mqtt.api.MqttDataNode;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttMachineAdapterException;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttSubscription;
import com.ge.dspmicro.machineadapter.mqtt.impl.util.MqttResources;
import com.ge.dspmicro.machineadapter.mqtt.model.MqttMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.mqtt.model.MqttSubscriptionConfig;
import com.ge.dspmicro.machineadapter.mqtt.model.NodeConfig;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the <code>MqttConfiguration</code> class which holds the
 * configuration or mapping of all MQTT points of a node.
 *
 */
public class MqttConfiguration {
	private static Logger _logger = LoggerFactory.getLogger(MqttMachineAdapterImpl.class);
	private static MqttResources _resources = MqttResources.getInstance();

	private MqttMachineAdapterConfig onsiteMonitorNodeConfiguration;

	/**
	 * Creates an instance of <code>MqttConfiguration</code>
	 * 
	 * @param configFileName
	 *            The name of the configuration file
	 * @throws MqttMachineAdapterException
	 */
	public MqttConfiguration(String configFileName) throws MqttMachineAdapterException {
		// Unmarshal XML file using JAXB

		File machineConfigFile = new File(configFileName);
		if (!machineConfigFile.exists()) {
			String msg = _resources.getString("MqttConfiguration.config.file.not.found", configFileName);
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(MqttMachineAdapterConfig.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			this.onsiteMonitorNodeConfiguration = (MqttMachineAdapterConfig) jaxbUnmarshaller
					.unmarshal(machineConfigFile);
		} catch (JAXBException e) {
			String msg = _resources.getString("MqttConfiguration.failed.parsing.config.file", configFileName);
			_logger.error(msg, e);
			throw new MqttMachineAdapterException(msg, e);
		}
		validateConfiguration(this.onsiteMonitorNodeConfiguration);
	}

	/**
	 * Get the list of MQTT data nodes.
	 * 
	 * @param adapterId
	 *            MQTT adapter ID
	 * @return list of nodes
	 */
	public List<MqttDataNode> getNodes(UUID adapterId) {
		List<MqttDataNode> nodes = new ArrayList<MqttDataNode>();
		for (NodeConfig config : onsiteMonitorNodeConfiguration.getDataNodeConfigs()) {
			MqttDataNode node = new MqttDataNode(adapterId, config.getName(), UUID.randomUUID(), config.getTopic(),
					config.getQos(), config.isSerializedData());
			node.setDescription(config.getDescription());
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Get the list of MQTT subscriptions.
	 * 
	 * @param adapter
	 *            ISubscriptionMachineAdapter
	 * @param nodes
	 *            associated nodes List<MqttDataNode>
	 * @return list of subscriptions
	 */
	public List<MqttSubscription> getSubscriptions(ISubscriptionMachineAdapter adapter, List<MqttDataNode> nodes) {
		List<MqttSubscription> subscriptions = new ArrayList<MqttSubscription>();
		for (MqttSubscriptionConfig subConfig : onsiteMonitorNodeConfiguration.getDataSubscriptionConfigs()) {
			MqttSubscription subscription = new MqttSubscription(adapter);
			subscription.setName(subConfig.getName());
			subscription.setNodes(new ArrayList<PDataNode>());
			for (String nodeName : subConfig.getNodeNames()) {
				for (MqttDataNode node : nodes) {
					if (nodeName.equals(node.getName())) {
						subscription.getNodes().add(node);
					}
				}
			}
			subscriptions.add(subscription);
		}
		return subscriptions;
	}

	/**
	 * Validate configuration
	 * 
	 * @param config
	 *            MQTT adapter configuration
	 * @throws MqttMachineAdapterException
	 */
	private void validateConfiguration(MqttMachineAdapterConfig config) throws MqttMachineAdapterException {
		StringBuffer sb = new StringBuffer();
		String error = null;
		Map<String, NodeConfig> nodeMap = new HashMap<String, NodeConfig>();
		// Validate nodes
		for (NodeConfig node : config.getDataNodeConfigs()) {

			// Check duplicated topic name
			NodeConfig existingNode = nodeMap.get(node.getTopic());
			if (existingNode != null) {
				// Found existing nodes
				sb.append(_resources.getString("MqttConfiguration.multiple.nodes.have.same.topic",
						existingNode.getName(), node.getName()));
			} else {
				nodeMap.put(node.getTopic(), node);
			}

			error = validate(node);
			if (error != null) {
				sb.append(error);
			}
		}

		// Validate subscriptions
		for (MqttSubscriptionConfig subConfig : config.getDataSubscriptionConfigs()) {
			error = validate(subConfig);
			if (error != null) {
				sb.append(error);
			}
		}

		if (sb.length() > 0) {
			throw new MqttMachineAdapterException(
					_resources.getString("MqttConfiguration.invalid.config.information", sb.toString()));
		}
	}

	/**
	 * Validate node configuration
	 * 
	 * @param node
	 *            node configuration
	 * @return error message
	 * @throws MqttMachineAdapterException
	 */
	private String validate(NodeConfig node) throws MqttMachineAdapterException {
		StringBuffer sb = new StringBuffer();

		// Check null name
		if (node.getName() == null || node.getName().trim().isEmpty()) {
			sb.append(_resources.getString("MqttConfiguration.node.name.is.null.or.empty"));
		}

		// Check null topic
		if (node.getTopic() == null || node.getTopic().trim().isEmpty()) {
			sb.append(_resources.getString("MqttConfiguration.node.topic.is.null.or.empty", node.getName()));
		}

		// Check invalid qos
		if (node.getQos() < 0 || node.getQos() > 2) {
			sb.append(_resources.getString("MqttConfiguration.node.invalid.qos", node.getQos()));
		}

		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}

	/**
	 * Validate subscription configuration
	 * 
	 * @param sub
	 *            subscription configuration
	 * @return error message
	 * @throws MqttMachineAdapterException
	 */
	private String validate(MqttSubscriptionConfig sub) throws MqttMachineAdapterException {
		StringBuffer sb = new StringBuffer();

		// Check null name
		if (sub.getName() == null || sub.getName().isEmpty()) {
			sb.append(_resources.getString("MqttConfiguration.subscription.invalid.name", sub.getName()));
		}

		if (sb.length() == 0) {
			return null;
		} else {
			return sb.toString();
		}
	}
}
