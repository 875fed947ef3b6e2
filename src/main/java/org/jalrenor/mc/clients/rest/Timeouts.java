/*
 * Immutable holder for the asynchronous call timeout in milliseconds.
 */
package org.jalrenor.mc.clients.rest;

import lombok.Value;

@Value
public class Timeouts {
    long asyncTimeoutMillis;
}
