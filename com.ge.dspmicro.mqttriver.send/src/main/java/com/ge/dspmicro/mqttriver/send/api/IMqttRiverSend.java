package com.ge.dspmicro.mqttriver.send.api;

import java.util.UUID;

/**
 * A river that publishes transfers to an MQTT broker.
 */
public interface IMqttRiverSend {

    /**
     * @return the river's configuration
     */
    IMqttRiverConfig getRiverConfig();

    /**
     * Publishes a request's data.
     *
     * @param request the request
     * @return the transfer's id
     */
    UUID send(MqttRiverSendRequest request);
}
