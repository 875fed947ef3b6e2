// Stand-in for the local access service, which can't be had here: join and topology only.
package org.jalrenor.access;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

public class AccessServer {
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(Path etc, int port) throws IOException {
        Path keyFile = etc.resolve("security/join.key");
        if (!Files.exists(keyFile)) {
            Files.createDirectories(keyFile.getParent());
            Files.writeString(keyFile, UUID.randomUUID().toString());
        }
        String joinKey = Files.readString(keyFile).trim();
        ObjectMapper mapper = new ObjectMapper();
        Set<Map<?, ?>> services = new LinkedHashSet<>();
        services.add(Map.of("serviceId", "access@" + UUID.randomUUID(), "nodeId", "access", "state", "HEALTHY"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/access/api/v1/join", exchange -> {
            Map<?, ?> join = mapper.readValue(exchange.getRequestBody(), Map.class);
            int status = "".equals(join.get("joinKey")) ? 401 : joinKey.equals(join.get("joinKey")) ? 200 : 403;
            if (status == 200) {
                services.add(Map.of("serviceId", join.get("serviceId"), "nodeId", join.get("nodeId"), "state", "HEALTHY"));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.createContext("/access/api/v1/topology", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            mapper.writeValue(exchange.getResponseBody(), Map.of("services", services));
        });
        server.start();
        return server;
    }
}
