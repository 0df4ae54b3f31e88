package com.ge.dspmicro.mqttriver.send.api;

import java.util.UUID;

/**
 * The status of a transfer through a river.
 */
public class TransferStatus {

    private final UUID transferId;
    private final String riverName;
    private final int status;
    private final String message;

    /**
     * @param transferId the transfer
     * @param riverName the river
     * @param status the status: 1 when the destination confirmed delivery
     * @param message a description of the status
     */
    public TransferStatus(UUID transferId, String riverName, int status, String message) {
        this.transferId = transferId;
        this.riverName = riverName;
        this.status = status;
        this.message = message;
    }

    /** @return the transfer */
    public UUID getTransferId() {
        return this.transferId;
    }

    /** @return the river */
    public String getRiverName() {
        return this.riverName;
    }

    /** @return the status: 1 when the destination confirmed delivery */
    public int getStatus() {
        return this.status;
    }

    /** @return a description of the status */
    public String getMessage() {
        return this.message;
    }
}
