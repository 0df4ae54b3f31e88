/*
 * Runs an OSGi component that exchanges data-node values with an MQTT broker through
 * MqttCommunication. Activation reads the component properties, stores the broker password
 * encrypted and builds the adapter info. It then loads the optional XML file through
 * MqttConfiguration, connects, registers the file's nodes and adds its subscriptions; if any of
 * this fails, everything is released and the error is rethrown. Reads and writes look a node up by
 * id and hand it to the communication object. Subscriptions live in a map guarded by the instance
 * lock, and their listeners hear of each removal; deactivation removes every subscription, closes
 * the connection and clears the nodes.
 */
package com.ge.dspmicro.machineadapter.mqtt.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.machineadapter.mqtt.api.IMqttConstants;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttDataNode;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttMachineAdapterException;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttSubscription;
import com.ge.dspmicro.machineadapter.mqtt.impl.util.MqttResources;
import com.ge.dspmicro.machinegateway.api.adapter.AbstractSubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an {@link ISubscriptionMachineAdapter} service that is configured
 * from an XML file and exchanges the values of its data nodes with an MQTT broker:
 * each node is a topic, a message on it reaches the listeners of the subscriptions
 * that hold the node, and a value written to the node is published on it.
 */
@Component(
	    name = IMqttConstants.SERVICE_PID,
	    immediate = true,
		configurationPolicy = ConfigurationPolicy.require,
		provide = {
		        ISubscriptionMachineAdapter.class,
		        IMachineAdapter.class
		},
		designateFactory = MqttMachineAdapterImpl.Config.class
 )
public class MqttMachineAdapterImpl extends AbstractSubscriptionMachineAdapter implements IMqttConstants {

	static Logger _logger = LoggerFactory.getLogger(MqttMachineAdapterImpl.class);
	private static MqttResources _resources = MqttResources.getInstance();
	// Relative config file paths are resolved against this directory.
	final String PREDIX_HOME_DIR          = System.getProperty("predix.home.dir") + '/';

	// Random for each component instance; activate passes it to MqttConfiguration.getNodes.
	private UUID uuid=UUID.randomUUID();
	private MachineAdapterInfo info;
	private MachineAdapterState adapterState;
	private ISecurityUtils securityUtils;
	private String pid;

	Config config;
	// Set before connecting and cleared first in dropResources; volatile so that other threads see
	// the change without taking the lock.
	volatile boolean active = false;
	ISSLContextFactoryService sslContextFactory;

	// Node id to node, filled only during activation and cleared by dropResources;
	// addDataSubscription checks subscription nodes against it.
	private Map<UUID,PDataNode> nodeMap = new HashMap<>();
	// Subscription id to subscription; changed only inside the synchronized add and remove
	// methods.
	private Map<UUID,IDataSubscription> subscriptionMap = new HashMap<>();
	private MqttCommunication comm;

	// Property ids, each matching an id in Config; KEY_PASSWORD also names the property that is
	// encrypted and decrypted.
	public static final String KEY_BROKER = SERVICE_PID + ".broker";
	public static final String KEY_CLIENT_ID = SERVICE_PID + ".clientId";
	public static final String KEY_USER_NAME = SERVICE_PID + ".userName";
	public static final String KEY_PASSWORD = SERVICE_PID + ".password";
	public static final String KEY_HEARTBEAT_INTERVAL = SERVICE_PID + ".interval";
	public static final String KEY_CONFIG_FILE_PATH = SERVICE_PID + ".configFile";
	public static final String KEY_ADAPTER_NAME = SERVICE_PID + ".name";
	public static final String KEY_ADAPTER_DESC = SERVICE_PID + ".description";

	/**
	 * Activate the MQTT machine adapter: load its XML file, connect to the broker and subscribe the topics
	 * of its subscriptions.
	 * @param ctx The component's context
	 */
	@Activate
	public void activate(ComponentContext ctx) {

		// The pid is reused for the encrypted-property calls in activate and getDecryptedPassword.
		pid = (String) ctx.getProperties().get("service.pid");
		// securityUtils must already be bound, as the mandatory @Reference ensures, or activation
		// fails here.
		securityUtils.bindConfigurationToBundle(pid, ctx.getBundleContext().getBundle().getLocation());

		// Properties missing from the context take the defaults declared in Config.
		config = MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);

		// keep the password only in its encrypted form
		if (config.password() != null && !config.password().isEmpty()) {
			// getDecryptedPassword later reads it back through the same pid and key.
			securityUtils.encryptConfigProperty(pid, KEY_PASSWORD);
		}

		info = new MachineAdapterInfo(
							config.adapterName(),
							ADAPTER_TYPE,
							config.adapterDescription(),
							ctx.getBundleContext().getBundle().getVersion().toString()
					);
		// Stays NotStarted until the connection and every subscription succeed.
		adapterState = MachineAdapterState.NotStarted;

		// the XML file is read and checked before the adapter connects
		MqttConfiguration configuration = null;
		// A blank or whitespace-only path means there is no XML file: the adapter connects with no
		// nodes and no subscriptions.
		if(config.configFile() !=null &&  !config.configFile().trim().isEmpty()) {
			String xmlFileName = config.configFile().trim();
			// For example, "configuration/machine/mqtt.xml" becomes the home directory followed by
			// that path.
			if (!new File(xmlFileName).isAbsolute()) {
				xmlFileName = PREDIX_HOME_DIR + xmlFileName;
			}
			// A bad file throws here, before any connection is opened.
			configuration = new MqttConfiguration(xmlFileName);
		}

		comm = new MqttCommunication(this);
		active = true;
		// RuntimeException also covers the MachineAdapterException addDataSubscription may throw,
		// because activate declares no checked exceptions; dropResources then undoes the
		// subscriptions and nodes already added.
		try {
			comm.initMqttClient();
			if (configuration != null) {
				List<MqttDataNode> nodes = configuration.getNodes(uuid);
				// Nodes are registered before any subscription is added, because
				// addDataSubscription rejects a subscription whose nodes are not in nodeMap.
				for(MqttDataNode node:nodes) {
					nodeMap.put(node.getNodeId(), node);
				}
				for(MqttSubscription subscription:configuration.getSubscriptions(this,nodes)) {
					addDataSubscription(subscription);
				}
			}
		} catch (RuntimeException e) {
			dropResources();
			throw e;
		}
		adapterState = MachineAdapterState.Started ;
	}

	/**
	 * Deactivate the MQTT machine adapter. Removes its subscriptions and disconnects from the broker.
	 * @param ctx The component's context
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		dropResources();
	}

	// Takes the same lock as addDataSubscription and removeDataSubscription. Clearing active comes
	// first, and the loop runs over a copy of the subscriptions, so each removal cannot disturb
	// it.
	synchronized void dropResources() {
		active = false;
		for(IDataSubscription subsc:getSubscriptions()){
			removeDataSubscription(subsc.getId());
		}
		if (comm != null) {
			try {
				comm.close();
			} catch (MqttMachineAdapterException e) {
				// already logged
			}
		}
		// Nodes are cleared only after the subscriptions that name them are gone.
		nodeMap.clear();
		adapterState = MachineAdapterState.Stopped ;
	}

	/**
	 * @return the broker password, decrypted, or null when there is none
	 */
	String getDecryptedPassword() {
		char[] password = securityUtils.getDecryptedConfigProperty(pid, KEY_PASSWORD);
		// An empty password is treated the same as a missing one.
		if (password == null || password.length == 0) {
			return null;
		}
		return new String(password);
	}

	@Override
	public UUID getId() {
		return uuid;
	}

	@Override
	public MachineAdapterInfo getInfo() {
		return info;
	}

	@Override
	public List<PDataNode> getNodes() {
		// Returns a copy, so callers cannot change nodeMap; order is not fixed.
		return new ArrayList<PDataNode>(nodeMap.values());
	}

	@Override
	public MachineAdapterState getState() {
		return adapterState;
	}

	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		// getMqttNode throws for unknown ids before the broker is involved.
		return comm.read(getMqttNode(nodeId));
	}

	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		comm.write(getMqttNode(nodeId),value);
	}

	private MqttDataNode getMqttNode(UUID nodeId) {
		// The message names the node id here; addDataSubscription names the node by its name
		// instead.
		if(!nodeMap.containsKey(nodeId)) {
			final String msg = _resources.getString("MqttMachineAdapterImpl.node.not.found", nodeId)  ;
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}
		return (MqttDataNode) nodeMap.get(nodeId);
	}

	@Override
	public List<IDataSubscription> getSubscriptions() {
		return new ArrayList<IDataSubscription>(subscriptionMap.values());
	}

	@Override
	public synchronized UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
		if(subscription == null){
			// A null subscription gets IllegalArgumentException, not MqttMachineAdapterException.
			throw new IllegalArgumentException(_resources.getString("MqttMachineAdapterImpl.null.subscription"));
		}
		if (!(subscription instanceof MqttSubscription)) {
			final String msg = _resources.getString("MqttMachineAdapterImpl.invalid.subscription.type", subscription.toString())  ;
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}
		if (subscriptionMap.containsKey(subscription.getId())) {
			final String msg = _resources.getString("MqttMachineAdapterImpl.subscription.existing", subscription.getName())  ;
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}

		// Verify that subscription nodes are in the machine adapter
		for (PDataNode node: subscription.getSubscriptionNodes()) {
			if(!nodeMap.containsKey(node.getNodeId())) {
				final String msg = _resources.getString("MqttMachineAdapterImpl.node.not.found", node.getName())  ;
				_logger.error(msg);
				throw new MqttMachineAdapterException(msg);
			}
		}
		MqttSubscription mqttSubscription = (MqttSubscription) subscription;
		try {
			comm.addSubscription(mqttSubscription);
		} catch (MqttException e) {
			final String msg = _resources.getString("MqttMachineAdapterImpl.failed.to.subscribe", subscription.getName())  ;
			_logger.error(msg, e);
			throw new MqttMachineAdapterException(msg, e);
		}
		mqttSubscription.setState(DataSubscriptionState.Started);
		subscriptionMap.put(subscription.getId(), subscription);
		subscriptionAddedNotify(subscription);

		return subscription.getId();
	}

	@Override
	public synchronized void removeDataSubscription(UUID subscriptionId) {
		MqttSubscription subscription = (MqttSubscription) subscriptionMap.get(subscriptionId);
		if (subscription != null) {
			try {
				comm.removeSubscription(subscription);
			} catch (MqttException e) {
				_logger.warn(_resources.getString("MqttMachineAdapterImpl.failed.to.unsubscribe", subscription.getName()), e);
			}
			if (subscription.getState() == DataSubscriptionState.Started) {
				subscription.setState(DataSubscriptionState.Stopped);
			}
			for(IDataSubscriptionListener listener:subscription.getDataSubscriptionListeners()) {
				listener.onSubscriptionDelete(this, subscription.getId());
			}
			subscriptionMap.remove(subscriptionId);
			subscriptionRemovedNotify(subscription);
		}
	}

	@Override
	public IDataSubscription getDataSubscription(UUID dataSubscriptionId) throws MachineAdapterException {
		// A null id gives IllegalArgumentException, while an unknown id gives
		// MqttMachineAdapterException.
		if(dataSubscriptionId == null){
			throw new IllegalArgumentException(_resources.getString("MqttMachineAdapterImpl.null.subscription.id"));
		}
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			return subscription;
		}
		else {
			final String msg = _resources.getString("MqttMachineAdapterImpl.subscription.not.exist", dataSubscriptionId)  ;
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}
	}

	@Override
	public void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException {
		if(listener == null){
			throw new IllegalArgumentException(_resources.getString("MqttMachineAdapterImpl.null.listener"));
		}
		// Going through getDataSubscription makes an unknown id throw; the listener list is also
		// the lock that removeDataSubscriptionListener takes.
		MqttSubscription subscription = (MqttSubscription) getDataSubscription(dataSubscriptionId);
		synchronized (subscription.getDataSubscriptionListeners()) {
			subscription.addDataSubscriptionListener(listener);
		}
	}

	@Override
	public void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) {
		// An unknown subscription id is ignored.
		MqttSubscription subscription = (MqttSubscription) subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			synchronized (subscription.getDataSubscriptionListeners()) {
				subscription.removeDataSubscriptionListener(listener);
			}
		}
	}

	// Metatype description of the component's properties; names starting with % are localized from
	// OSGI-INF/l10n/bundle.
	@Meta.OCD(
			name = "%component.name",
			description = "%component.description",
			localization="OSGI-INF/l10n/bundle"
	)
	interface Config {

		@Meta.AD(
				name="%broker.name",
				description="%broker.description",
				deflt="tcp://127.0.0.1:1883",
				id = KEY_BROKER, required = true
		)
		String broker();

		@Meta.AD(
				name="%clientId.name",
				description="%clientId.description",
				deflt="",
				id = KEY_CLIENT_ID, required = false
		)
		String clientId();

		@Meta.AD(
				name="%userName.name",
				description="%userName.description",
				deflt="",
				id = KEY_USER_NAME, required = false
		)
		String userName();

		@Meta.AD(
				name="%password.name",
				description="%password.description",
				deflt="",
				id = KEY_PASSWORD, required = false
		)
		String password();

		/**
		 * Must be at least 1; defaults to 10.
		 */
		@Meta.AD(
				name="%interval.name",
				description="%interval.description",
				min="1",
				deflt="10",
				id = KEY_HEARTBEAT_INTERVAL, required = false
		)
		int interval();

		/**
		 * Either absolute or relative to the home directory; empty means there is no XML file.
		 */
		@Meta.AD(
				name="%configFile.name",
				description="%configFile.description",
				deflt="",
				id = KEY_CONFIG_FILE_PATH, required = false
		)
		String configFile();

		@Meta.AD(
				name="%adapterName.name",
				description="%adapterName.description",
				deflt="MQTT Machine Adapter",
				id = KEY_ADAPTER_NAME, required = false
		)
		String adapterName();

		@Meta.AD(
				name="%adapterDescription.name",
				description="%adapterDescription.description",
				deflt="",
				id = KEY_ADAPTER_DESC, required = false
		)
		String adapterDescription();
	}

	// Needed before activate runs, which calls it at once to bind the configuration and encrypt
	// the password.
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}
	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;
	}

	// Stored package-visible for other classes of this package; this class does not use it itself.
	@Reference
	public void setSSLContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}
	public void unsetSSLContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = null;
	}

}
