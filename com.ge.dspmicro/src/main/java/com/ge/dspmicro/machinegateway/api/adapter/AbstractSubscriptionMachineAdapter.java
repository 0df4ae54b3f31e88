package com.ge.dspmicro.machinegateway.api.adapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the subscription machine adapters: they report here each subscription they add or remove.
 */
public abstract class AbstractSubscriptionMachineAdapter implements ISubscriptionMachineAdapter {

    private static final Logger _logger = LoggerFactory.getLogger(AbstractSubscriptionMachineAdapter.class);

    /**
     * Reports a subscription the adapter added.
     *
     * @param subscription the subscription
     */
    protected void subscriptionAddedNotify(IDataSubscription subscription) {
        _logger.info("Subscription added to {}: {}", getId(), subscription.getName());
    }

    /**
     * Reports a subscription the adapter removed.
     *
     * @param subscription the subscription
     */
    protected void subscriptionRemovedNotify(IDataSubscription subscription) {
        _logger.info("Subscription removed from {}: {}", getId(), subscription.getName());
    }
}
