/*
 * HTTP client for the local access service. join() posts this node's identity and join key, and
 * retries only while the connection is refused. topology() returns a TopologyClient whose requests
 * run asynchronously and report the HTTP status to a callback before the body is parsed. Every URL
 * is the base URL followed by /access/api/v1/ and the endpoint name.
 */
package org.jalrenor.mc.clients;

import java.net.*;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.*;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.topology.*;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.primitives.*;

@Slf4j
@RequiredArgsConstructor
public class LocalJpdClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final JpdBaseUrl baseUrl;
    private final ServiceId serviceId;
    private final NodeId nodeId;

    @SneakyThrows
    public void join(String joinKey, int port, BuildInfos buildInfos, int maxRetry)
            throws BadTokenJpdException, ForbiddenException {
        String body = MAPPER.writeValueAsString(Map.of("joinKey", joinKey, "serviceId", serviceId.getFormattedString(),
            "nodeId", nodeId.getImpl(), "port", port, "version", buildInfos.getVersion(), "revision", buildInfos.getRevision()));
        HttpRequest request = HttpRequest.newBuilder(uri("join")).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Attempts count from 1, so maxRetry 3 permits four sends: the ConnectException from the
        // fourth is rethrown because 4 > 3. Other IO failures are not caught and escape at once.
        for (int attempt = 1; ; attempt++) {
            try {
                // Any status other than 401 and 403, including 5xx, counts as success and ends the
                // method.
                int status = httpClient.send(request, BodyHandlers.discarding()).statusCode();
                if (status == 401) {
                    throw new BadTokenJpdException("Empty join key");
                } else if (status == 403) {
                    throw new ForbiddenException("Join key refused");
                }
                log.info("Joined the access service: HTTP {}", status);
                return;
            } catch (ConnectException e) {
                if (attempt > maxRetry) {
                    throw e;
                }
                log.info("Access service not reachable, retry {}/{}", attempt, maxRetry);
                // Blocks the calling thread for one second between attempts; an interrupt escapes
                // from Pause as an unchecked InterruptedException.
                new Pause().seconds(1);
            }
        }
    }

    public TopologyClient topology() {
        // Nothing is sent until getTopology is called, and each call issues a new GET. The status
        // callback runs before parsing, so it sees error statuses even when the body then fails to
        // parse.
        return callbacks -> httpClient.sendAsync(HttpRequest.newBuilder(uri("topology")).build(), BodyHandlers.ofString())
            .thenApply(response -> {
                callbacks.onStatus(response.statusCode());
                return toTopology(response.body());
            });
    }

    /**
     * A body that is not a valid Topology makes readValue throw, which completes the future
     * exceptionally; Jackson's default mapper also rejects unknown fields.
     */
    @SneakyThrows
    private static Topology toTopology(String json) {
        return MAPPER.readValue(json, Topology.class);
    }

    private URI uri(String endpoint) {
        return URI.create(baseUrl.getRawValue() + "/access/api/v1/" + endpoint);
    }
}
