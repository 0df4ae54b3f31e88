package com.ge.dspmicro.device.api.clientidentity;

/**
 * Platform events that can be broadcasted asynchronously to framework.
 *
 */
public class PredixIdentityEvents {

    /**
     * Prefix name for all the events posted to framework.
     */
    public static final String ENROLL_TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

    /**
     * This event is broadcasted to the framework when registration client secret is available.
     */
    public static final String ENROLLED_EVENT = ENROLL_TOPIC + "ENROLLED";

    /**
     * This event is broadcasted to the framework when registration data is unavailable.
     */
    public static final String UNENROLLED_EVENT = ENROLL_TOPIC + "UNENROLLED";

    /**
     * This event is broadcasted to the framework when both enroll url and shared secret are available.
     */
    public static final String AUTOENROLL_READY = ENROLL_TOPIC + "READY_TO_ENROLL_CERT_BASED";

}
