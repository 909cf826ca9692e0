/*
 * Tests DefaultSnowflakeClient against a loopback HTTP server that expects Basic credentials user
 * and secret. The runner helper points the client at that server or at a port with no server, and
 * the tests check that ids arrive sorted and unique with the server's worker id, that a failed
 * request falls back to offline ids and logs a warning when allowed, that a 401 reaches the
 * caller, and that bad settings are refused.
 */
package com.github.rallara.kushan.snowflake.impl;

import com.github.rallara.kushan.snowflake.SnowflakeClient;
import com.github.rallara.kushan.snowflake.autoconfig.SnowflakeClientAutoConfig;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.web.client.HttpClientErrorException;
import stubs.SnowflakeServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@ExtendWith(OutputCaptureExtension.class)
class DefaultSnowflakeClientTest {

    /**
     * Port 1, where no server is expected, so any request to it fails.
     */
    private static final int CLOSED_PORT = 1;

    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and tests read it back through
        // server.getAddress().
        server = SnowflakeServer.start(0, "user", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Only the port and the password vary, so a test can switch between a working server, an
     * unreachable one and wrong credentials.
     */
    private static ApplicationContextRunner runner(int port, String password) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SnowflakeClientAutoConfig.class))
                .withPropertyValues("kushan.snowflake-client.hostname=localhost",
                        "kushan.snowflake-client.port=" + port,
                        "kushan.snowflake-client.http-basic.username=user",
                        "kushan.snowflake-client.http-basic.password=" + password);
    }

    /**
     * Extracts the five worker-id bits at the shift Snowflake uses.
     */
    private static long workerId(long id) {
        return (id >> 12) & 31L;
    }

    @Test
    void idsComeFromServerWithCredentials() {
        runner(server.getAddress().getPort(), "secret").run(context -> {
            final List<Long> ids = context.getBean(SnowflakeClient.class).genLongIdList(3);
            assertThat(ids).hasSize(3).isSorted().doesNotHaveDuplicates();
            // Worker id 1 is the one the server's own Snowflake is built with, so this shows the
            // ids came from the server.
            assertThat(workerId(ids.get(0))).isEqualTo(1L);
        });
    }

    @Test
    void failedServerFallsBackToOfflineWithWarning(CapturedOutput output) {
        runner(CLOSED_PORT, "secret").withPropertyValues("kushan.snowflake-client.fallback-on-fail=true").run(context -> {
            // Worker id 15 differs from the server's 1, so this shows the id was made locally
            // after the request to the closed port failed.
            assertThat(workerId(context.getBean(SnowflakeClient.class).genLongId())).isEqualTo(15L);
            // The output should hold both a WARN level and the I/O failure text of the GET
            // request.
            assertThat(output).contains("WARN").contains("I/O error on GET request");
        });
    }

    @Test
    void wrongCredentialsReachCallerWithoutFallback() {
        // No fallback property is set here, and the wrong password should surface as
        // HttpClientErrorException.Unauthorized.
        runner(server.getAddress().getPort(), "wrong").run(context ->
                assertThatThrownBy(() -> context.getBean(SnowflakeClient.class).genLongId())
                        .isInstanceOf(HttpClientErrorException.Unauthorized.class));
    }

    @Test
    void countOfZeroOrLessAsksNoServer() {
        // Built directly with the closed port, so empty lists for 0 and -1 show that such counts
        // return before any request is sent.
        final SnowflakeClient client = new DefaultSnowflakeClient("http", "localhost", CLOSED_PORT, false, null, null);
        assertThat(client.genLongIdList(0)).isEmpty();
        assertThat(client.genLongIdList(-1)).isEmpty();
    }

    @Test
    void badSettingsAreRefused() {
        // afterPropertiesSet does the checks, and its messages name the setting without the
        // property prefix seen in the auto-configuration test. Both "ftp" and port 0 are refused.
        assertThatThrownBy(() -> new DefaultSnowflakeClient("ftp", "localhost", 80, false, null, null).afterPropertiesSet())
                .hasMessage("scheme is invalid");
        assertThatThrownBy(() -> new DefaultSnowflakeClient("http", " ", 80, false, null, null).afterPropertiesSet())
                .hasMessage("hostname is blank");
        assertThatThrownBy(() -> new DefaultSnowflakeClient("http", "localhost", 0, false, null, null).afterPropertiesSet())
                .hasMessage("port is invalid");
    }
}
