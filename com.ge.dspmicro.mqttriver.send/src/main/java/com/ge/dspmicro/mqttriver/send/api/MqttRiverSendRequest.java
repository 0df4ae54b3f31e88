package com.ge.dspmicro.mqttriver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * Data to publish through an MQTT river; topic and QoS, when set, take the place of the river's.
 */
public class MqttRiverSendRequest {

    private final UUID transferId = UUID.randomUUID();
    private final InputStream stream;
    private String contentType;
    private String contentDisposition;
    private String contentDescription;
    private String mqttTopic;
    private int mqttQos = -1;

    /**
     * @param stream the data
     */
    public MqttRiverSendRequest(InputStream stream) {
        this.stream = stream;
    }

    /** @return the transfer's id */
    public UUID getTransferId() {
        return this.transferId;
    }

    /** @return the data */
    public InputStream getStream() {
        return this.stream;
    }

    /** @param contentType the content type */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** @param contentDisposition the content disposition */
    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    /** @param contentDescription the content description */
    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    /** @return the topic, null for the river's */
    public String getMqttTopic() {
        return this.mqttTopic;
    }

    /** @param mqttTopic the topic */
    public void setMqttTopic(String mqttTopic) {
        this.mqttTopic = mqttTopic;
    }

    /** @return the QoS, -1 for the river's */
    public int getMqttQos() {
        return this.mqttQos;
    }

    /** @param mqttQos the QoS */
    public void setMqttQos(int mqttQos) {
        this.mqttQos = mqttQos;
    }
}
