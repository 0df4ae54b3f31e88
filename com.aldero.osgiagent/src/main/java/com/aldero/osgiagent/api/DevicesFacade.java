package com.aldero.osgiagent.api;

import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;

import java.util.Collection;
import java.util.concurrent.Future;

public interface DevicesFacade {

    /**
     * Gets available devices from the cloud.
     */
    Future<Result<Collection<Device>>> getDevices();

    /**
     * Gets all parameters of the specific device.
     *
     * @param deviceId
     *            a device identifier.
     */
    Future<Result<Collection<Parameter>>> getAllParameters(String deviceId);

    /**
     * Gets a single parameter of the specific device.
     *
     * @param deviceId
     *            a device identifier.
     * @param parameterId
     *            a parameter ID.
     */
    Future<Result<Parameter>> getParameter(String deviceId, int parameterId);

    /**
     * Sets one parameter to the specified value.
     *
     * @param deviceId
     *            a device identifier.
     * @param parameter
     *            a parameter object.
     */
    Future<Result<Void>> setParameter(String deviceId, Parameter parameter);

    /**
     * Sets multiple parameters to specified values.
     *
     * @param deviceId
     *            a device identifier.
     * @param parameters
     *            parameter objects.
     */
    Future<Result<Void>> setParameters(String deviceId, Collection<Parameter> parameters);

    /**
     * Sends all device data to the cloud immediately, without waiting for the next tick in the
     * reporting loop.
     *
     * @param individualReportInterval
     *            interval in seconds at which device data will be sent before coming back
     *            to its default state.
     */
    Future<Result<Void>> reportToCloud(int individualReportInterval);
}
