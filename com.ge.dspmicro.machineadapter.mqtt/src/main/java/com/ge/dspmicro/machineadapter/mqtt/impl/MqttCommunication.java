/*
 * Bridges the adapter to one MQTT broker through an asynchronous Paho client that uses this object
 * as its callback. initMqttClient must run first: it builds the client and connect options from
 * the adapter config, connects, and schedules a periodic reconnect check. addSubscription and
 * removeSubscription maintain two topic-keyed maps and subscribe or unsubscribe on the broker, and
 * reconnectBroker replays the node map after a reconnect. messageArrived turns each payload into
 * data values and submits one notification task per subscription on that topic. write publishes a
 * value and waits a bounded time, and close shuts everything down.
 */
package com.ge.dspmicro.machineadapter.mqtt.impl;

import com.ge.dspmicro.machineadapter.mqtt.api.MqttDataNode;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttMachineAdapterException;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttPDataValue;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttSubscription;
import com.ge.dspmicro.machineadapter.mqtt.impl.util.MqttResources;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy used to communicate with MQTT servers.
 * 
 */
public class MqttCommunication implements MqttCallback {
	private static Logger _logger = LoggerFactory.getLogger(MqttCommunication.class);
	private static MqttResources _resources = MqttResources.getInstance();
	private MqttAsyncClient mqttClient;
	private MqttMachineAdapterImpl mqttAdapter;
	private MqttMachineAdapterImpl.Config config;
	/**
	 * One node per topic. A later node with the same topic replaces the earlier entry, and
	 * reconnectBroker resubscribes exactly these values.
	 */
	private Map<String, MqttDataNode> topic2Node = new ConcurrentHashMap<String, MqttDataNode>();
	/**
	 * Subscriptions per topic, held in CopyOnWriteArrayList so messageArrived can iterate while
	 * subscriptions are added or removed.
	 */
	private Map<String, List<MqttSubscription>> topic2Subscription = new ConcurrentHashMap<String, List<MqttSubscription>>();
	/**
	 * Runs NotificationTasks so listener callbacks execute off the Paho callback thread.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	private MqttConnectOptions connOpts;
	/**
	 * Created only in initMqttClient, so it stays null until then, which is why close checks it.
	 */
	private ScheduledThreadPoolExecutor heartbeatScheduler;
	/**
	 * Timeout in milliseconds for connect, disconnect and publish tokens: 2000 means 2 seconds.
	 */
	private int mqttTimeout = 2000;

	/**
	 * Creates an instance of <code>MqttCommunication</code>
	 * 
	 * @param mqttAdapter
	 *            The MQTT machine adapter providing the configuration
	 */
	public MqttCommunication(MqttMachineAdapterImpl mqttAdapter) {
		this.mqttAdapter = mqttAdapter;
		// The config reference is captured once, so a later reassignment of mqttAdapter.config is
		// not seen here.
		this.config = mqttAdapter.config;
	}

	/**
	 * Initiate MQTT client for a broker.
	 */
	public void initMqttClient() {

		// In-memory persistence: in-flight QoS state is lost if the process stops.
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			String clientId=null;
			// A null, empty or whitespace-only client id falls back to a generated id. Otherwise
			// the trimmed value is used, so " gw1 " becomes "gw1".
			if(config.clientId()!=null&&!config.clientId().trim().isEmpty()){
			    clientId = config.clientId().trim();
			}else{
				clientId = MqttAsyncClient.generateClientId();
			}
			mqttClient = new MqttAsyncClient(config.broker(), clientId, persistence);

			connOpts = new MqttConnectOptions();
			// A clean session means the broker keeps no subscriptions across connections, which is
			// why reconnectBroker resubscribes every topic.
			connOpts.setCleanSession(true);

			// The password is only set when a non-blank user name exists; a null decrypted
			// password leaves no password.
			if (config.userName() != null && !config.userName().trim().isEmpty()) {
				connOpts.setUserName(config.userName());
				String password = mqttAdapter.getDecryptedPassword();
				if (password != null) {
					connOpts.setPassword(password.toCharArray());
				}
			}

			// Only broker URIs starting with "ssl:" get the adapter's SSL socket factory; other
			// schemes use the client's default.
			if (config.broker().startsWith("ssl:")) {
				connOpts.setSocketFactory(mqttAdapter.sslContextFactory.createClientSSLContext().getSocketFactory());
			}

			// Set before connecting so that connection loss and incoming messages reach this
			// object from the first connection.
			mqttClient.setCallback(this);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Connecting to broker: " + config.broker());
			}
			// Blocks with no timeout; a failure arrives as MqttException and is wrapped below.
			mqttClient.connect(connOpts).waitForCompletion();
			if (_logger.isInfoEnabled()) {
				_logger.info(String.format("Broker %s connected.", config.broker()));
			}
			heartbeatScheduler = new ScheduledThreadPoolExecutor(1);
			// Runs reconnectBroker at once and then every config.interval() seconds. Exceptions
			// are swallowed because a scheduled task that throws is not run again.
			heartbeatScheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						reconnectBroker();
					} catch (Exception ex) {
					}
				}
			}, 0, this.config.interval(), TimeUnit.SECONDS);

		} catch (MqttException me) {
			String message = _resources.getString("MqttCommunication.failed.to.connect.to.broker", config.broker());
			_logger.error(message, me);
			throw new MqttMachineAdapterException(message, me);
		}

	}

	/**
	 * Read the value of a node.
	 * 
	 * @param node
	 *            An instance of <code>MqttDataNode</code> to read
	 * @return The data value of the node
	 */
	public PDataValue read(MqttDataNode node) {
		// Always throws: values only arrive through subscriptions.
		throw new UnsupportedOperationException(_resources.getString("MqttCommunication.read.operation.not.supported"));
	}

	/**
	 * Close communication
	 */
	public void close() {
		// The pool and heartbeat are stopped first, interrupting running tasks, so no notification
		// or reconnect check runs against a client that is closing.
		if (this.threadPool != null) {
			threadPool.shutdownNow();
		}
		if (this.heartbeatScheduler != null) {
			this.heartbeatScheduler.shutdownNow();
		}
		if (mqttClient != null) {
			try {
				if (mqttClient.isConnected()) {
					// Waits up to mqttTimeout for the disconnect. close then releases the client,
					// and a failure in either step is logged and rethrown.
					mqttClient.disconnect().waitForCompletion(mqttTimeout);
				}
				mqttClient.close();
				if (_logger.isDebugEnabled()) {
					_logger.debug(String.format("Mqtt broker " + config.broker() + " disconnected"));
				}
			} catch (MqttException e) {
				String message = _resources.getString("MqttCommunication.failed.to.disconnect.broker", config.broker());
				_logger.error(message, e);
				throw new MqttMachineAdapterException(message, e);
			}
		}
	}

	/**
	 * Add a subscription.
	 * 
	 * @param subscription
	 *            the instance of <code>MqttSubscription</code> to be added
	 * 
	 * @throws MqttException
	 *             in the case of failure
	 */
	public void addSubscription(MqttSubscription subscription) throws MqttException {
		// For each node: map topic to node, add this subscription to the topic's list, then
		// subscribe on the broker. The add is unchecked, so adding one subscription twice makes it
		// notified twice per message.
		for (PDataNode node : subscription.getNodes()) {
			MqttDataNode mqttNode = (MqttDataNode) node;
			topic2Node.put(mqttNode.getTopic(), mqttNode);
			List<MqttSubscription> subs = topic2Subscription.get(mqttNode.getTopic());
			// The topic's list is created on the topic's first use.
			if (subs == null) {
				subs = new CopyOnWriteArrayList<MqttSubscription>();
				topic2Subscription.put(mqttNode.getTopic(), subs);
			}
			subs.add(subscription);
			// The returned token is not awaited, so this returns before the broker acknowledges.
			mqttClient.subscribe(mqttNode.getTopic(), mqttNode.getQos());
		}
	}

	/**
	 * Remove a subscription.
	 * 
	 * @param subscription
	 *            the instance of <code>MqttSubscription</code> to be removed
	 * 
	 * @throws MqttException
	 *             in the case of failure
	 */
	public void removeSubscription(MqttSubscription subscription) throws MqttException {
		for (PDataNode node : subscription.getNodes()) {
			MqttDataNode mqttNode = (MqttDataNode) node;
			List<MqttSubscription> subs = topic2Subscription.get(mqttNode.getTopic());
			if (subs != null) {
				subs.remove(subscription);
			}
			// A topic is dropped and unsubscribed only when no subscription still uses it. With
			// two subscriptions on topic t, removing one keeps t subscribed, and removing the
			// second unsubscribes. The emptied list stays in topic2Subscription.
			if (subs == null || subs.size() == 0) {
				topic2Node.remove(mqttNode.getTopic());
				mqttClient.unsubscribe(mqttNode.getTopic());
			}
		}
	}

	/**
	 * Publish a value to the topic of a node, waiting for completion.
	 * 
	 * @param node
	 *            the instance of <code>MqttDataNode</code> to be written to
	 * 
	 * @param value
	 *            the instance of <code>PDataValue</code> to be written
	 * 
	 * @throws MqttMachineAdapterException
	 *             if the value is not set or could not be published
	 * @return the total number of bytes written
	 */
	public int write(MqttDataNode node, PDataValue value) {
		// The value, its envelope and the envelope's inner value must all be non-null; otherwise
		// the value.not.set error is thrown.
		if (value != null && value.getEnvelope() != null && value.getEnvelope().getValue() != null) {
			// The payload is the toString text in the platform charset. For an Integer 42 this is
			// "42", so 2 bytes are sent and 2 is returned.
			byte[] data = value.getEnvelope().getValue().toString().getBytes();
			MqttMessage mqttMessage = new MqttMessage(data);
			mqttMessage.setQos(node.getQos());
			try {
				// One bounded reconnect attempt before publishing, outside the lock that
				// reconnectBroker takes.
				if(!mqttClient.isConnected()){
					mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
				}
				mqttClient.publish(node.getTopic(), mqttMessage).waitForCompletion(mqttTimeout);
			} catch (MqttException e) {
				String msg = _resources.getString("MqttCommunication.failed.to.publish.value", value.toString());
				_logger.error(msg, e);
				throw new MqttMachineAdapterException(msg, e);
			}
			if (_logger.isDebugEnabled()) {
				_logger.debug("Message published for node " + node.getName());
			}
			return data.length;
		} else {
			String msg = _resources.getString("MqttCommunication.value.not.set", node.getName());
			_logger.error(msg);
			throw new MqttMachineAdapterException(msg);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.
	 * Throwable)
	 */
	@Override
	public void connectionLost(final Throwable cause) {
		_logger.warn(_resources.getString("MqttCommunication.connection.lost"));
		// Tries once on the Paho callback thread; further attempts are left to the heartbeat.
		reconnectBroker();
	}

	void reconnectBroker() {
		// An inactive adapter skips reconnecting, so both the heartbeat and connectionLost do
		// nothing after deactivation.
		if (!mqttAdapter.active) {
			return; // Adapter is not active
		}
		try {
			// The lock keeps the heartbeat and connectionLost from connecting at the same time.
			synchronized (mqttClient) {
				if (!mqttClient.isConnected()) {
					mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
					_logger.info(_resources.getString("MqttCommunication.connection.restored", config.broker()));

					// Resubscribe all the topics
					for (MqttDataNode mqttNode : topic2Node.values()) {
						mqttClient.subscribe(mqttNode.getTopic(), mqttNode.getQos());
					}
				}
			}
		} catch (MqttException e) {
			// The failure is only logged; the next heartbeat tries again.
			_logger.error(_resources.getString("MqttCommunication.failed.to.reconnect", config.broker()), e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.
	 * String, org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@Override
	public void messageArrived(final String contentTopic, final MqttMessage message) throws Exception {
		// Decoded with the platform charset. It is used for logging and as the value of
		// non-serialized nodes.
		String strData = new String(message.getPayload());
		if (_logger.isDebugEnabled()) {
			_logger.debug(
					String.format("Message received in MQTT Adapter. Topic: %s Message: %s", contentTopic, strData));
		}

		// An exact-key lookup: a node topic with MQTT wildcards never matches the concrete topic
		// of a delivered message, so such messages are dropped with a warning.
		MqttDataNode node = topic2Node.get(contentTopic);

		if (node == null) {
			_logger.warn(_resources.getString("MqttCommunication.topic.does.not.belong.to.any.node", contentTopic));
			return;
		} else {
			List<PDataValue> values = new ArrayList<PDataValue>();
			// A serialized payload is parsed into a list of data values. Any parse failure drops
			// the whole message.
			if (node.isSerializedData()) {
				try {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(message.getPayload());
					values = PDataUtil.deserializeDataValue(inputStream);
				} catch (Exception e) {
					_logger.warn(_resources.getString("MqttCommunication.failed.to.deserialize.message", strData));
					return;
				}
			} else {
				// Otherwise a single value is built whose envelope holds the payload text.
				MqttPDataValue value = new MqttPDataValue(node, new PEnvelope(strData));
				values.add(value);
			}
			// Non-null whenever a node was found, because addSubscription fills both maps and
			// removeSubscription leaves the emptied list in place.
			List<MqttSubscription> subs = topic2Subscription.get(contentTopic);
			if (_logger.isDebugEnabled()) {
				_logger.debug(String.format("Message sent from MQTT Adapter. Message: %s", Arrays.toString(values.toArray())));
			}

			// Every task shares the same values list.
			for (MqttSubscription sub : subs) {
				NotificationTask task = new NotificationTask(sub, values);
				threadPool.submit(task);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.
	 * paho.client.mqttv3.IMqttDeliveryToken)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Message delivered to broker.");
		}
	}

	/**
	 * Inner MQTT message notification task.
	 */
	class NotificationTask implements Runnable {
		private MqttSubscription subscription;
		private List<PDataValue> values;

		/**
		 * Instantiate a unit of <code>NotificationTask</code>
		 * 
		 * @param subscription
		 *            An instance of <code>MqttSubscription</code>
		 * @param values
		 *            A list of <code>PDataValue</code>
		 */
		public NotificationTask(MqttSubscription subscription, List<PDataValue> values) {
			this.subscription = subscription;
			this.values = values;
		}

		@Override
		public void run() {
			// Send message to listeners who registered for this subscription
			try {
				// Locks on the subscription's listener list, so the listeners of one subscription
				// are called by only one task at a time. addDataSubscriptionListener does not take
				// this lock.
				synchronized (subscription.getDataSubscriptionListeners()) {
					for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
						// Passes this class's adapter as the source, not the adapter held by the
						// subscription.
						listener.onDataUpdate(mqttAdapter, values);
					}
				}
			} catch (Exception e) {
				// A listener that throws stops the remaining listeners for this message; the error
				// is only logged.
				_logger.error(_resources.getString("NotificationTask.callback.completed.error"), e);
			}
		}
	}

}
