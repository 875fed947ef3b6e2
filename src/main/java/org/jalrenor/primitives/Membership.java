/*
 * Immutable set of node ids, created through of().
 */
package org.jalrenor.primitives;

import java.util.Set;

import lombok.Value;

@Value(staticConstructor = "of")
public class Membership {
    Set<NodeId> nodeIds;
}
