/*
 * Unchecked wrapper for any SQL error not mapped to a checked repository exception.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.experimental.StandardException;

@StandardException
public class UnrecoverableRepositoryException extends RuntimeException {
}
