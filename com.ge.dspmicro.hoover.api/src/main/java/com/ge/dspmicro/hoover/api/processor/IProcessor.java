/*
 * Defines one processing step over a batch of transferable values.
 */
package com.ge.dspmicro.hoover.api.processor;

import com.ge.dspmicro.hoover.api.spillway.ITransferData;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

public interface IProcessor {

	/**
	 * Output goes to the outbound sink; failures raise ProcessorException.
	 */
	void processValues(String stringProperties, List<ITransferable> data, ITransferData outbound) throws ProcessorException;
}
