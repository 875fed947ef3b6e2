/*
 * Each getLocal() call builds a new LocalJpdClient with its own HttpClient, using service.id from
 * the cluster properties and shared.node.id from the node file.
 */
package org.jalrenor.mc.clients;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.environment.*;
import org.jalrenor.primitives.*;

@RequiredArgsConstructor
public class LocalJpdClientProvider {
    private final ClusterProperties clusterProperties;
    private final NodeProperties nodeProperties;

    public LocalJpdClient getLocal() {
        return new LocalJpdClient(JpdBaseUrl.local(), ServiceId.of(clusterProperties.getValue("service.id")),
            NodeId.of(nodeProperties.getValue("shared.node.id")));
    }
}
