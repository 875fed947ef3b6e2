/*
 * One service entry of the topology JSON; Jackson fills it through the no-argument constructor and
 * setters.
 */
package org.jalrenor.mc.clients.topology;

import lombok.*;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Service {
    private String serviceId;
    private String nodeId;
    private State state;

    public enum State { HEALTHY, UNHEALTHY_PEER, UNHEALTHY }
}
