/*
 * Value wrapper for a node id string; equality compares the string.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value(staticConstructor = "of")
public class NodeId {
    String impl;
}
