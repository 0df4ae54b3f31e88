package com.ge.dspmicro.mqttriver.send.api;

/**
 * The configuration of an MQTT river.
 */
public interface IMqttRiverConfig {

    /** @return the river's name */
    String getName();

    /** @return the broker's URL */
    String getBroker();

    /** @return the client id, empty for a generated one */
    String getClientId();

    /** @return the topic transfers are published on */
    String getTopic();

    /** @return the QoS transfers are published with */
    int getQos();

    /** @return seconds between connection checks */
    int getInterval();

    /** @return the broker's user name */
    String getUserName();

    /** @return the broker's password */
    String getPassword();
}
