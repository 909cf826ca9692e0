/*
 * Checks the generator and the offline client: ids rise strictly, counts of zero or less give
 * empty lists, worker and data centre ids sit at their bit positions, and ids beyond five bits are
 * refused.
 */
package com.github.rallara.kushan.snowflake;

import com.github.rallara.kushan.snowflake.impl.OfflineSnowflakeClient;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnowflakeTest {

    @Test
    void offlineClientGivesUniqueIncreasingIds() {
        final List<Long> ids = OfflineSnowflakeClient.INSTANCE.genLongIdList(3);
        assertEquals(3, ids.size());
        assertTrue(ids.get(0) < ids.get(1) && ids.get(1) < ids.get(2));
        // Expects the string id, made after the list, to parse as a long above the list's last id.
        assertTrue(Long.parseLong(OfflineSnowflakeClient.INSTANCE.genStringId()) > ids.get(2));
        assertTrue(OfflineSnowflakeClient.INSTANCE.genLongIdList(0).isEmpty());
        assertTrue(OfflineSnowflakeClient.INSTANCE.genLongIdList(-1).isEmpty());
    }

    @Test
    void burstPastOneMillisecondStaysUniqueAndIncreasing() {
        final Snowflake snowflake = new Snowflake(1L, 2L);
        long last = snowflake.nextId();
        // 10,000 ids are more than the 4096 one millisecond can hold, so the run must cross
        // milliseconds.
        for (int i = 0; i < 10_000; i++) {
            final long id = snowflake.nextId();
            assertTrue(id > last);
            last = id;
        }
    }

    @Test
    void idCarriesWorkerAndDataCenterIds() {
        final long id = new Snowflake(3L, 29L).nextId();
        // Shifting and masking with 31 undoes the packing at bits 12 and 17.
        assertEquals(3L, (id >> 12) & 31L);
        assertEquals(29L, (id >> 17) & 31L);
    }

    @Test
    void idsOutsideFiveBitsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new Snowflake(32L, 0L));
        assertThrows(IllegalArgumentException.class, () -> new Snowflake(0L, -1L));
    }
}
