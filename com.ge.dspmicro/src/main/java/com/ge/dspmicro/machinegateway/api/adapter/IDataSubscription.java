package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

import com.ge.dspmicro.machinegateway.types.PDataNode;

/**
 * A set of nodes whose values a subscription machine adapter hands to listeners.
 */
public interface IDataSubscription {

    /** @return the subscription's id */
    UUID getId();

    /** @return the subscription's name */
    String getName();

    /** @return the nodes of the subscription */
    List<PDataNode> getSubscriptionNodes();
}
