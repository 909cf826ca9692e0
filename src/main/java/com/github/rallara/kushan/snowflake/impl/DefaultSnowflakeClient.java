package com.github.rallara.kushan.snowflake.impl;

import com.github.rallara.kushan.snowflake.SnowflakeClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class DefaultSnowflakeClient implements SnowflakeClient, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultSnowflakeClient.class);

    /**
     * Both constants are assigned in the static block at the end of the class.
     */
    private static final SnowflakeClient FALLBACK;
    /**
     * An anonymous ParameterizedTypeReference subclass keeps the generic List<Long> type, so
     * RestTemplate can convert the JSON body to it.
     */
    private static final ParameterizedTypeReference<List<Long>> RESPONSE_TYPE;

    private final String scheme;
    private final String hostname;
    private final int port;
    private final boolean fallbackOnFail;
    private final RestTemplate restTemplate;
    private final String httpBasicUsername;
    private final String httpBasicPassword;

    public DefaultSnowflakeClient(String scheme, String hostname, int port, boolean fallbackOnFail, String httpBasicUsername, String httpBasicPassword) {
        this.restTemplate = new RestTemplate();
        Objects.requireNonNull(scheme);
        Objects.requireNonNull(hostname);
        // The scheme is lowercased so the URL carries a lowercase scheme. The check in
        // afterPropertiesSet accepts only http or https.
        this.scheme = scheme.toLowerCase();
        this.hostname = hostname;
        this.port = port;
        this.fallbackOnFail = fallbackOnFail;
        this.httpBasicUsername = httpBasicUsername;
        this.httpBasicPassword = httpBasicPassword;
    }

    @Override
    public void afterPropertiesSet() {
        // This runs only when Spring manages the instance; a client built with new outside a
        // container is not validated.
        Assert.state("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme), () -> "scheme is invalid");
        Assert.hasText(hostname, () -> "hostname is blank");
        Assert.state(port >= 0x01 && port <= 0xFFFF, () -> "port is invalid");
    }

    @Override
    public List<Long> genLongIdList(int numberOfIds) {
        // Zero or negative counts return an empty list without contacting the server.
        if (numberOfIds <= 0) {
            return Collections.emptyList();
        }

        try {
            final List<Long> body = restTemplate.exchange(getUrl(numberOfIds), HttpMethod.GET, getHttpEntity(), RESPONSE_TYPE)
                    .getBody();
            // A response with no body yields an empty list, which makes genLongId throw
            // IndexOutOfBoundsException.
            return body == null ? Collections.emptyList() : Collections.unmodifiableList(body);
        } catch (RestClientException e) {
            // Only RestClientException is caught, which RestTemplate raises for I/O failures and
            // error status codes; other runtime exceptions pass through unchanged.
            if (fallbackOnFail) {
                log.warn(e.getMessage());
                return FALLBACK.genLongIdList(numberOfIds);
            } else {
                throw e;
            }
        }
    }

    // ---  access http  -----------------------------

    private HttpEntity<?> getHttpEntity() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

        // The header is added only when both values are non-null. For example, username svc and
        // password pw send Basic followed by the Base64 of svc:pw in UTF-8.
        if (httpBasicUsername != null && httpBasicPassword != null) {
            final String value = httpBasicUsername + ":" + httpBasicPassword;
            headers.set(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        }
        return new HttpEntity<>(headers);
    }

    private String getUrl(int numberOfIds) {
        return UriComponentsBuilder.fromHttpUrl(String.format("%s://%s:%d/id", this.scheme, this.hostname, this.port))
                                   .queryParam("number", numberOfIds)
                                   .toUriString();
    }

    // ---  static initialize  -------------------------

    static {
        FALLBACK = OfflineSnowflakeClient.INSTANCE;
        RESPONSE_TYPE = new ParameterizedTypeReference<List<Long>>() {
        };
    }

}
