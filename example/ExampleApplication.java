/*
 * Starts the Spring Boot application, takes the SnowflakeClient bean from the context, and prints
 * a list of three long ids and then one id as a string.
 */
package example;

import com.github.rallara.kushan.snowflake.SnowflakeClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用: 打印{@link SnowflakeClient}生成的id
 *
 */
@SpringBootApplication(proxyBeanMethods = false)
public class ExampleApplication {

    public static void main(String[] args) {
        final SnowflakeClient client = SpringApplication.run(ExampleApplication.class, args).getBean(SnowflakeClient.class);
        System.out.println(client.genLongIdList(3));
        System.out.println(client.genStringId());
    }
}
