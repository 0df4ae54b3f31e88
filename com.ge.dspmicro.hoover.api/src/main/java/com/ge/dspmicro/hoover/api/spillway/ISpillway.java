/*
 * Extends ITransferData with an identity (UUID and name), the subscriptions feeding it, and a
 * combined process-and-transfer entry point.
 */
package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.UUID;

public interface ISpillway extends ITransferData {
	
	/**
	 * Constant shared by all implementations.
	 */
	public static final String SERVICE_PID = "com.ge.dspmicro.hoover.spillway";
	
	UUID getId();
	
	String getName();
	
	List<IDataSubscription> getDataSubscriptions();
	
	public void processAndTransferData(List<ITransferable> data);
}
