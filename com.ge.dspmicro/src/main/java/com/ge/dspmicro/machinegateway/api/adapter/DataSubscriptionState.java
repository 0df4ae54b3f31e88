package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * The state of a data subscription.
 */
public enum DataSubscriptionState {
    /** Created, not started yet. */
    NotStarted,
    /** Delivering values. */
    Started,
    /** Stopped. */
    Stopped
}
