/*
 * Immutable cluster_property row (key, value and visibility), built through its builder.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.*;

import org.jalrenor.mc.environment.PropertyVisibility;

@Value
@Builder
public class ClusterProperty {
    String key;
    String value;
    PropertyVisibility visibility;
}
