package com.ge.dspmicro.webconsole.predixcloud.enrollment;

/**
 * The state of the device's enrollment and a message to show with it, as the status endpoint returns it.
 */
public class EnrollmentStatus {

    /**
     * Where the enrollment stands.
     */
    public enum Status {
        /** The device is enrolled. */
        ENROLLED,
        /** An authcode is being exchanged and enrolled. */
        IN_PROGRESS,
        /** The device is not enrolled and no enrollment runs. */
        NOT_STARTED
    }

    private final Status status;
    private final String message;

    /**
     * @param status where the enrollment stands
     * @param message text to show with it
     */
    public EnrollmentStatus(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** @return where the enrollment stands */
    public Status getStatus() {
        return this.status;
    }

    /** @return text to show with it */
    public String getMessage() {
        return this.message;
    }
}
