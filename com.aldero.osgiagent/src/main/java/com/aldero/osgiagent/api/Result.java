package com.aldero.osgiagent.api;

public final class Result<T> {

    public enum Status {
        OK, ERROR
    };

    public static final class ErrorCode {
        private ErrorCode() {
        }
        public static final int NO_ERROR = 0;
        public static final int DEVICE_NOT_FOUND = 1;
        public static final int PARAMETER_NOT_FOUND = 2;
        public static final int PARAMETER_NOT_WRITABLE = 3;
        public static final int PARAMETER_INVALID_VALUE = 4;
        public static final int DEVICE_IS_NOT_ACTIVE = 5;
        public static final int DEVICE_RETURNED_ERROR = 6;
        public static final int CONNECTION_PROBLEMS = 7;
        public static final int AGENT_NOT_RUNNING = 8;
        public static final int ON_DEMAND_REPORTING_DISABLED = 9;
        public static final int INTERVAL_INVALID_VALUE = 10;
    }

    public static <T> Result<T> ok(T value) {
        return new Result<T>(Status.OK, value, ErrorCode.NO_ERROR, null);
    }

    public static <T> Result<T> error(int errorCode, String error) {
        return new Result<T>(Status.ERROR, null, errorCode, error);
    }

    /** Identifies whether the result is a successful operation ({@link Status#OK})
     * or an error ({@link Status#ERROR}). */
    public final Status status;

    /** Holds a value; on errors it's {@code null}. */
    public final T value;

    /** Identifies the cause of the error; {@link ErrorCode#NO_ERROR} on success. */
    public final int errorCode;

    /** Represents the error message; on successful operation it's {@code null}. */
    public final String error;

    private Result(Status status, T value, int errorCode, String error) {
        super();
        this.status = status;
        this.value = value;
        this.errorCode = errorCode;
        this.error = error;
    }
}
