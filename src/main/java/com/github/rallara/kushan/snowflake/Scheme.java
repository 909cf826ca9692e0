/*
 * Lists the two protocols, each holding the lowercase string that getValue returns.
 */
package com.github.rallara.kushan.snowflake;

/**
 * {@link SnowflakeClient}访问服务端的协议
 *
 */
public enum Scheme {

    HTTP("http"),
    HTTPS("https");

    private final String value;

    Scheme(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
