/*
 * Asynchronous topology fetch; implementations pass the response status to the callbacks.
 */
package org.jalrenor.mc.clients.topology;

import java.util.concurrent.CompletableFuture;

import org.jalrenor.mc.clients.rest.RestCallbacks;

public interface TopologyClient {
    CompletableFuture<Topology> getTopology(RestCallbacks callbacks);
}
