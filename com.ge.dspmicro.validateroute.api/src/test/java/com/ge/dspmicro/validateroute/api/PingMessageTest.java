/*
 * Checks that PingMessage.pong hands a PongMessage, together with the ping itself, to the
 * notification given at construction. It also checks that a ping built without a notification
 * throws ValidateRouteException with a fixed text when it pongs.
 */
package com.ge.dspmicro.validateroute.api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PingMessageTest {

    @Test
    public void pongReachesItsNotification() {
        List<PongMessage> pongs = new ArrayList<>();
        List<IPingMessage> pings = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        params.put("broker", "tcp://127.0.0.1:1883");
        // The lambda records each notify call's arguments. The assertions read index 0 right after
        // pong returns, so delivery must happen synchronously inside pong.
        PingMessage ping = new PingMessage(params, (p, pong) -> {
            pings.add(p);
            pongs.add(pong);
        });

        ping.pong("MQTT River Route", PongMessage.PongStatus.FAILED, "broker unreachable");

        assertSame(ping, pings.get(0));
        assertEquals("MQTT River Route", pongs.get(0).getCurrentHopName());
        assertEquals(PongMessage.PongStatus.FAILED, pongs.get(0).getPongStatus());
        assertEquals("broker unreachable", pongs.get(0).getPongMessage());
    }

    @Test
    public void pongWithoutNotificationThrowsWithMessage() {
        try {
            // The constructor accepts a null notification; the failure shows up only when pong is
            // called.
            new PingMessage(new HashMap<String, Object>(), null).pong("hop", PongMessage.PongStatus.SUCCESSFUL, "ok");
            fail();
        } catch (ValidateRouteException e) {
            assertEquals("The ping message has no pong notification to send the pong to.", e.getMessage());
        }
    }
}
