/*
 * Checks that a PDataValue written with toString and read back with fromJson keeps its node name,
 * address, timestamp, quality, category and the exact Java class of its value. This holds for
 * Integer, Long, BigDecimal, Double, Boolean and String. The same values are then joined into one
 * JSON array and read with PDataUtil.deserializeDataValue in order. A value built without name or
 * address must come back with both unset.
 */
package com.ge.dspmicro.machinegateway.types;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PDataValueTest {

    private static PDataValue value(String name, Object raw) {
        PDataValue v = new PDataValue(name, null, new PEnvelope(raw), PQuality.QualityEnum.UNCERTAIN);
        v.setAddress(URI.create("com.ge.dspmicro.machineadapter.modbus://127.0.0.1:502/2/" + name));
        v.setTimestamp(new PTimestamp(1700000000123L));
        return v;
    }

    @Test
    public void jsonRoundTripKeepsEveryFieldAndTheJavaType() throws Exception {
        // 1L << 40 is 1099511627776, past the int range, so it must return as Long; the BigDecimal
        // has 20 significant digits, more than a double holds exactly.
        Object[] raws = { 42, 1L << 40, new BigDecimal("12345678901234567.890"), 2.5d, true, "text value" };
        StringBuilder array = new StringBuilder("[");
        for (Object raw : raws) {
            PDataValue back = PDataValue.fromJson(value("node", raw).toString());
            assertEquals("node", back.getNodeName());
            assertEquals(URI.create("com.ge.dspmicro.machineadapter.modbus://127.0.0.1:502/2/node"), back.getAddress());
            assertEquals(1700000000123L, back.getTimestamp().getTimeMilliseconds());
            assertEquals(PQuality.QualityEnum.UNCERTAIN, back.getQuality().getQuality());
            assertEquals(PDataCategory.REAL, back.getCategory());
            // Comparing classes catches number widening or narrowing in JSON, such as 42 coming
            // back as a Long.
            assertEquals(raw.getClass(), back.getValue().getValue().getClass());
            assertEquals(raw, back.getValue().getValue());
            // hashCode makes each name distinct; a comma precedes every element but the first,
            // because the builder's length is 1 right after the opening bracket.
            array.append(array.length() > 1 ? "," : "").append(value("n" + raw.hashCode(), raw));
        }
        List<PDataValue> list = PDataUtil.deserializeDataValue(
                new ByteArrayInputStream(array.append(']').toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(raws.length, list.size());
        for (int i = 0; i < raws.length; i++) {
            assertEquals("n" + raws[i].hashCode(), list.get(i).getNodeName());
            assertEquals(raws[i], list.get(i).getValue().getValue());
        }

        // a value with no name and no address keeps both unset
        PDataValue bare = PDataValue.fromJson(new PDataValue(UUID.randomUUID(), new PEnvelope(5)).toString());
        assertNull(bare.getNodeName());
        assertNull(bare.getAddress());
        assertEquals(5, bare.getValue().getValue());
    }
}
