/*
 * Stand-in for the kushan snowflake server, which is not in this repository: it answers
 * GET /id?number=N with N fresh ids of this project's own Snowflake (worker 1, data centre 1) as a JSON array,
 * and, when started with a username and password, 401 to a request whose Basic credentials don't match.
 * Start: java -cp target/classes stubs/SnowflakeServer.java PORT [USERNAME PASSWORD]
 */
package stubs;

import com.github.rallara.kushan.snowflake.Snowflake;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;

public class SnowflakeServer {

    public static HttpServer start(int port, String username, String password) throws IOException {
        final Snowflake snowflake = new Snowflake(1L, 1L);
        final String authorization = username == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/id", exchange -> {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                final String query = exchange.getRequestURI().getQuery();
                final int number = Integer.parseInt(query.replaceFirst("(^|.*&)number=([^&]*).*", "$2"));
                final StringJoiner ids = new StringJoiner(",", "[", "]");
                for (int i = 0; i < number; i++) {
                    ids.add(Long.toString(snowflake.nextId()));
                }
                final byte[] body = ids.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("snowflake stub server listening on " + server.getAddress());
    }
}
