package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataValue;

/**
 * Told of a data subscription's new values and of its removal.
 */
public interface IDataSubscriptionListener {

    /**
     * @param machineAdapter the adapter that read the values
     * @param values the new values
     */
    void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values);

    /**
     * @param machineAdapter the adapter
     * @param subscriptionId the removed subscription
     */
    void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId);
}
