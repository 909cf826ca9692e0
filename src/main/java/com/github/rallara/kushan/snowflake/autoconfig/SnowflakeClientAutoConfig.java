/*
 * Registers a SnowflakeClient bean unless kushan.snowflake-client.enabled is false, binding the
 * kushan.snowflake-client.* properties into Props. Spring binds and validates Props before the
 * bean method reads it. In offline mode the method returns the shared local-generating client.
 * Otherwise it builds an HTTP client from the scheme, host, port, fallback flag and HTTP basic
 * credentials. A SnowflakeClient bean defined by the application replaces this one.
 */
package com.github.rallara.kushan.snowflake.autoconfig;

import com.github.rallara.kushan.snowflake.Scheme;
import com.github.rallara.kushan.snowflake.SnowflakeClient;
import com.github.rallara.kushan.snowflake.impl.DefaultSnowflakeClient;
import com.github.rallara.kushan.snowflake.impl.OfflineSnowflakeClient;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.util.Assert;

/**
 * {@link com.github.rallara.kushan.snowflake.Snowflake}客户端自动配置
 *
 */
@ConditionalOnProperty(prefix = "kushan.snowflake-client", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(SnowflakeClientAutoConfig.Props.class)
public class SnowflakeClientAutoConfig {

    /**
     * ConditionalOnMissingBean backs off when another SnowflakeClient bean already exists, so that
     * bean is injected instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public SnowflakeClient snowflakeClient(Props props) {
        // Offline mode ignores every network setting and needs no server.
        if (props.isOffline()) {
            return OfflineSnowflakeClient.INSTANCE;
        } else {
            // The returned client implements InitializingBean, so Spring calls its
            // afterPropertiesSet, which checks the scheme, hostname and port again.
            return new DefaultSnowflakeClient(
                    props.getScheme().getValue(),
                    props.getHostname(),
                    props.getPort(),
                    props.isFallbackOnFail(),
                    props.getHttpBasic().getUsername(),
                    props.getHttpBasic().getPassword()
            );
        }
    }

    /**
     * Bound from kushan.snowflake-client.*; the nested httpBasic maps to
     * kushan.snowflake-client.http-basic.username and password.
     */
    @ConfigurationProperties(prefix = "kushan.snowflake-client")
    static class Props implements InitializingBean {

        private boolean enabled = true;
        private boolean offline = false;
        private Scheme scheme = Scheme.HTTP;
        private String hostname = "kushan-snowflake-server.kushan.svc.cluster.local";
        private int port = 8080;
        /**
         * When false, a failed HTTP call propagates its RestClientException instead of falling
         * back to local generation.
         */
        private boolean fallbackOnFail = false;
        /**
         * Defaults to an instance with null username and password, so no Authorization header is
         * sent.
         */
        private HttpBasic httpBasic = new HttpBasic();

        /**
         * Runs after binding. The checks apply only when the client is enabled and online, so
         * offline or disabled setups may leave hostname blank.
         */
        @Override
        public void afterPropertiesSet() {
            if (enabled && !offline) {
                Assert.hasText(hostname, () -> "kushan.snowflake-client.hostname is blank");
                Assert.notNull(scheme, () -> "kushan.snowflake-client.scheme is null");
                // Accepts 1 through 65535; for example, port 0 or 70000 fails startup with an
                // IllegalStateException.
                Assert.state(port >= 0x01 && port <= 0xFFFF, () -> "kushan.snowflake-client.port is invalid");
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isOffline() {
            return offline;
        }

        public Scheme getScheme() {
            return scheme;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public boolean isFallbackOnFail() {
            return fallbackOnFail;
        }

        public HttpBasic getHttpBasic() {
            return httpBasic;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setOffline(boolean offline) {
            this.offline = offline;
        }

        public void setScheme(Scheme scheme) {
            this.scheme = scheme;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setFallbackOnFail(boolean fallbackOnFail) {
            this.fallbackOnFail = fallbackOnFail;
        }

        public void setHttpBasic(HttpBasic httpBasic) {
            this.httpBasic = httpBasic;
        }
    }

    /**
     * Credentials for HTTP basic authentication; DefaultSnowflakeClient sends them only when both
     * are set.
     */
    static class HttpBasic {

        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
