/*
 * Defines ID generation through one abstract batch method, genLongIdList. The single-ID and string
 * variants are defaults built on it.
 */
package com.github.rallara.kushan.snowflake;

import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link Snowflake}客户端
 *
 */
public interface SnowflakeClient {

    public List<Long> genLongIdList(int number);

    public default Long genLongId() {
        // This throws IndexOutOfBoundsException if the implementation returns an empty list.
        return genLongIdList(1).get(0);
    }

    public default List<String> genStringIdList(int number) {
        return genLongIdList(number).stream()
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    public default String genStringId() {
        return genStringIdList(1).get(0);
    }

}
