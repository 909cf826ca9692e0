/*
 * Packs the milliseconds since EPOCH, a data centre id, a worker id and a per-millisecond sequence
 * into one long, so ids from one instance strictly increase. The constructor limits both ids to
 * five bits, and nextId keeps the last timestamp and sequence between calls.
 */
package com.github.rallara.kushan.snowflake;

/**
 * 雪花算法id生成器: 41位毫秒时间戳, 5位数据中心id, 5位机器id, 12位序列号
 *
 */
public class Snowflake {

    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00:00Z
    private static final long MAX_ID = 31L;
    /**
     * Low twelve bits hold the sequence: 4096 ids per millisecond before it wraps to 0.
     */
    private static final long SEQUENCE_MASK = 4095L;
    private static final int WORKER_ID_SHIFT = 12;
    private static final int DATA_CENTER_ID_SHIFT = 17;
    private static final int TIMESTAMP_SHIFT = 22;

    private final long workerId;
    private final long dataCenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public Snowflake(long workerId, long dataCenterId) {
        if (workerId < 0 || workerId > MAX_ID) {
            throw new IllegalArgumentException("workerId must be between 0 and " + MAX_ID);
        }
        if (dataCenterId < 0 || dataCenterId > MAX_ID) {
            throw new IllegalArgumentException("dataCenterId must be between 0 and " + MAX_ID);
        }
        this.workerId = workerId;
        this.dataCenterId = dataCenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("clock moved backwards by " + (lastTimestamp - timestamp) + " ms");
        }

        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // The sequence wrapped from 4095 to 0, so spin until the clock passes the last
            // millisecond instead of reusing an id.
            while (sequence == 0 && timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;

        // Worker 3 and data centre 29, for example, become (29 << 17) | (3 << 12), which fills
        // bits 12 to 21 above the sequence.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | (dataCenterId << DATA_CENTER_ID_SHIFT)
                | (workerId << WORKER_ID_SHIFT)
                | sequence;
    }
}
