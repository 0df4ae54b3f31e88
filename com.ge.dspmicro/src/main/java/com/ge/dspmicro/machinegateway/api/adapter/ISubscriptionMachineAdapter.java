package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

/**
 * A machine adapter that hands the values of its data subscriptions to listeners.
 */
public interface ISubscriptionMachineAdapter extends IMachineAdapter {

    /** @return the adapter's subscriptions */
    List<IDataSubscription> getSubscriptions();

    /**
     * @param subscription the subscription to add
     * @return its id
     * @throws MachineAdapterException when it can't be added
     */
    UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException;

    /**
     * @param subscriptionId the subscription to remove
     */
    void removeDataSubscription(UUID subscriptionId);

    /**
     * @param subscriptionId a subscription's id
     * @return the subscription
     * @throws MachineAdapterException when there is none with that id
     */
    IDataSubscription getDataSubscription(UUID subscriptionId) throws MachineAdapterException;

    /**
     * @param subscriptionId a subscription's id
     * @param listener the listener to add to it
     * @throws MachineAdapterException when there is none with that id
     */
    void addDataSubscriptionListener(UUID subscriptionId, IDataSubscriptionListener listener)
            throws MachineAdapterException;

    /**
     * @param subscriptionId a subscription's id
     * @param listener the listener to remove from it
     */
    void removeDataSubscriptionListener(UUID subscriptionId, IDataSubscriptionListener listener);
}
