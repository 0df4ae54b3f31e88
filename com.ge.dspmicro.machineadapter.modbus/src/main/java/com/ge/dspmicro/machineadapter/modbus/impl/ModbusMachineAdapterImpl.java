/*
 * Exposes Modbus data nodes and polling subscriptions, defined in an XML file, as an OSGi
 * subscription machine adapter. activate reads the typed configuration, creates the shared
 * ModbusCommunication and scheduler, and loads the XML file when it already exists. Loading fills
 * nodeMap first and then registers each subscription; each one is scheduled as a
 * SubscriptionWorker that reads its nodes through the same ModbusCommunication and passes the
 * values to the subscription's listeners. The XML listener callbacks drop everything and reload,
 * and deactivate drops everything and stops the scheduler. nodeMap, subscriptionMap and
 * scheduleMap are shared across these paths and keyed by node or subscription id.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.xmlmonitor.IXmlListener;
import com.ge.dspmicro.machineadapter.modbus.api.IModbusConstants;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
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

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an {@link ISubscriptionMachineAdapter} service that is configured
 * from an XML file and retrieves data nodes over Modbus.
 */
@Component(
	    name = "com.ge.dspmicro.machineadapter.modbus",
		configurationPolicy = ConfigurationPolicy.require,
		provide = {
		        ISubscriptionMachineAdapter.class,
		        IMachineAdapter.class,
		        IXmlListener.class
		        
		},
		designateFactory = ModbusMachineAdapterImpl.Config.class
 )
public class ModbusMachineAdapterImpl extends AbstractSubscriptionMachineAdapter implements IModbusConstants, IXmlListener {

	static Logger _logger = LoggerFactory.getLogger(ModbusMachineAdapterImpl.class);
	private static ModbusResources _resources = ModbusResources.getInstance();
	// Prefix joined to the configured file name in activate and xmlFileAdded; if the system
	// property is unset, Java string concatenation puts the text "null" into the prefix.
	final String PREDIX_HOME_DIR          = System.getProperty("predix.home.dir") + '/';

	// Random id for this adapter instance, returned by getId and passed to the XML configuration
	// when its nodes are built.
	private UUID uuid=UUID.randomUUID();
	private MachineAdapterInfo info;
	private MachineAdapterState adapterState;
	private ISecurityUtils securityUtils;
	 
	Config config;

	// Holds only ModbusDataNode values put there by loadConfigFromXMLFile, which is why readData
	// and writeData can cast what they get back.
	private Map<UUID,PDataNode> nodeMap = new ConcurrentHashMap<>();
	private Map<UUID,IDataSubscription> subscriptionMap = new ConcurrentHashMap<>();
	private ScheduledThreadPoolExecutor scheduler;
	// Future of each scheduled subscription, keyed by subscription id, so that rescheduling,
	// removal and dropXmlResources can cancel the running poll.
	private Map<UUID,ScheduledFuture <?>> scheduleMap=new ConcurrentHashMap<>();
	private ModbusCommunication comm;
	// Set when activate has already loaded the file, so that a later xmlFileAdded call does not
	// load it a second time; xmlFileDeleted clears it again.
	private boolean ignoreXmlFileAdded = false;

	public static final String KEY_CONFIG_FILE_PATH = "com.ge.dspmicro.machineadapter.modbus.configFile";
	public static final String KEY_ADAPTER_NAME = "com.ge.dspmicro.machineadapter.modbus.name";
	public static final String KEY_ADAPTER_DESC = "com.ge.dspmicro.machineadapter.modbus.description";
	public static final String KEY_SUBSCRIPTION_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.subscriptionThreadPoolSize";
	public static final String KEY_NODE_COMM_THREAD_POOL_SIZE = "com.ge.dspmicro.machineadapter.modbus.nodeCommThreadPoolSize";
	public static final String KEY_NODE_COMM_MAX_TRIES = "com.ge.dspmicro.machineadapter.modbus.nodeCommMaxTries";
	
	/**
	 * Activate the modbus machine adapter
	 * @param ctx The component's context
	 */
	@Activate
	public void activate(ComponentContext ctx) {

		// The configuration PID is bound to this bundle's location before the properties are read;
		// this relies on setSecurityUtils having run first.
		final String pid = (String) ctx.getProperties().get("service.pid");
		securityUtils.bindConfigurationToBundle(pid, ctx.getBundleContext().getBundle().getLocation());
		
		config = MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);

		info = new MachineAdapterInfo(
							config.adapterName(),
							ADAPTER_TYPE, 
							config.adapterDescription(), 
							ctx.getBundleContext().getBundle().getVersion().toString()
					);
		
		// All node reads and writes, from callers and from scheduled workers, go through this
		// single communication object, which is given the configured retry count.
		comm = new ModbusCommunication(config.nodeCommunicationMaxTries());
		// The pool size caps how many subscription polls can run at the same time; any further due
		// tasks wait for a free thread.
		scheduler=new ScheduledThreadPoolExecutor(config.subscriptionThreadPoolSize());
		adapterState = MachineAdapterState.NotStarted;
		
		String xmlFileName = PREDIX_HOME_DIR + config.configFile();
		// The null and empty checks short-circuit before File is consulted. When no file is found,
		// the state stays NotStarted until xmlFileAdded loads it.
		if(config.configFile() !=null &&  !config.configFile().isEmpty() &&  new File(xmlFileName).exists() ) {
			loadConfigFromXMLFile(xmlFileName);
			ignoreXmlFileAdded = true;
		}

	}
	
	// Synchronized together with dropXmlResources so that a reload and a drop cannot interleave.
	// Nodes go into nodeMap before any subscription is added, because addDataSubscription rejects
	// a subscription that has a node not yet in nodeMap.
	synchronized void loadConfigFromXMLFile(String xmlFileName) {
		ModbusConfiguration configuration = new ModbusConfiguration(xmlFileName);
		List<ModbusDataNode> nodes = configuration.getNodes(uuid);
		List<ModbusSubscription> subscriptions = configuration.getSubscriptions(this,nodes);
		for(ModbusDataNode node:nodes) {
			nodeMap.put(node.getNodeId(), node);
		}
		for(ModbusSubscription subscription:subscriptions) {
			addDataSubscription(subscription);
		}
		adapterState = MachineAdapterState.Started ;			
	}


	
	/**
	 * Deactivate the modbus machine adapter. Stops any registered subscriptions.
	 * @param ctx The component's context
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {

		// Subscriptions are removed first, so their listeners hear about the deletion; shutdownNow
		// then interrupts any worker still running, and the scheduler cannot be reused afterwards.
		dropXmlResources();

		scheduler.shutdownNow();
	}

	synchronized void dropXmlResources() {
		/* Stop all subscriptions */
		for(ScheduledFuture <?> future:scheduleMap.values()) {
			// Cancelling with interrupt stops a poll that is in progress; removeDataSubscription
			// below cancels each future again, which has no further effect.
			future.cancel(true);
		}
		// getSubscriptions returns a copy, so removing entries from subscriptionMap while looping
		// over it is fine.
		for(IDataSubscription subsc:getSubscriptions()){
			removeDataSubscription(subsc.getId());
		}
		
		comm.close();
		nodeMap.clear();
		scheduleMap.clear();
		adapterState = MachineAdapterState.Stopped ;	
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
		// Returns a copy, so callers cannot change the adapter's node set.
		return new ArrayList<PDataNode>(nodeMap.values());
	}

	@Override
	public MachineAdapterState getState() {
		return adapterState;
	}

	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
	
		if(!nodeMap.containsKey(nodeId)) {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId)  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		// A synchronous read through the shared communication object; any failure there reaches
		// the caller.
		return comm.read((ModbusDataNode) nodeMap.get(nodeId));
	}

	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		if(!nodeMap.containsKey(nodeId)) {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", nodeId)  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		comm.write((ModbusDataNode) nodeMap.get(nodeId),value);

	}

	@Override
	public List<IDataSubscription> getSubscriptions() {
		return new ArrayList<IDataSubscription>(subscriptionMap.values());
	}

	@Override
	public UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
		// Checks run in order: null, wrong type, duplicate id, then unknown nodes. If any check
		// fails, nothing is stored or scheduled.
		if(subscription == null){
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription"));
		}
		if (!(subscription instanceof ModbusSubscription)) {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.invalid.subscription.type", subscription.toString())  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}
		if (subscriptionMap.containsKey(subscription.getId())) {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.subscription.existing", subscription.getName())  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}		
		
		// Verify that subscription nodes are in the machine adapter
		for (PDataNode node: subscription.getSubscriptionNodes()) {
			if(!nodeMap.containsKey(node.getNodeId())) {
				final String msg = _resources.getString("ModbusMachineAdapterImpl.node.not.found", node.getName())  ;
				_logger.error(msg);
				throw new ModbusMachineAdapterException(msg);
			}
		}
		// The subscription is stored before it is scheduled, because the first run can start at
		// once when the initial delay is 0.
		subscriptionMap.put(subscription.getId(), subscription);
		scheduleSubscription((ModbusSubscription) subscription);
		subscriptionAddedNotify(subscription);

		return subscription.getId();
	}

	@Override
	public void removeDataSubscription(UUID subscriptionId) {
		// An unknown id is ignored without error.
		ModbusSubscription subscription = (ModbusSubscription) subscriptionMap.get(subscriptionId);
		if (subscription != null) {
			ScheduledFuture <?> schedule=scheduleMap.get(subscription.getId());
			if(schedule!=null) {
				schedule.cancel(true);
			}
			scheduleMap.remove(subscription.getId());
			
			// Only a Started subscription is switched to Stopped; any other state is left as it
			// is.
			if (subscription.getState() == DataSubscriptionState.Started) {
				subscription.setState(DataSubscriptionState.Stopped);
			}
			// Listeners are told about the deletion while the subscription is still in
			// subscriptionMap.
			for(IDataSubscriptionListener listener:subscription.getDataSubscriptionListeners()) {
				listener.onSubscriptionDelete(this, subscription.getId());
			}
			subscriptionMap.remove(subscriptionId);
			subscriptionRemovedNotify(subscription);
		}
	}

	@Override
	public IDataSubscription getDataSubscription(UUID dataSubscriptionId) throws MachineAdapterException {
		if(dataSubscriptionId == null){
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		if (subscription != null) {
			return subscription;
		}
		else {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId)  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}	
	}

	@Override
	public void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException {
		if(dataSubscriptionId == null){
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.subscription.id"));
		}
		
		if(listener == null){
			throw new IllegalArgumentException(_resources.getString("ModbusMachineAdapterImpl.null.listener"));
		}
		
		IDataSubscription subscription = subscriptionMap.get(dataSubscriptionId);
		// The listener goes onto the subscription's own list, the same list removeDataSubscription
		// walks when the subscription is deleted.
		if (subscription != null) {
			((ModbusSubscription) subscription).getDataSubscriptionListeners().add(listener);
		}
		else {
			final String msg = _resources.getString("ModbusMachineAdapterImpl.subscription_not_exist", dataSubscriptionId)  ;
			_logger.error(msg);
			throw new ModbusMachineAdapterException(msg);
		}	
	}

	@Override
	public void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) {
		// Unlike addDataSubscriptionListener, an unknown id is silently ignored here.
		if (subscriptionMap.containsKey(dataSubscriptionId)) {
			((ModbusSubscription) subscriptionMap.get(dataSubscriptionId)).getDataSubscriptionListeners().remove(listener);
		}
	}

	private void scheduleSubscription(ModbusSubscription subscription) {
		//Calculate delay in seconds before first execution using the subscription's start point and unit
		//Default to no delay
		long initialDelay=0;
		// Current time in whole epoch seconds; the remainders below give the position within the
		// current minute or hour.
		long now=Calendar.getInstance().getTimeInMillis()/1000L;
		if(subscription.getStartPointOffset()>=0) {
			if(subscription.getStartPointUnit()==TimeUnit.MINUTES) {
				// Example for MINUTES with offset 10: when now%60 is 5, the delay is 10-5=5
				// seconds; when now%60 is 50, the delay is 60-50+10=20 seconds, so the first run
				// lands at second 10 of the next minute.
				if(now%60L<=subscription.getStartPointOffset()) {
					initialDelay=subscription.getStartPointOffset()-(now%60L);
				}
				else {
					initialDelay=60L-(now%60L)+subscription.getStartPointOffset();
				}
			}
			else if(subscription.getStartPointUnit()==TimeUnit.HOURS) {
				// Example for HOURS with offset 900: when now%3600 is 1800, the delay is
				// 3600-1800+900=2700 seconds. A negative offset or any other unit leaves the delay
				// at 0.
				if(now%3600L<=subscription.getStartPointOffset()) {
					initialDelay=subscription.getStartPointOffset()-(now%3600L);
				}
				else {
					initialDelay=3600L-(now%3600L)+subscription.getStartPointOffset();
				}
			}			
			
		}
		Runnable task=new SubscriptionWorker(comm,subscription);
		if(scheduleMap.containsKey(subscription.getId())) {
			// Replacing a schedule for the same id cancels the old one first, so the same
			// subscription is never polled twice.
			scheduleMap.get(subscription.getId()).cancel(true);
		}
		// With a fixed delay, each run starts updateInterval seconds after the previous one ends,
		// so slow reads stretch the period; an interval of 0 or less makes the executor throw
		// IllegalArgumentException.
		ScheduledFuture <?> schedule=scheduler.scheduleWithFixedDelay(task, initialDelay,subscription.getUpdateInterval() , TimeUnit.SECONDS);
		scheduleMap.put(subscription.getId(), schedule);

	}
	
	// One worker is created per scheduled subscription, and it holds that subscription together
	// with the shared communication object.
	private class SubscriptionWorker implements Runnable{
		ModbusSubscription subscription;
		ModbusCommunication communication;
		public SubscriptionWorker(ModbusCommunication comm,ModbusSubscription subscription){
			this.communication = comm;
			this.subscription = subscription;
		}
		
		@Override
		public void run() {
			List<PDataValue> values=new ArrayList<PDataValue>();

			for (PDataNode aSubscriptionNode : subscription.getNodes()) {
				try{
					// A node whose read fails is left out, so listeners can receive fewer values
					// than the subscription has nodes, or an empty list.
					values.add(communication.read((ModbusDataNode)aSubscriptionNode));
				}catch(ModbusMachineAdapterException e){
				
				}catch(Exception e){
					_logger.error(e.getMessage(),e);
				}
			}
			// Every exception is caught inside run, because an exception escaping a fixed-delay
			// task would stop all later runs of that subscription.
			try{
				subscription.notifyListeners(values);
			}catch(ModbusMachineAdapterException e){
		
			}catch(Exception e){
				_logger.error(e.getMessage(),e);
			}
			
		}
	};
	
	// Metatype description of the component properties; each attribute id is one of the KEY_
	// constants, and deflt and min describe its default and lower bound.
	@Meta.OCD(
			name = "%component.name",
			localization="OSGI-INF/l10n/bundle"
	)
	interface Config {
		
		@Meta.AD(
				name="%configFile.name", 
				description="%configFile.description",deflt="",
				id = KEY_CONFIG_FILE_PATH, required = false
		)
		String configFile();
		
		@Meta.AD(
				name="%adapterName.name", 
				description="%adapterName.description",
				deflt="Modbus Machine Adapter",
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
		
		@Meta.AD(
				name="%subscriptionThreadPoolSize.name", 
				description="%subscriptionThreadPoolSize.description",
				min="1",
				deflt="5",
				id = KEY_SUBSCRIPTION_THREAD_POOL_SIZE, required = false
		)
		int subscriptionThreadPoolSize();

		
		@Meta.AD(
				name="%nodeCommThreadPoolSize.name", 
				description="%nodeCommThreadPoolSize.description",
				min="1",
				deflt="20",
				id = KEY_NODE_COMM_THREAD_POOL_SIZE, required = false
		)
		int nodeThreadPoolSize();
		
		/**
		 * Declared minimum and default are both 2.
		 */
		@Meta.AD(
				name="%nodeCommunicationMaxTries.name", 
				description="%nodeCommunicationMaxTries.description",
				min="2",
				deflt="2",
				id = KEY_NODE_COMM_MAX_TRIES, required = false
		)
		int nodeCommunicationMaxTries();
	}

	// The argument is not used; the file loaded is always the configured path under
	// PREDIX_HOME_DIR.
	@Override
	public void xmlFileAdded(final String xmlFile) {
		
		/*Load the XML file only if no predefined XML file*/
		if(!ignoreXmlFileAdded) {
			AccessController.doPrivileged( new PrivilegedAction<Object>(){
				@Override
				public Object run() {
					String xmlFileName = PREDIX_HOME_DIR + config.configFile();
					loadConfigFromXMLFile(xmlFileName);
					return null;
				}
			});
		}
		
		
	}

	@Override
	public void xmlFileUpdated(String xmlFile) {
		// The delete clears ignoreXmlFileAdded, so the add that follows always reloads the file.
		xmlFileDeleted(xmlFile);
		xmlFileAdded(xmlFile);		
	}


	@Override
	public void xmlFileDeleted(String xmlFile) {
		
		this.ignoreXmlFileAdded = false;
		AccessController.doPrivileged( new PrivilegedAction<Object>(){
			@Override
			public Object run() {
				dropXmlResources();
				return null;
			}
		});
	}

	@Override
	public String[] getXmlFilesList() {
		/*Return the XML file only in case of predefined XML file*/
		if(null != config.configFile() && !config.configFile().isEmpty()) {
			return new String [] {new File(config.configFile()).getName()};
		}
		else {
			return null;
		}
	}
	
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		// Must be set before activate, which calls securityUtils directly.
		this.securityUtils = securityUtils;
	}	
	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;
	}
	
}
