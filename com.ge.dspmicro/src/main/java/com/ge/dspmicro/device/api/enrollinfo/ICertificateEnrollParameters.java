package com.ge.dspmicro.device.api.enrollinfo;

/**
 * The API to enroll with the Edge Manager using certificate-based authentication
 */
public interface ICertificateEnrollParameters {

    /**
     * Retrieve the serial number of the device
     * @return the serial number of the device
     */
    String getSerialNumber();

    /**
     * Retrieve the URI of the Edge Manager instance
     * @return the URI of the Edge Manager instance
     */
    String getEdgeManagerURL();

    /**
     * Retrieve the shared secret associated with the device
     * @return the shared secret associated with the device
     */
    String getSharedSecret();
}
