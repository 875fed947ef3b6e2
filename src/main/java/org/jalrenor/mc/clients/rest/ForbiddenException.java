/*
 * Checked exception that LocalJpdClient.join throws when the join key gets HTTP 403.
 */
package org.jalrenor.mc.clients.rest;

import lombok.experimental.StandardException;

@StandardException
public class ForbiddenException extends Exception {
}
