/*
 * Checked exception that LocalJpdClient.join throws when the access service answers HTTP 401.
 */
package org.jalrenor.mc.clients;

import lombok.experimental.StandardException;

@StandardException
public class BadTokenJpdException extends Exception {
}
