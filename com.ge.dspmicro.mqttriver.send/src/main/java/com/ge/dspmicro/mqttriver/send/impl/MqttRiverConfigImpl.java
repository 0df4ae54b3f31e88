/*
 * Adapts a river's configuration dictionary to IMqttRiverConfig. bnd's Configurable turns the
 * properties into a typed MqttRiverConfiguration view, and every getter except getPassword reads
 * straight from that view on each call. The password is copied out once at construction and held
 * apart, so setPassword can swap in a decrypted value later without touching the other settings.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverConfig;

/**
 * The configuration of an MQTT river, read from its configuration properties.
 */
public class MqttRiverConfigImpl implements IMqttRiverConfig {

    private final MqttRiverSendImpl.MqttRiverConfiguration config;
    /**
     * Not final, unlike config: it starts as the configured value, and setPassword overwrites it.
     * getPassword returns whichever value was set last.
     */
    private String password;

    /**
     * @param properties the river's configuration properties
     */
    public MqttRiverConfigImpl(Dictionary<String, Object> properties) {
        // Configurable maps the dictionary's keys onto the interface's methods, and this view is
        // shared by every getter below.
        this.config = Configurable.createConfigurable(MqttRiverSendImpl.MqttRiverConfiguration.class, properties);
        this.password = this.config.password();
    }

    @Override
    public String getName() {
        return this.config.riverName();
    }

    @Override
    public String getBroker() {
        return this.config.broker();
    }

    @Override
    public String getClientId() {
        return this.config.clientId();
    }

    @Override
    public String getTopic() {
        return this.config.topic();
    }

    @Override
    public int getQos() {
        return this.config.qos();
    }

    @Override
    public int getInterval() {
        return this.config.interval();
    }

    @Override
    public String getUserName() {
        return this.config.userName();
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    /**
     * @param password the decrypted password
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
