/*
 * Sink for sending batches of transferable values onward.
 */
package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.Map;

public interface ITransferData {
	
	public void transferData(List<ITransferable> data);
	
	/**
	 * Same, with extra string key-value properties.
	 */
	public void transferData(List<ITransferable> data, Map<String, String> properties);
}
