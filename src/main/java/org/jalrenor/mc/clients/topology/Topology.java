/*
 * Root of the topology response body: the list of registered services.
 */
package org.jalrenor.mc.clients.topology;

import java.util.List;

import lombok.*;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Topology {
    private List<Service> services;
}
