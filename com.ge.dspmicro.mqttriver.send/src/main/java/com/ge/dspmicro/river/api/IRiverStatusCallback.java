package com.ge.dspmicro.river.api;

import com.ge.dspmicro.mqttriver.send.api.TransferStatus;

/**
 * Told when a transfer's status changes.
 */
public interface IRiverStatusCallback {

    /**
     * @param transferStatus the transfer's new status
     */
    void transferStatusChange(TransferStatus transferStatus);
}
