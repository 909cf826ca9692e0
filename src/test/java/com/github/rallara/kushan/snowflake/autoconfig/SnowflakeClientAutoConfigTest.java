/*
 * Starts small Spring contexts to check which SnowflakeClient bean the auto-configuration
 * provides: the offline singleton when offline is set, a DefaultSnowflakeClient by default, none
 * when disabled, the application's own bean when one is defined, and a startup failure naming the
 * property for a bad port or a blank hostname.
 */
package com.github.rallara.kushan.snowflake.autoconfig;

import com.github.rallara.kushan.snowflake.SnowflakeClient;
import com.github.rallara.kushan.snowflake.impl.DefaultSnowflakeClient;
import com.github.rallara.kushan.snowflake.impl.OfflineSnowflakeClient;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;

import static org.assertj.core.api.Assertions.assertThat;

class SnowflakeClientAutoConfigTest {

    /**
     * Loads only SnowflakeClientAutoConfig, so most tests see that configuration alone.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(SnowflakeClientAutoConfig.class));

    @EnableAutoConfiguration
    static class Application {
    }

    static class OwnClient {
        @Bean
        SnowflakeClient ownClient() {
            // A lambda acts as the client, so genLongId returns 42 only when this bean, not the
            // default one, is in use.
            return number -> List.of(42L);
        }
    }

    @Test
    void applicationGetsClientThroughRegistration() {
        // A fresh runner with no explicit configuration, so the client can come only from the
        // auto-configuration that @EnableAutoConfiguration finds through its registration.
        new ApplicationContextRunner().withUserConfiguration(Application.class)
                .withPropertyValues("kushan.snowflake-client.offline=true")
                .run(context -> {
                    assertThat(context.getBean(SnowflakeClient.class)).isSameAs(OfflineSnowflakeClient.INSTANCE);
                    assertThat(context.getBean(SnowflakeClient.class).genLongIdList(2)).hasSize(2);
                });
    }

    @Test
    void defaultsGiveDefaultClient() {
        runner.run(context -> assertThat(context.getBean(SnowflakeClient.class)).isInstanceOf(DefaultSnowflakeClient.class));
    }

    @Test
    void disabledGivesNoClient() {
        runner.withPropertyValues("kushan.snowflake-client.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(SnowflakeClient.class));
    }

    @Test
    void applicationsOwnClientWins() {
        runner.withUserConfiguration(OwnClient.class)
                .run(context -> assertThat(context.getBean(SnowflakeClient.class).genLongId()).isEqualTo(42L));
    }

    @Test
    void badSettingsFailNamingTheProperty() {
        // 65536 is one past the highest TCP port. The expected messages carry the full property
        // name.
        runner.withPropertyValues("kushan.snowflake-client.port=65536")
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining("kushan.snowflake-client.port is invalid"));
        runner.withPropertyValues("kushan.snowflake-client.hostname= ")
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining("kushan.snowflake-client.hostname is blank"));
    }
}
