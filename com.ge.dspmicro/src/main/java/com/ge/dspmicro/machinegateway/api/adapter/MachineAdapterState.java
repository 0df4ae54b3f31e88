package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * The state of a machine adapter.
 */
public enum MachineAdapterState {
    /** Created, not started yet. */
    NotStarted,
    /** Running. */
    Started,
    /** Stopped. */
    Stopped
}
