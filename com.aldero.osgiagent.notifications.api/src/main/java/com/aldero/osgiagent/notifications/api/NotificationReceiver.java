package com.aldero.osgiagent.notifications.api;

import com.aldero.osgiagent.model.Device;
import com.aldero.osgiagent.model.Parameter;

import java.util.Collection;
import java.util.concurrent.Future;

public interface NotificationReceiver {
    /**
     * Method to publish a notification about newly registered device
     */
    Future<Void> deviceRegistered(Device device);

    /**
     * Method to publish a notification about unregistered device
     */
    Future<Void> deviceUnregistered(String deviceId);

    /**
     * Method to publish parameter streams of deviceId
     */
    Future<Void> parametersUpdated(String deviceId, Collection<Parameter> parameters);

}
