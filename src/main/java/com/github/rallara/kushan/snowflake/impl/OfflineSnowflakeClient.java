/*
 * Generates IDs locally, without a server, by calling nextId on one static Snowflake shared by
 * every caller of INSTANCE. The remote client also uses this class as its fallback.
 */
package com.github.rallara.kushan.snowflake.impl;

import com.github.rallara.kushan.snowflake.Snowflake;
import com.github.rallara.kushan.snowflake.SnowflakeClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 离线{@link SnowflakeClient}
 *
 */
public class OfflineSnowflakeClient implements SnowflakeClient {

    private static final Snowflake SNOWFLAKE = new Snowflake(15L, 15L);
    public static SnowflakeClient INSTANCE = new OfflineSnowflakeClient();

    private OfflineSnowflakeClient() {
        super();
    }

    @Override
    public List<Long> genLongIdList(int numberOfIds) {
        if (numberOfIds <= 0) {
            return Collections.emptyList();
        }

        // The list is pre-sized to the requested count and returned read-only.
        final List<Long> list = new ArrayList<>(numberOfIds);
        for (int i = 0; i < numberOfIds; i++) {
            list.add(SNOWFLAKE.nextId());
        }
        return Collections.unmodifiableList(list);
    }
}
