package com.ge.dspmicro.machinegateway.types;

/**
 * A value that can be handed on as bytes.
 */
public interface ITransferable {

    /**
     * @return this value as bytes
     */
    byte[] toBytes();
}
