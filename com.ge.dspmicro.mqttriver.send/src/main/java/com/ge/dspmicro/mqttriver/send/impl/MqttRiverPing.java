/*
 * Validates the MQTT route by sending each ping's text through every registered river and turning
 * that river's status callback into a pong. Before sending, ping records a pending entry keyed by
 * the request's transfer id. transferStatusChange removes that entry and pongs SUCCESSFUL. A send
 * that throws removes its entry at once and pongs FAILED with the error text. Both the river set
 * and the pending map are concurrent collections, so rivers can be added or removed, and statuses
 * can arrive, while a ping iterates.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.mqttriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

/**
 * The route validation of all MQTT rivers: a ping sends a test message through each river and pongs back when the
 * broker confirmed it (this is registered as a river status callback too), or when it could not be sent.
 */
public class MqttRiverPing implements IValidateRoute, IRiverStatusCallback {

    private static final String ROUTE_NAME = "MQTT River Route";
    private static MqttRiverResources _resources = MqttRiverResources.getInstance();

    /**
     * Each new instance draws a new random id, so the route id is not stable across instances.
     */
    private final UUID routeId = UUID.randomUUID();
    private final Set<MqttRiverSendImpl> rivers = new CopyOnWriteArraySet<>();
    /**
     * Maps a transfer id to the ping it carries. A single ping has one entry for each river it was
     * sent through.
     */
    private final Map<UUID, IPingMessage> pending = new ConcurrentHashMap<>();

    /**
     * @param river a river to ping through
     */
    public void addMqttRiverSend(MqttRiverSendImpl river) {
        this.rivers.add(river);
    }

    /**
     * @param river a river not to ping through any more
     */
    public void removeMqttRiverSend(MqttRiverSendImpl river) {
        this.rivers.remove(river);
    }

    @Override
    public UUID getRouteId() {
        return this.routeId;
    }

    @Override
    public String getRouteName() {
        return ROUTE_NAME;
    }

    @Override
    public void ping(IPingMessage ping) {
        for (MqttRiverSendImpl river : this.rivers) {
            MqttRiverSendRequest request = new MqttRiverSendRequest(new ByteArrayInputStream(
                    ping.toString().getBytes(StandardCharsets.UTF_8)));
            // The entry is put before send, so a status that arrives before send returns still
            // finds its ping.
            this.pending.put(request.getTransferId(), ping);
            try {
                river.send(request);
            } catch (RuntimeException e) {
                // The entry is dropped so that a later status for this transfer cannot add a
                // SUCCESSFUL pong after the FAILED one below.
                this.pending.remove(request.getTransferId());
                ping.pong(river.getRiverName(), PongStatus.FAILED,
                        _resources.getString("MqttRiverPing.ping.failed", river.getRiverName(), e.getMessage()));
            }
        }
    }

    @Override
    public void transferStatusChange(TransferStatus transferStatus) {
        // This uses remove, not get, so each transfer pongs at most once. Statuses for transfers
        // that no ping started, such as ordinary data, find nothing and are ignored.
        IPingMessage ping = this.pending.remove(transferStatus.getTransferId());
        if (ping != null) {
            ping.pong(transferStatus.getRiverName(), PongStatus.SUCCESSFUL, transferStatus.getMessage());
        }
    }

    @Override
    public List<ParameterDescription> getParameterDescriptions() {
        // The route declares no parameters, so createPingMessage accepts any params map, including
        // an empty one.
        return Collections.emptyList();
    }

    @Override
    public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        return new PingMessage(params, pongNotification);
    }
}
